/*
 * Checks that PacketCodec.splitPackets cuts a payload into datagrams that rejoin to the same
 * bytes, both exactly at a whole number of 8192-byte chunks and one byte past it, and that the
 * sender's key text matches the ack's. rejoin reads each chunk as the test expects it: three key
 * bytes, the chunk index, the chunk count, a three-byte datagram length at offsets 6 to 8, a flag
 * byte of 1 at offset 9, then data from offset 10.
 */
package net.dx.chat.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The datagram layout that MulticastDataReceiver reads, at the 8 KiB chunk boundary. */
public class PacketCodecTest {

    /**
     * The bytes follow a varying pattern rather than a constant, so a chunk rejoined out of order
     * or shifted changes the result.
     */
    private static byte[] payload(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + 7);
        }
        return b;
    }

    /** Rejoins as the receiver does: header checked, chunks in index order. */
    private static byte[] rejoin(Map<Integer, byte[]> chunks, byte[] key, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] d = chunks.get(i);
            assertArrayEquals(key, Arrays.copyOfRange(d, 0, 3));
            // Index and count are read as unsigned bytes.
            assertEquals(i, d[3] & 0xff);
            assertEquals(count, d[4] & 0xff);
            // This length covers the whole datagram, header included, so a full chunk reads 8192 +
            // 10 = 8202.
            assertEquals(d.length, PacketCodec.bytesToInt(Arrays.copyOfRange(d, 6, 9)));
            assertEquals(1, d[9]);
            out.write(d, 10, d.length - 10);
        }
        return out.toByteArray();
    }

    @Test
    public void splitAndRejoinAtTheChunkBoundary() {
        byte[] key = {(byte) 0xff, 0x00, 0x7f};
        byte[] exact = payload(2 * 8192);
        Map<Integer, byte[]> chunks = PacketCodec.splitPackets("id", key, exact, 8192, true);
        assertEquals(2, chunks.size());
        assertEquals(8202, chunks.get(1).length);
        assertArrayEquals(exact, rejoin(chunks, key, 2));

        byte[] oneMore = payload(2 * 8192 + 1);
        chunks = PacketCodec.splitPackets("id", key, oneMore, 8192, true);
        assertEquals(3, chunks.size());
        // 2 * 8192 + 1 bytes leave one byte for a third chunk: 1 data byte plus the 10-byte header
        // is 11.
        assertEquals(11, chunks.get(2).length);
        assertArrayEquals(oneMore, rejoin(chunks, key, 3));
    }

    @Test
    public void senderAndAckKeysMatch() {
        byte[] key = {(byte) 0x80, 0x01, (byte) 0xfe};
        assertEquals(PacketCodec.encodeKey(key), PacketCodec.bytesToString(key.clone()));
    }
}
