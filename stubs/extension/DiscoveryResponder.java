/*
 * Stand-in for the extension server the app connects to (the maker's, which is not served here):
 * its discovery responder. The app's RoonDiscoveryService sends a query to the multicast group
 * 239.255.90.90, port 9003: "SOOD", 2, 'Q', then pairs of a key (one length byte) and a value (two
 * length bytes, high byte first). This answers with "SOOD", 2, 'R' and pairs of the same form:
 * name, display_version, http_port (the WebSocket port), service_id (the query's
 * query_service_id) and _tid (echoed).
 *
 * It listens on port 9003 and joins the group on the interface of the given address. For a
 * loopback address (the default) it joins on the system's default multicast interface, which
 * is where a query sent from this host comes back, and answers only queries from this host.
 */
package extension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class DiscoveryResponder extends Thread
{
    final InetAddress address;
    final int httpPort;
    final String name;
    final String version;

    DiscoveryResponder(InetAddress address, int httpPort, String name, String version)
    {
        super("discovery");
        setDaemon(true);
        this.address = address;
        this.httpPort = httpPort;
        this.name = name;
        this.version = version;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run()
    {
        try (MulticastSocket socket = new MulticastSocket(9003))
        {
            InetAddress group = InetAddress.getByName("239.255.90.90");
            NetworkInterface nif = NetworkInterface.getByInetAddress(address);
            if (nif != null && !nif.isLoopback())
            {
                socket.joinGroup(new InetSocketAddress(group, 0), nif);
            }
            else
            {
                socket.joinGroup(group);
            }
            System.out.println("discovery: listening on port 9003 for " + address.getHostAddress());
            byte[] buf = new byte[1024];
            while (true)
            {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                Map<String, String> query = parse(buf, packet.getLength());
                boolean local = NetworkInterface.getByInetAddress(packet.getAddress()) != null;
                if (query == null || (address.isLoopbackAddress() && !local))
                {
                    continue;
                }
                System.out.println("discovery: recv from " + packet.getSocketAddress() + ": " + query);
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("name", name);
                reply.put("display_version", version);
                reply.put("http_port", Integer.toString(httpPort));
                reply.put("service_id", query.get("query_service_id"));
                reply.put("_tid", query.get("_tid"));
                byte[] out = build(reply);
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                System.out.println("discovery: send reply");
            }
        }
        catch (IOException e)
        {
            System.out.println("discovery: " + e);
        }
    }

    /** The pairs of a query, or null for anything else. */
    static Map<String, String> parse(byte[] buf, int len)
    {
        byte[] header = "SOOD\u0002Q".getBytes(StandardCharsets.ISO_8859_1);
        if (len < header.length)
        {
            return null;
        }
        for (int i = 0; i < header.length; i++)
        {
            if (buf[i] != header[i])
            {
                return null;
            }
        }
        Map<String, String> pairs = new LinkedHashMap<>();
        int index = header.length;
        while (index < len)
        {
            int keyLength = buf[index++] & 0xff;
            if (index + keyLength + 2 > len)
            {
                break;
            }
            String key = new String(buf, index, keyLength, StandardCharsets.UTF_8);
            index += keyLength;
            int valueLength = ((buf[index] & 0xff) << 8) + (buf[index + 1] & 0xff);
            index += 2;
            if (index + valueLength > len)
            {
                break;
            }
            pairs.put(key, new String(buf, index, valueLength, StandardCharsets.UTF_8));
            index += valueLength;
        }
        return pairs;
    }

    static byte[] build(Map<String, String> pairs)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("SOOD\u0002R".getBytes(StandardCharsets.ISO_8859_1));
        for (Map.Entry<String, String> pair : pairs.entrySet())
        {
            byte[] key = pair.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = (pair.getValue() == null ? "" : pair.getValue()).getBytes(StandardCharsets.UTF_8);
            out.write(key.length);
            out.writeBytes(key);
            out.write(value.length >> 8);
            out.write(value.length & 0xff);
            out.writeBytes(value);
        }
        return out.toByteArray();
    }
}
