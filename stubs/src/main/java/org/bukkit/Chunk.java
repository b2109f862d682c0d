// Stand-in for the game server: a chunk as plug-ins see it.
package org.bukkit;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    ChunkSnapshot getChunkSnapshot();

}
