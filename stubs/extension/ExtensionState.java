/*
 * Stand-in for the extension server the app connects to (the maker's, which is not served here):
 * the zones, queues and library it reports, read from data.json at start and changed by the app's
 * commands. Each zone in the file lists its outputs and settings as the app reads them, plus
 * "queue" (tracks as title, artist, album, length in seconds and image_key), "position" (the index
 * of the track now playing) and "seek_position". now_playing is built from the track at position;
 * one_line, two_line and three_line come from title, artist and album unless the track gives them.
 * Tracks before position have been played: the queue the app gets starts at position.
 */
package extension;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class ExtensionState
{
    static final class Zone
    {
        JsonObject info;
        List<JsonObject> tracks = new ArrayList<>();
        int position;
        long seek;
        boolean queueChanged;
    }

    final JsonObject data;
    final List<Zone> zones = new ArrayList<>();
    long nextQueueItemId = 1;

    ExtensionState(String path) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8))
        {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("zones"))
        {
            Zone zone = new Zone();
            zone.info = e.getAsJsonObject();
            if (zone.info.has("queue"))
            {
                addTracks(zone, zone.info.remove("queue").getAsJsonArray(), 0);
            }
            zone.position = zone.info.has("position") ? zone.info.remove("position").getAsInt() : 0;
            zone.seek = zone.info.has("seek_position") ? zone.info.remove("seek_position").getAsLong() : 0;
            zone.queueChanged = false;
            zones.add(zone);
        }
    }

    static String str(JsonObject o, String key)
    {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    String text(String key, String fallback)
    {
        String s = str(data, key);
        return s != null ? s : fallback;
    }

    Zone zone(String zoneOrOutputId)
    {
        for (Zone zone : zones)
        {
            if (zone.info.get("zone_id").getAsString().equals(zoneOrOutputId) || output(zone, zoneOrOutputId) != null)
            {
                return zone;
            }
        }
        return null;
    }

    static JsonObject output(Zone zone, String outputId)
    {
        for (JsonElement e : zone.info.getAsJsonArray("outputs"))
        {
            if (e.getAsJsonObject().get("output_id").getAsString().equals(outputId))
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject current(Zone zone)
    {
        return zone.position < zone.tracks.size() ? zone.tracks.get(zone.position) : null;
    }

    static String state(Zone zone)
    {
        return zone.info.get("state").getAsString();
    }

    static JsonObject settings(Zone zone)
    {
        return zone.info.getAsJsonObject("settings");
    }

    /** Copies tracks into the zone at index, each with a new queue_item_id. */
    void addTracks(Zone zone, JsonArray tracks, int index)
    {
        for (JsonElement e : tracks)
        {
            JsonObject track = e.getAsJsonObject().deepCopy();
            track.addProperty("queue_item_id", nextQueueItemId++);
            zone.tracks.add(index++, track);
        }
        zone.queueChanged = true;
    }

    /** The fields a queue item and now_playing share. */
    static JsonObject lines(JsonObject track)
    {
        String title = str(track, "title");
        String artist = str(track, "artist");
        String album = str(track, "album");
        JsonObject out = new JsonObject();
        out.add("one_line", track.has("one_line") ? track.get("one_line") : line(title, null, null));
        out.add("two_line", track.has("two_line") ? track.get("two_line") : line(title, artist, null));
        out.add("three_line", track.has("three_line") ? track.get("three_line") : line(title, artist, album));
        out.addProperty("length", track.get("length").getAsLong());
        out.addProperty("image_key", str(track, "image_key"));
        return out;
    }

    static JsonObject line(String line1, String line2, String line3)
    {
        JsonObject line = new JsonObject();
        line.addProperty("line1", line1);
        if (line2 != null)
        {
            line.addProperty("line2", line2);
        }
        if (line3 != null)
        {
            line.addProperty("line3", line3);
        }
        return line;
    }

    long remaining(Zone zone)
    {
        long total = -zone.seek;
        for (int i = zone.position; i < zone.tracks.size(); i++)
        {
            total += zone.tracks.get(i).get("length").getAsLong();
        }
        return Math.max(total, 0);
    }

    /** The zone as it goes out in welcome and zones_changed. */
    JsonObject wire(Zone zone)
    {
        JsonObject w = zone.info.deepCopy();
        JsonObject track = current(zone);
        if (track != null)
        {
            JsonObject nowPlaying = lines(track);
            nowPlaying.addProperty("seek_position", zone.seek);
            w.add("now_playing", nowPlaying);
        }
        w.addProperty("is_next_allowed", track != null && (zone.position + 1 < zone.tracks.size() || "loop".equals(str(settings(zone), "loop"))));
        w.addProperty("is_previous_allowed", track != null);
        w.addProperty("is_pause_allowed", "playing".equals(state(zone)));
        w.addProperty("queue_time_remaining", remaining(zone));
        for (JsonElement e : w.getAsJsonArray("outputs"))
        {
            e.getAsJsonObject().add("zone_id", zone.info.get("zone_id"));
        }
        return w;
    }

    JsonArray queueItems(Zone zone, int max)
    {
        JsonArray items = new JsonArray();
        for (int i = zone.position; i < zone.tracks.size() && items.size() < max; i++)
        {
            JsonObject item = lines(zone.tracks.get(i));
            item.add("queue_item_id", zone.tracks.get(i).get("queue_item_id"));
            items.add(item);
        }
        return items;
    }

    void setState(Zone zone, String state)
    {
        zone.info.addProperty("state", state);
    }

    void play(Zone zone)
    {
        if (current(zone) != null)
        {
            setState(zone, "playing");
            // Playing wakes the zone's outputs from standby.
            for (JsonElement e : zone.info.getAsJsonArray("outputs"))
            {
                setSourceStatus(e.getAsJsonObject(), "selected");
            }
        }
    }

    void pause(Zone zone)
    {
        if ("playing".equals(state(zone)))
        {
            setState(zone, "paused");
        }
    }

    void next(Zone zone)
    {
        if (current(zone) == null)
        {
            return;
        }
        zone.seek = 0;
        zone.position++;
        if (zone.position >= zone.tracks.size())
        {
            if ("loop".equals(str(settings(zone), "loop")))
            {
                zone.position = 0;
            }
            else
            {
                setState(zone, "stopped");
            }
        }
        zone.queueChanged = true;
    }

    void prev(Zone zone)
    {
        zone.seek = 0;
        if (zone.position > 0)
        {
            zone.position--;
            zone.queueChanged = true;
        }
    }

    void changeSettings(Zone zone, JsonObject msg)
    {
        JsonObject settings = settings(zone);
        if (msg.has("settings_loop"))
        {
            String loop = str(msg.getAsJsonObject("settings_loop"), "loop");
            if ("next".equals(loop))
            {
                String old = str(settings, "loop");
                loop = "disabled".equals(old) ? "loop" : "loop".equals(old) ? "loop_one" : "disabled";
            }
            settings.addProperty("loop", loop);
        }
        if (msg.has("settings_shuffle"))
        {
            settings.add("shuffle", msg.getAsJsonObject("settings_shuffle").get("shuffle"));
        }
        if (msg.has("settings_radio"))
        {
            settings.add("auto_radio", msg.getAsJsonObject("settings_radio").get("auto_radio"));
        }
    }

    /** Absolute values are kept within min and max (and the hard limits); relative ones are added. */
    void setVolume(JsonObject output, float value, boolean absolute)
    {
        JsonObject volume = output.getAsJsonObject("volume");
        if (volume == null || !volume.has("value"))
        {
            return;
        }
        if (!absolute)
        {
            value += volume.get("value").getAsFloat();
        }
        float min = volume.get("min").getAsFloat();
        float max = volume.get("max").getAsFloat();
        if (volume.has("hard_limit_min"))
        {
            min = Math.max(min, volume.get("hard_limit_min").getAsFloat());
        }
        if (volume.has("hard_limit_max"))
        {
            max = Math.min(max, volume.get("hard_limit_max").getAsFloat());
        }
        volume.addProperty("value", Math.min(Math.max(value, min), max));
    }

    static void setSourceStatus(JsonObject output, String status)
    {
        if (output.has("source_controls"))
        {
            for (JsonElement e : output.getAsJsonArray("source_controls"))
            {
                if (e.getAsJsonObject().get("supports_standby").getAsBoolean())
                {
                    e.getAsJsonObject().addProperty("status", status);
                }
            }
        }
    }

    void standby(Zone zone, JsonObject output)
    {
        setSourceStatus(output, "standby");
        pause(zone);
    }

    void setTimer(JsonObject output, JsonObject timer)
    {
        if (timer == null || timer.get("time").getAsLong() == 0)
        {
            output.remove("sleep_timer");
        }
        else
        {
            output.add("sleep_timer", timer);
        }
    }

    /** now_playing and queue move to the destination zone; the source zone is left stopped. */
    void transfer(Zone from, Zone to)
    {
        to.tracks = from.tracks;
        to.position = from.position;
        to.seek = from.seek;
        setState(to, state(from));
        from.tracks = new ArrayList<>();
        from.position = 0;
        from.seek = 0;
        setState(from, "stopped");
        from.queueChanged = true;
        to.queueChanged = true;
    }

    boolean playFromHere(Zone zone, long queueItemId)
    {
        for (int i = zone.position; i < zone.tracks.size(); i++)
        {
            if (zone.tracks.get(i).get("queue_item_id").getAsLong() == queueItemId)
            {
                zone.position = i;
                zone.seek = 0;
                zone.queueChanged = true;
                play(zone);
                return true;
            }
        }
        return false;
    }

    /** A zone plays on for one second; true when its track changed. */
    boolean tick(Zone zone)
    {
        JsonObject track = current(zone);
        if (track == null || !"playing".equals(state(zone)))
        {
            return false;
        }
        // The seek position grows by one for each timer tick and nothing plays, whereas the real
        // server reports the position of its actual playback.
        zone.seek++;
        long length = track.get("length").getAsLong();
        if (length > 0 && zone.seek >= length)
        {
            if ("loop_one".equals(str(settings(zone), "loop")))
            {
                zone.seek = 0;
            }
            else
            {
                next(zone);
            }
            return true;
        }
        return false;
    }

    /** A sleep timer that ran out pauses its zone, and puts its output in standby if asked. */
    boolean sleepTimerDue(Zone zone, long now)
    {
        boolean due = false;
        for (JsonElement e : zone.info.getAsJsonArray("outputs"))
        {
            JsonObject timer = e.getAsJsonObject().getAsJsonObject("sleep_timer");
            // With fadeout the app sends the time the fade starts; it stops 30 s later.
            if (timer != null && now >= Math.abs(timer.get("time").getAsLong()) + (timer.get("fadeout").getAsBoolean() ? 30000 : 0))
            {
                e.getAsJsonObject().remove("sleep_timer");
                pause(zone);
                if (timer.get("standby").getAsBoolean())
                {
                    setSourceStatus(e.getAsJsonObject(), "standby");
                }
                due = true;
            }
        }
        return due;
    }

    static JsonObject item(String title, String subtitle, String imageKey, String itemKey, String hint)
    {
        JsonObject item = new JsonObject();
        item.addProperty("title", title);
        item.addProperty("subtitle", subtitle);
        item.addProperty("image_key", imageKey);
        item.addProperty("item_key", itemKey);
        item.addProperty("hint", hint);
        return item;
    }

    /**
     * The items under item_key in a hierarchy, or its top level with no key. Keys are
     * "station:N", "playlist:N", "playlist:N:actions" and "playlist:N:ACTION".
     */
    JsonObject load(String hierarchy, String itemKey)
    {
        boolean radio = "internet_radio".equals(hierarchy);
        // Every hierarchy other than internet_radio gets the playlists from data.json here, while
        // the real server browses a separate tree for each hierarchy.
        JsonArray entries = data.getAsJsonArray(radio ? "internet_radio" : "playlists");
        JsonArray items = new JsonArray();
        String title = radio ? "Internet Radio" : "Playlists";
        String[] key = itemKey == null ? new String[0] : itemKey.split(":");
        if (key.length == 0)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                JsonObject entry = entries.get(i).getAsJsonObject();
                items.add(item(str(entry, "title"), str(entry, "subtitle"), str(entry, "image_key"), (radio ? "station:" : "playlist:") + i, radio ? "action" : "list"));
            }
        }
        else if (key[0].equals("playlist") && Integer.parseInt(key[1]) < entries.size())
        {
            JsonObject entry = entries.get(Integer.parseInt(key[1])).getAsJsonObject();
            title = str(entry, "title");
            if (key.length == 2)
            {
                items.add(item(title, str(entry, "subtitle"), str(entry, "image_key"), itemKey + ":actions", "action_list"));
            }
            else
            {
                // The app leaves the last of these out of its menu.
                String[][] actions = {{"Play Now", "play"}, {"Add Next", "next"}, {"Queue", "queue"}, {"Start Radio", "radio"}};
                for (String[] action : actions)
                {
                    items.add(item(action[0], null, null, "playlist:" + key[1] + ":" + action[1], "action"));
                }
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("title", title);
        list.addProperty("level", Math.max(key.length - 1, 0));
        list.addProperty("count", items.size());
        JsonObject result = new JsonObject();
        result.addProperty("offset", 0);
        result.add("list", list);
        result.add("items", items);
        return result;
    }

    /** Plays a station, or does a playlist action, on the zone; false for a key that plays nothing. */
    boolean playItem(Zone zone, String itemKey)
    {
        String[] key = itemKey == null ? new String[0] : itemKey.split(":");
        JsonArray entries = data.getAsJsonArray(key.length > 0 && key[0].equals("station") ? "internet_radio" : "playlists");
        if (key.length < 2 || Integer.parseInt(key[1]) >= entries.size() || (key.length == 3 && key[2].equals("actions")))
        {
            return false;
        }
        JsonArray tracks = entries.get(Integer.parseInt(key[1])).getAsJsonObject().getAsJsonArray("tracks");
        String action = key.length == 3 ? key[2] : "play";
        boolean hadTrack = current(zone) != null;
        if (action.equals("next") && hadTrack)
        {
            addTracks(zone, tracks, zone.position + 1);
        }
        else if (action.equals("queue") || action.equals("next"))
        {
            addTracks(zone, tracks, zone.tracks.size());
        }
        else
        {
            zone.tracks = new ArrayList<>();
            zone.position = 0;
            addTracks(zone, tracks, 0);
            if (action.equals("radio"))
            {
                settings(zone).addProperty("auto_radio", true);
            }
        }
        if (!hadTrack || action.equals("play") || action.equals("radio"))
        {
            zone.seek = 0;
            play(zone);
        }
        return true;
    }
}
