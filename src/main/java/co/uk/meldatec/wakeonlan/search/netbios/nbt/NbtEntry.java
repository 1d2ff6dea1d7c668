package co.uk.meldatec.wakeonlan.search.netbios.nbt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A name from a host's NetBIOS node status (NBSTAT) reply, with the host's MAC address.
 */
public class NbtEntry {
    private static final int NBT_PORT = 137;
    // The search_timeout that AppPreferences stores
    private static final int TIMEOUT = 400;

    private final String name;
    private final byte[] macAddress;

    private NbtEntry(String name, byte[] macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    /**
     * Sends a node status request for the name "*" to the host and parses its reply.
     *
     * @throws IOException when nothing answers in time, or the reply can't be read
     */
    public static NbtEntry[] queryNbtStatus(String ip) throws IOException {
        // 50 bytes: a 12-byte header, a 34-byte name (length byte, 32 encoded bytes, terminating
        // 0), then 2 bytes of type and 2 of class.
        ByteBuffer request = ByteBuffer.allocate(50);
        // Masked to 15 bits so the ID is non-negative. The reply must echo it.
        short transactionId = (short) (System.nanoTime() & 0x7fff);
        // Flags 0, one question, and putInt(0) zeroes both the authority and additional counts.
        request.putShort(transactionId).putShort((short) 0).putShort((short) 1).putShort((short) 0).putInt(0);
        // "*" padded with zeros, first-level encoded: each nibble + 'A'
        request.put((byte) 32).put((byte) 'C').put((byte) 'K');
        for (int i = 0; i < 15; i++) {
            request.put((byte) 'A').put((byte) 'A');
        }
        // Root label, then type 0x21 (NBSTAT) and class 1 (IN).
        request.put((byte) 0).putShort((short) 0x21).putShort((short) 1);

        // A reply longer than 1024 bytes is cut off at receive.
        byte[] reply = new byte[1024];
        DatagramPacket replyPacket = new DatagramPacket(reply, reply.length);
        DatagramSocket socket = new DatagramSocket();
        try {
            // After 400 ms, receive throws SocketTimeoutException, which is an IOException.
            socket.setSoTimeout(TIMEOUT);
            socket.send(new DatagramPacket(request.array(), request.capacity(), InetAddress.getByName(ip), NBT_PORT));
            socket.receive(replyPacket);
        } finally {
            socket.close();
        }
        // Bounded to the received length, so reading past a short reply underflows. That
        // RuntimeException is rethrown below as IOException.
        ByteBuffer in = ByteBuffer.wrap(reply, 0, replyPacket.getLength());
        try {
            if (in.getShort() != transactionId) {
                throw new IOException("Unexpected NetBIOS reply from " + ip);
            }
            // Skips the flags and the four counts; the answer's name is expected straight after
            // the header.
            in.position(12);
            // Skip the answer's name (labels, or a compression pointer)
            int length;
            while ((length = in.get() & 0xff) != 0) {
                // A compression pointer is two bytes and ends the name.
                if ((length & 0xc0) == 0xc0) {
                    in.get();
                    break;
                }
                in.position(in.position() + length);
            }
            // Type, class, TTL and data length
            in.position(in.position() + 10);
            int count = in.get() & 0xff;
            String[] names = new String[count];
            // Each name entry is 18 bytes: 15 name characters, a suffix byte and 2 flag bytes.
            // Only the 15 space-padded characters are kept.
            byte[] entry = new byte[18];
            for (int i = 0; i < count; i++) {
                in.get(entry);
                names[i] = new String(entry, 0, 15, "US-ASCII").trim();
            }
            // The MAC address follows the name table. Each entry gets its own copy of it.
            byte[] mac = new byte[6];
            in.get(mac);
            NbtEntry[] entries = new NbtEntry[count];
            for (int i = 0; i < count; i++) {
                entries[i] = new NbtEntry(names[i], Arrays.copyOf(mac, 6));
            }
            return entries;
        } catch (RuntimeException e) {
            throw new IOException("Bad NetBIOS reply from " + ip, e);
        }
    }
}
