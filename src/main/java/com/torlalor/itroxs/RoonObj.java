/*
 * Groups plain data holders as static nested classes made only of public mutable fields, with no
 * methods, so each can be created and filled without a RoonObj instance. They nest into trees: a
 * Zone owns Settings, NowPlaying and an Output array, and each Output owns a Volume, a
 * SourceControl array and a SleepTimer. Any field left unset keeps the Java default of null, 0 or
 * false.
 */
package com.torlalor.itroxs;

public final class RoonObj {
    /**
     * Joins a LoadList header with a LoadItem array; both stay null until assigned.
     */
    public static class LoadResult {
        public long offset;
        public LoadItem[] items;
        public LoadList list;
    }
    public static class LoadList {
        public String image_key;
        public String title;
        public String subtitle;
        public long level;
        public long count;
    }
    public static class LoadItem {
        public String image_key;
        public String title;
        public String subtitle;
        public String item_key;
        public String hint;
    }
    /**
     * Flat holder of every browse option; it does not extend BrowseOptionsBase, so it cannot be
     * put in SocketMessageOut.browse_options.
     */
    public static class BrowseOptions {
        public String hierarchy;
        public String zone_or_output_id;
        public String item_key;
        public String input;
        public boolean pop_all;
        public int pop_levels;
        public boolean refresh_list;
        public int set_display_offset;
        public String multi_session_key;
    }
    /**
     * Adds item_key to the inherited hierarchy and zone_or_output_id, and as a BrowseOptionsBase
     * subclass it fits SocketMessageOut.browse_options.
     */
    public static class BrowseOptionsItemKey extends BrowseOptionsBase {
        public String item_key;
    }
    /**
     * Adds pop_all to the inherited pair and fits the same browse_options field.
     */
    public static class BrowseOptionsPopAll extends BrowseOptionsBase {
        public boolean pop_all;
    }
    public static class BrowseOptionsBase {
        public String hierarchy;
        public String zone_or_output_id;
    }
    public static class ExtException {
        public String stack;
        public long timestamp;
    }
    public static class SleepTimer {
        public long time;
        public boolean standby;
        public boolean fadeout;
    }
    public static class QueueItem {
        public long queue_item_id;
        public long length;
        public String image_key;
        public Lines one_line;
        public Lines two_line;
        public Lines three_line;
    }
    /**
     * Carries only zone_id plus queue_time_remaining, the same name as in Zone, and seek_position,
     * the same name as in NowPlaying.
     */
    public static class ZoneSeek {
        public String zone_id;
        public long queue_time_remaining;
        public long seek_position;
    }
    /**
     * Holds two Body values of the same type, body and unscaled.
     */
    public static class Image {
        public String image_key;
        public String image_tag;
        public String content_type;
        public Body body;
        public Body unscaled;
    }
    public static class Body {
        public String type;
        public byte[] data;
    }
    public static class Zone {
        public String zone_id;
        public String display_name;
        public String state;
        public boolean is_next_allowed;
        public boolean is_previous_allowed;
        public boolean is_pause_allowed;
        public long timestamp;
        public long queue_time_remaining;
        public Settings settings;
        public NowPlaying now_playing;
        public Output[] outputs;
    }
    /**
     * Each of the three single-field holders mirrors one field of Settings, and SocketMessageOut
     * has one field of each type.
     */
    public static class SettingsRadio {
        public boolean auto_radio;
    }
    public static class SettingsLoop {
        public String loop;
    }
    public static class SettingsShuffle {
        public boolean shuffle;
    }
    public static class Settings {
        public boolean shuffle;
        public boolean auto_radio;
        public String loop;
    }
    public static class Output {
        public String output_id;
        public String zone_id;
        public String display_name;
        public Volume volume;
        public String[] can_group_with_output_ids;
        public SourceControl[] source_controls;
        public SleepTimer sleep_timer;
    }
    public static class SourceControl {
        public String control_key;
        public String display_name;
        public String status;
        public boolean supports_standby;
    }
    /**
     * SocketMessageOut holds these in an array, so one message can carry entries for several
     * outputs.
     */
    public static class SetVolume {
        public String output_id;
        public float value;
        public boolean absolute;
    }
    /**
     * Nothing in this class keeps value within min and max or within the hard limits.
     */
    public static class Volume {
        public String type;
        public float min;
        public float max;
        public float value;
        public float step;
        public boolean is_muted;
        public float soft_limit;
        public float hard_limit_min;
        public float hard_limit_max;
    }
    public static class NowPlaying {
        public String image_key;
        public String[] artist_image_keys;
        public long length;
        public long seek_position;
        public Lines one_line;
        public Lines two_line;
        public Lines three_line;
    }
    /**
     * Shared by the one_line, two_line and three_line fields of both QueueItem and NowPlaying.
     */
    public static class Lines {
        public String line1;
        public String line2;
        public String line3;
    }
}
