/*
 * Holds one outgoing message as a flat set of public fields, and any field left unset stays null,
 * 0 or false.
 */
package com.torlalor.itroxs;

public final class SocketMessageOut {
    public String command;
    public String tag;
    public String image_key;
    public String image_tag;
    public int image_size;
    public long queue_item_id;
    public String zone_id_dest;
    public String zone_id;
    /**
     * Typed as the base class, so it accepts either a BrowseOptionsItemKey or a
     * BrowseOptionsPopAll.
     */
    public RoonObj.BrowseOptionsBase browse_options;
    public RoonObj.SetVolume[] set_volumes;
    public String output_id;
    public RoonObj.SleepTimer sleep_timer;
    public RoonObj.SettingsRadio settings_radio;
    public RoonObj.SettingsLoop settings_loop;
    public RoonObj.SettingsShuffle settings_shuffle;
};
