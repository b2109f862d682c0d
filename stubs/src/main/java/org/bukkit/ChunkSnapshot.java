// Stand-in for the game server: a read-only copy of a chunk's blocks.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {

    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);

}
