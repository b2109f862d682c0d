/*
 * Bukkit API versions of block reads and writes. Reads go through a ChunkSnapshot, types are
 * Materials, and writes go through the live world.
 */
package net.dalrilio.nms.spigot;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;

public class BlockData {

    public static Material getBlockType(Object chunkSnapshot, int x, int y, int z) {
        return ((ChunkSnapshot) chunkSnapshot).getBlockType(x, y, z);
    }

    public static Material getBlockType(Object blockData) {
        return ((org.bukkit.block.data.BlockData) blockData).getMaterial();
    }

    public static org.bukkit.block.data.BlockData getBlockData(Object chunkSnapshot, int x, int y, int z) {
        return ((ChunkSnapshot) chunkSnapshot).getBlockData(x, y, z);
    }

    /**
     * Material is an enum, so identity matches equal types. oldType must be a Material.
     */
    public static boolean compareTypes(Object oldType, Object newType) {
        return oldType == ((org.bukkit.block.data.BlockData) newType).getMaterial();
    }

    public static void setBlock(World world, int x, int y, int z, Object blockData) {
        // The false argument skips physics updates.
        world.getBlockAt(x, y, z).setBlockData((org.bukkit.block.data.BlockData) blockData, false);
    }

}
