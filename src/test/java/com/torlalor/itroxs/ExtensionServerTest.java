/*
 * Connects a plain WebSocket client to ExtensionServer and checks that its replies parse with Gson
 * into SocketMessageIn, the type the app reads. The client's callback parses each incoming text
 * and queues it. next drains the queue until the wanted command arrives, and send builds
 * SocketMessageOut requests. Every request is therefore followed by a next call for its reply.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import extension.ExtensionServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;

/** The stand-in server answers get_zone, get_queue and get_image in the form the app reads. */
public class ExtensionServerTest
{
    ExtensionServer server;
    WebSocketClient client;
    /**
     * Filled on the client's callback thread and read on the test thread, so it must be a
     * thread-safe blocking queue.
     */
    final LinkedBlockingQueue<SocketMessageIn> received = new LinkedBlockingQueue<>();

    @After
    public void stop() throws Exception
    {
        if (client != null)
            client.closeBlocking();
        server.stop();
    }

    /** The next message with this command, parsed as WebSocketThread parses it. */
    SocketMessageIn next(String command) throws InterruptedException
    {
        // One 5 s deadline covers every message skipped on the way. poll waits only for the time
        // that is left and returns null once the deadline passes; messages with other commands are
        // discarded.
        long end = System.currentTimeMillis() + 5000;
        SocketMessageIn m;
        do {
            m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while (m != null && !command.equals(m.command));
        assertNotNull("no " + command, m);
        return m;
    }

    void send(String command, String zoneId, String imageKey)
    {
        SocketMessageOut msg = new SocketMessageOut();
        msg.command = command;
        msg.zone_id = zoneId;
        msg.image_key = imageKey;
        // The image fields are set only for get_image: the tag notification and size 256, which
        // the test later finds in the reply and in the decoded image's width and height.
        msg.image_tag = imageKey == null ? null : "notification";
        msg.image_size = imageKey == null ? 0 : 256;
        client.send(new Gson().toJson(msg));
    }

    @Test
    public void answersGetZoneGetQueueGetImage() throws Exception
    {
        server = ExtensionServer.start(18025, "stubs/extension/data.json");
        client = new WebSocketClient(new URI("ws://127.0.0.1:18025"))
        {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String text) { received.add(new Gson().fromJson(text, SocketMessageIn.class)); }
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        // connectBlocking returns false if the handshake does not finish within 5 s.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        SocketMessageIn welcome = next("welcome");
        assertEquals("1.0.9", welcome.version);
        // The welcome lists all three zones in the data file.
        assertEquals(3, welcome.zones.length);

        send("get_zone", "zone-living", null);
        RoonObj.Zone zone = next("zones_changed").zones[0];
        assertEquals("zone-living", zone.zone_id);
        assertEquals("playing", zone.state);
        assertEquals("output-living", zone.outputs[0].output_id);
        assertEquals("number", zone.outputs[0].volume.type);
        assertEquals("Harbour Lights", zone.now_playing.three_line.line1);
        assertEquals("art-low-tide", zone.now_playing.image_key);

        send("get_queue", "zone-living", null);
        SocketMessageIn queue = next("queue_changed");
        assertEquals("zone-living", queue.queue_zone_id);
        assertEquals(100, queue.max_queue_items);
        assertTrue(queue.queue_items.length > 1);
        assertEquals("Salt and Rope", queue.queue_items[1].three_line.line1);
        assertEquals(187, queue.queue_items[1].length);

        send("get_image", null, "art-low-tide");
        RoonObj.Image image = next("set_image").image;
        assertEquals("art-low-tide", image.image_key);
        assertEquals("notification", image.image_tag);
        // Decoding body.data with ImageIO proves the bytes are a readable image at the requested
        // size.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(image.body.data));
        assertEquals(256, png.getWidth());
        assertEquals(256, png.getHeight());
    }
}
