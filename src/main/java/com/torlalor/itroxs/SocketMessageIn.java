/*
 * Holds one incoming message as a single flat set of public fields covering every kind of payload,
 * and fields a message does not fill keep their defaults of null, 0 or false.
 */
package com.torlalor.itroxs;

public final class SocketMessageIn {
    public String command;
    public String extension_id;
    public String tag;
    public String version;
    public long timestamp;
    public RoonObj.ExtException exception;
    public RoonObj.LoadResult load_result;
    public RoonObj.Zone[] zones;
    public String[] zones_removed;
    public RoonObj.ZoneSeek[] zones_seek_changed;
    public String queue_zone_id;
    public int max_queue_items;
    public RoonObj.QueueItem[] queue_items;
    public RoonObj.Image image;
};
