package net.dx.chat.comm;

import java.util.Random;

import net.dx.common.util.map.ChunkMap;

/**
 * Builds and reads the data datagrams of port 27245. Each datagram is a 10-byte header and
 * one chunk of the body: bytes 0-2 the session key, 3 the chunk index, 4 the chunk count,
 * 5 unused, 6-8 the datagram length including the header, 9 one when an ack is wanted.
 */
class PacketCodec {

    static final int HEADER_SIZE = 10;

    private static final Random random = new Random();

    static byte[] newSessionKey() {
        byte[] key = new byte[3];
        random.nextBytes(key);
        return key;
    }

    /** The key as hex, the same string for the sender and the receivers. */
    static String encodeKey(byte[] key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String bytesToString(byte[] b) {
        return encodeKey(b);
    }

    /** Reads a 3-byte big-endian length. */
    static int bytesToInt(byte[] b3) {
        return ((b3[0] & 0xff) << 16) | ((b3[1] & 0xff) << 8) | (b3[2] & 0xff);
    }

    static ChunkMap<Integer, byte[]> splitPackets(String packetId, byte[] key, byte[] payload,
            int chunkSize, boolean needAck) {
        ChunkMap<Integer, byte[]> map = new ChunkMap<Integer, byte[]>();
        int count = (payload.length + chunkSize - 1) / chunkSize;
        if (count == 0) {
            count = 1;
        }
        for (int i = 0; i < count; i++) {
            int from = i * chunkSize;
            int size = Math.min(chunkSize, payload.length - from);
            int len = HEADER_SIZE + size;
            byte[] data = new byte[len];
            data[0] = key[0];
            data[1] = key[1];
            data[2] = key[2];
            data[3] = (byte) i;
            data[4] = (byte) count;
            data[6] = (byte) (len >> 16);
            data[7] = (byte) (len >> 8);
            data[8] = (byte) len;
            data[9] = (byte) (needAck ? 1 : 0);
            System.arraycopy(payload, from, data, HEADER_SIZE, size);
            map.put(i, data);
        }
        return map;
    }
}
