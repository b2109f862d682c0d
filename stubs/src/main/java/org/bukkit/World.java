// Stand-in for the game server: a world as plug-ins see it.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {

    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    boolean loadChunk(int x, int z, boolean generate);

    boolean unloadChunkRequest(int x, int z);

    boolean refreshChunk(int x, int z);

    Entity spawnEntity(Location location, EntityType type);

}
