/*
 * Most methods send block and chunk work to one of two backends, chosen by Handler.nmsVersion.
 * NMS_15 calls the v15 classes that work on server chunks and sections. Any other value goes to
 * the Bukkit-based spigot classes, or returns null or does nothing. Callers get a chunk object
 * from getChunkData and pass it back into the read and write methods. On the NMS path they also
 * pass back a section and a mutable position. Each of these objects must come from the same
 * backend that later consumes it.
 */
package net.dalrilio.nms;

import java.util.TreeMap;

import net.dalrilio.model.Handler;
import net.dalrilio.nms.v15.BlockData;
import net.dalrilio.nms.v15.ChunkData;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Player;

public class NMSHandler {

    /**
     * Any value other than NMS_15, NMS_UNKNOWN included, takes the default branch in every switch
     * below.
     */
    public static final int NMS_UNKNOWN = 0;
    public static final int NMS_15 = 1;

    /**
     * x and z are chunk coordinates. The NMS result is later cast to a server Chunk, while the
     * default path returns a ChunkSnapshot, a copy taken now that does not reflect later writes.
     */
    public static Object getChunkData(World world, int x, int z) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return ChunkData.getChunk(world, x, z);
            default:
                return net.dalrilio.nms.spigot.ChunkData.getChunkSnapshot(world, x, z);
        }

    }

    /**
     * Off the NMS path this returns null. getBlockDataPalette and setBlockNewPalette both accept a
     * null section.
     */
    public static Object[] getChunkSection(Object chunk){
        switch (Handler.nmsVersion) {
            case NMS_15:
                return ChunkData.getChunkSection(chunk);
            default:
                return null;
        }
    }

    public static Object createNewChunkSection(Object chunk, int y){
        switch (Handler.nmsVersion) {
            case NMS_15:
                return ChunkData.createNewChunkSection(chunk, y);
            default:
                return null;
        }
    }

    /**
     * Off the NMS path this and setBlockPosition return null, and the default branches use the x,
     * y, z arguments instead.
     */
    public static Object getBlockPosition(int x, int y, int z) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.getBlockPosition(x, y, z);
            default:
                return null;
        }
    }

    public static Object setBlockPosition(Object blockPosition, int x, int y, int z) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.setBlockPosition(blockPosition, x, y, z);
            default:
                return null;
        }
    }

    /**
     * The NMS path reads through blockPosition and ignores x, y, z. The default path reads the
     * snapshot at x, y, z, where Bukkit expects x and z in the range 0 to 15 within the chunk.
     */
    public static Object getBlockType(Object chunkData, Object blockPosition, int x, int y, int z) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.getBlockType(chunkData, blockPosition);
            default:
                return net.dalrilio.nms.spigot.BlockData.getBlockType(chunkData, x, y, z);
        }
    }

    public static Object getBlockType(Object blockData) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.getBlockType(blockData);
            default:
                return net.dalrilio.nms.spigot.BlockData.getBlockType(blockData);
        }
    }

    /**
     * On the NMS path a null section yields air. The default path ignores the section and reads
     * the snapshot.
     */
    public static Object getBlockDataPalette(Object chunkData, Object chunkSection, int x, int y, int z) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.getBlockDataPalette(chunkSection, x, y, z);
            default:
                return net.dalrilio.nms.spigot.BlockData.getBlockData(chunkData, x, y, z);
        }
    }

    public static Object getBlockData(Object chunkData, Object blockPosition, int x, int y, int z) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.getBlockData(chunkData, blockPosition);
            default:
                return net.dalrilio.nms.spigot.BlockData.getBlockData(chunkData, x, y, z);
        }
    }

    /**
     * Both backends compare by identity after reducing newType to its type. oldType must therefore
     * come from getBlockType or convertMaterial of the same backend, and newType must be block
     * data.
     */
    public static boolean compareTypes(Object oldType, Object newType) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.compareTypes(oldType, newType);
            default:
                return net.dalrilio.nms.spigot.BlockData.compareTypes(oldType, newType);
        }

    }

    /**
     * Off the NMS path the Material itself serves as the type, which is what the spigot
     * compareTypes compares against.
     */
    public static Object convertMaterial(Material material) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.convertMaterial(material);
            default:
                return material;
        }


    }

    public static Object convertBlockData(Material material) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.convertBlockData(material);
            default:
                return material.createBlockData();
        }


    }

    /**
     * No physics is applied. The NMS path uses the chunk and position, the Bukkit path the world
     * and coordinates, so both sets of arguments must name the same block.
     */
    public static void setBlock(World world, int x, int y, int z, Object chunkData, Object blockPosition, Object newBlockData) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                BlockData.setBlock(chunkData, blockPosition, newBlockData);
                break;
            default:
                net.dalrilio.nms.spigot.BlockData.setBlock(world, x, y, z, newBlockData);
                break;
        }
    }

    public static void setBlockNew(World world, int x, int y, int z, Object chunkData, Object newBlockData) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                BlockData.setBlockNew(chunkData, x, y, z, newBlockData);
                break;
            default:
                net.dalrilio.nms.spigot.BlockData.setBlock(world, x, y, z, newBlockData);
                break;
        }
    }

    /**
     * Both paths place the block at blockX, y, blockZ. newType, the section and the two tile
     * entity flags are used only by the NMS path.
     */
    public static void setBlockNewPalette(World world, int x, int y, int z, int blockX, int blockZ, Object chunkData, Object chunkSection, Object newType, Object newBlockData, boolean removeTileEntity, boolean setTileEntity) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                BlockData.setBlockNewPalette(chunkData, chunkSection, blockX, y, blockZ, newType, newBlockData, removeTileEntity, setTileEntity);
                break;
            default:
                net.dalrilio.nms.spigot.BlockData.setBlock(world, blockX, y, blockZ, newBlockData);
                break;
        }
    }

    /**
     * Lighting updates run only on the NMS path; elsewhere this and updateLighting return with no
     * effect.
     */
    public static void updateLightingOld(World world, TreeMap<String, Integer> chunkList, String user) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                ChunkData.updateLightingOld(world, chunkList, user);
                break;
            default:
                break;
        }
    }

    public static void updateLighting(World world, TreeMap<Long, Object[]> chunkList, String user) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                ChunkData.updateLighting(world, chunkList, user);
                break;
            default:
                break;
        }
    }

    /**
     * The NMS path uses the player and the chunk object. The default path refreshes chunk x, z of
     * the world.
     */
    public static void resendChunk(Player player, World world, Object chunkData, int x, int z) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                ChunkData.resendChunk(player, chunkData);
                break;
            default:
                net.dalrilio.nms.spigot.ChunkData.resendChunk(world, x, z);
                break;
        }
    }

    /**
     * True when the block data has a facing or a rotation, the two Bukkit interfaces for
     * orientation.
     */
    public static boolean isDirectional(org.bukkit.block.data.BlockData blockData) {
        return (blockData instanceof Directional || blockData instanceof Rotatable);
    }

    public static boolean isTileEntity(Object block) {
        switch (Handler.nmsVersion) {
            case NMS_15:
                return BlockData.isTileEntity(block);
            default:
                return false;
        }
    }

    public static boolean validNMS() {
        try {
            // Splitting org.bukkit.craftbukkit.v1_15_R1 on dots gives v1_15_R1 at index 3. A
            // shorter package name throws, and the catch absorbs that the same way as a missing
            // class.
            String nmsVersion = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
            final String className = "net.minecraft.server." + nmsVersion + ".MinecraftServer";
            Class.forName(className);
            if (Handler.debug) {
                System.out.println("[DEBUG] CLASS EXISTS");
                System.out.println("[DEBUG] NMS VERSION: " + nmsVersion);
            }
        } catch (Exception ex) {
            if (Handler.debug) {
                System.out.println("[DEBUG] CLASS DOESNT'T EXIST");
            }
        }
        // The result ignores the class check above and depends only on Handler.nmsVersion.
        switch (Handler.nmsVersion) {
            case NMS_15:
                return true;
            default:
                return false;
        }
    }

}
