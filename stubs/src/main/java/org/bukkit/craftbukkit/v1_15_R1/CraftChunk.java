// Stand-in for the game server: the Bukkit view of a chunk.
package org.bukkit.craftbukkit.v1_15_R1;

import net.minecraft.server.v1_15_R1.Blocks;
import net.minecraft.server.v1_15_R1.ChunkSection;
import net.minecraft.server.v1_15_R1.IBlockData;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_15_R1.block.data.CraftBlockData;

public class CraftChunk implements org.bukkit.Chunk {

    private final CraftWorld world;
    private final int x;
    private final int z;

    public CraftChunk(CraftWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() { return x; }

    @Override
    public int getZ() { return z; }

    @Override
    public World getWorld() { return world; }

    /**
     * A copy of the chunk's states; later changes to the world do not show in it.
     */
    @Override
    public ChunkSnapshot getChunkSnapshot() {
        ChunkSection[] sections = world.getHandle().getChunkAt(x, z).getSections();
        IBlockData[] copy = new IBlockData[65536];
        for (int i = 0; i < copy.length; i++) {
            ChunkSection section = sections[i >> 12];
            copy[i] = section == null ? Blocks.AIR.getBlockData() : section.getType(i & 15, i >> 8 & 15, i >> 4 & 15);
        }
        // Coordinates go unchecked: bx 16, bz 0 reads bx 0, bz 1, where the server's snapshot
        // throws IllegalArgumentException.
        return new ChunkSnapshot() {
            @Override
            public Material getBlockType(int bx, int y, int bz) { return copy[y << 8 | bz << 4 | bx].getBlock().getMaterial(); }

            @Override
            public BlockData getBlockData(int bx, int y, int bz) { return CraftBlockData.fromData(copy[y << 8 | bz << 4 | bx]); }
        };
    }

}
