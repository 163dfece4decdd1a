/*
 * Stand-in for the extension server the app connects to (the maker's, which is not served here).
 * A WebSocket server on 127.0.0.1 speaking the JSON of the app's SocketMessageOut (what it
 * receives) and SocketMessageIn (what it sends), with its state from data.json (ExtensionState),
 * and a discovery responder (DiscoveryResponder). It prints each message it receives and the
 * command of each one it sends.
 *
 * Start: java -cp CLASSPATH extension.ExtensionServer [port [discovery-address [data-file]]]
 * (defaults 8090, 127.0.0.1 and stubs/extension/data.json, or the system property
 * extension.data).
 */
package extension;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public final class ExtensionServer extends WebSocketServer
{
    final ExtensionState state;
    final Gson gson = new Gson();
    final Timer timer = new Timer("seek", true);
    final CountDownLatch listening = new CountDownLatch(1);

    ExtensionServer(int port, ExtensionState state)
    {
        super(new InetSocketAddress("127.0.0.1", port));
        this.state = state;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String discoveryAddress = args.length > 1 ? args[1] : "127.0.0.1";
        String dataFile = args.length > 2 ? args[2] : System.getProperty("extension.data", "stubs/extension/data.json");
        ExtensionServer server = start(port, dataFile);
        new DiscoveryResponder(InetAddress.getByName(discoveryAddress), port, server.state.text("name", "Extension"), server.state.text("version", "")).start();
    }

    /** Starts a server on 127.0.0.1:port with its state from dataFile; stop() ends it. */
    public static ExtensionServer start(int port, String dataFile) throws IOException, InterruptedException
    {
        System.setProperty("java.awt.headless", "true");
        ExtensionServer server = new ExtensionServer(port, new ExtensionState(dataFile));
        server.start();
        // start() binds on its own thread; callers connect only once it listens
        server.listening.await(5, TimeUnit.SECONDS);
        server.timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                server.tick();
            }
        }, 1000, 1000);
        return server;
    }

    @Override
    public void stop() throws InterruptedException
    {
        timer.cancel();
        super.stop();
    }

    @Override
    public void onStart()
    {
        System.out.println("listening on " + getAddress());
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake)
    {
        System.out.println("open: " + conn.getRemoteSocketAddress());
        synchronized (state)
        {
            JsonObject msg = message("welcome");
            msg.addProperty("extension_id", state.text("extension_id", ""));
            msg.addProperty("version", state.text("version", ""));
            msg.add("zones", zones(state.zones.toArray(new ExtensionState.Zone[0])));
            if (state.data.has("exception") && state.data.get("exception").isJsonObject())
            {
                msg.add("exception", state.data.get("exception"));
            }
            send(conn, msg);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote)
    {
        System.out.println("close: " + conn.getRemoteSocketAddress() + " code = " + code + ", reason = " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception e)
    {
        System.out.println("error: " + e);
    }

    @Override
    public void onMessage(WebSocket conn, String text)
    {
        System.out.println("recv: " + text);
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        String command = ExtensionState.str(msg, "command");
        synchronized (state)
        {
            ExtensionState.Zone zone = state.zone(ExtensionState.str(msg, "zone_id"));
            ExtensionState.Zone changed = zone;
            ExtensionState.Zone changed2 = null;
            if (zone == null && msg.has("zone_id"))
            {
                System.out.println("unknown zone: " + msg.get("zone_id"));
                return;
            }
            switch (command == null ? "" : command)
            {
                case "get_zone":
                    send(conn, zonesChanged(zone));
                    return;
                case "get_queue":
                    if (zone != null)
                    {
                        send(conn, queueChanged(zone));
                    }
                    return;
                case "get_image":
                    send(conn, image(ExtensionState.str(msg, "image_key"), ExtensionState.str(msg, "image_tag"), msg.get("image_size").getAsInt()));
                    return;
                case "keep_alive":
                    send(conn, message("keep_alive"));
                    return;
                case "restart":
                    for (WebSocket c : getConnections())
                    {
                        c.close(1001, "restart");
                    }
                    return;
                case "browse":
                case "browse_and_load":
                {
                    JsonObject options = msg.getAsJsonObject("browse_options");
                    String hierarchy = ExtensionState.str(options, "hierarchy");
                    String itemKey = ExtensionState.str(options, "item_key");
                    String target = ExtensionState.str(options, "zone_or_output_id");
                    changed = target == null ? null : state.zone(target);
                    boolean popAll = options.has("pop_all") && options.get("pop_all").getAsBoolean();
                    if (command.equals("browse") && !popAll && changed != null && state.playItem(changed, itemKey))
                    {
                        break;
                    }
                    JsonObject result = message("load_result");
                    result.add("tag", msg.get("tag"));
                    result.add("load_result", state.load(hierarchy, popAll ? null : itemKey));
                    send(conn, result);
                    return;
                }
                case "play":
                    state.play(zone);
                    break;
                case "pause":
                    state.pause(zone);
                    break;
                case "next":
                    state.next(zone);
                    break;
                case "prev":
                    state.prev(zone);
                    break;
                case "change_settings":
                    state.changeSettings(zone, msg);
                    break;
                case "play_from_here":
                    state.playFromHere(zone, msg.get("queue_item_id").getAsLong());
                    break;
                case "transfer_zone":
                    changed2 = state.zone(ExtensionState.str(msg, "zone_id_dest"));
                    if (changed2 != null && changed2 != zone)
                    {
                        state.transfer(zone, changed2);
                    }
                    break;
                case "set_volumes":
                    for (JsonElement e : msg.getAsJsonArray("set_volumes"))
                    {
                        JsonObject v = e.getAsJsonObject();
                        changed = state.zone(ExtensionState.str(v, "output_id"));
                        if (changed != null)
                        {
                            state.setVolume(ExtensionState.output(changed, ExtensionState.str(v, "output_id")), v.get("value").getAsFloat(), v.get("absolute").getAsBoolean());
                        }
                    }
                    break;
                case "standby":
                    changed = state.zone(ExtensionState.str(msg, "output_id"));
                    if (changed != null)
                    {
                        state.standby(changed, ExtensionState.output(changed, ExtensionState.str(msg, "output_id")));
                    }
                    break;
                case "set_timer":
                    changed = state.zone(ExtensionState.str(msg, "output_id"));
                    if (changed != null)
                    {
                        state.setTimer(ExtensionState.output(changed, ExtensionState.str(msg, "output_id")), msg.getAsJsonObject("sleep_timer"));
                    }
                    break;
                default:
                    System.out.println("unknown command: " + command);
                    return;
            }
            publish(changed);
            publish(changed2);
        }
    }

    /** zones_changed for a changed zone to every connection, and queue_changed if its queue moved. */
    void publish(ExtensionState.Zone zone)
    {
        if (zone != null)
        {
            broadcast(zonesChanged(zone));
            if (zone.queueChanged)
            {
                zone.queueChanged = false;
                broadcast(queueChanged(zone));
            }
        }
    }

    /** Once a second: seek positions of the playing zones, or their zones where a track ended. */
    void tick()
    {
        synchronized (state)
        {
            JsonArray seeks = new JsonArray();
            long now = System.currentTimeMillis();
            for (ExtensionState.Zone zone : state.zones)
            {
                if (state.tick(zone) | state.sleepTimerDue(zone, now))
                {
                    publish(zone);
                }
                else if ("playing".equals(ExtensionState.state(zone)))
                {
                    JsonObject seek = new JsonObject();
                    seek.add("zone_id", zone.info.get("zone_id"));
                    seek.addProperty("seek_position", zone.seek);
                    seek.addProperty("queue_time_remaining", state.remaining(zone));
                    seeks.add(seek);
                }
            }
            if (seeks.size() > 0)
            {
                JsonObject msg = message("zones_seek_changed");
                msg.add("zones_seek_changed", seeks);
                broadcast(msg);
            }
        }
    }

    static JsonObject message(String command)
    {
        JsonObject msg = new JsonObject();
        msg.addProperty("command", command);
        return msg;
    }

    JsonArray zones(ExtensionState.Zone... zones)
    {
        JsonArray array = new JsonArray();
        for (ExtensionState.Zone zone : zones)
        {
            if (zone != null)
            {
                array.add(state.wire(zone));
            }
        }
        return array;
    }

    JsonObject zonesChanged(ExtensionState.Zone zone)
    {
        JsonObject msg = message("zones_changed");
        msg.add("zones", zones(zone));
        return msg;
    }

    JsonObject queueChanged(ExtensionState.Zone zone)
    {
        int max = state.data.has("max_queue_items") ? state.data.get("max_queue_items").getAsInt() : 100;
        JsonObject msg = message("queue_changed");
        msg.add("queue_zone_id", zone.info.get("zone_id"));
        msg.add("queue_items", state.queueItems(zone, max));
        msg.addProperty("max_queue_items", max);
        return msg;
    }

    /** A PNG of one colour derived from the key, size pixels square; its bytes as a Body. */
    static JsonObject image(String key, String tag, int size)
    {
        size = size > 0 ? Math.min(size, 2048) : 256;
        // Every image here is one flat colour picked from the key's hash, whatever the key names,
        // where the real server sends the picture stored under that key.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int hash = key == null ? 0 : key.hashCode();
        int rgb = Color.HSBtoRGB((hash & 0xffff) / 65536f, 0.45f + ((hash >>> 16) & 0xff) / 1024f, 0.7f);
        for (int y = 0; y < size; y++)
        {
            for (int x = 0; x < size; x++)
            {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(img, "png", png);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        JsonArray data = new JsonArray();
        for (byte b : png.toByteArray())
        {
            data.add(b & 0xff);
        }
        JsonObject body = new JsonObject();
        body.addProperty("type", "Buffer");
        body.add("data", data);
        JsonObject image = new JsonObject();
        image.addProperty("image_key", key);
        image.addProperty("image_tag", tag);
        image.addProperty("content_type", "image/png");
        image.add("body", body);
        JsonObject msg = message("set_image");
        msg.add("image", image);
        return msg;
    }

    void send(WebSocket conn, JsonObject msg)
    {
        if (conn.isOpen())
        {
            System.out.println("send: " + msg.get("command").getAsString());
            conn.send(gson.toJson(msg));
        }
    }

    void broadcast(JsonObject msg)
    {
        if (!getConnections().isEmpty())
        {
            System.out.println("send (to all): " + msg.get("command").getAsString());
            broadcast(gson.toJson(msg));
        }
    }
}
