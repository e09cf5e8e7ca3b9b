package net.dx.common.util.map;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The map that the chat channel and the user lists share across threads: a HashMap that
 * the sender, the receivers and the timers may read and change at once.
 */
public class ChunkMap<K, V> extends ConcurrentHashMap<K, V> {

    public ChunkMap() {
        super();
    }
}
