/*
 * Reaches into one server build's chunk classes to fetch chunks, add sections, relight changed
 * blocks and resend a chunk to a client. Relighting takes the per-chunk change arrays of an undo
 * map and decodes each chunk key and slot index into a block position.
 */
package net.dalrilio.nms.v15;

import java.util.Map;
import java.util.TreeMap;

import net.dalrilio.action.undo.Undo;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.Chunk;
import net.minecraft.server.v1_15_R1.ChunkSection;
import net.minecraft.server.v1_15_R1.LightEngineThreaded;
import net.minecraft.server.v1_15_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Calls the NMS chunk classes of one server build directly; it is only reached when Handler.nmsVersion is
 * NMS_15.
 */
public class ChunkData {

    public static Chunk getChunk(World world, int x, int z) {
        // x and z are chunk coordinates, not block coordinates.
        return ((CraftWorld) world).getHandle().getChunkAt(x, z);
    }

    /**
     * The chunk's live section array; a null section holds only air.
     */
    public static Object[] getChunkSection(Object chunk) {
        return ((Chunk) chunk).getSections();
    }

    /**
     * Puts a new, empty section at section index y of the chunk.
     */
    public static ChunkSection createNewChunkSection(Object chunk, int y) {
        // y << 4 turns the section index into its lowest block Y, so index 3 starts at 48; any
        // section already at index y is replaced.
        ChunkSection chunkSection = new ChunkSection(y << 4);
        ((Chunk) chunk).getSections()[y] = chunkSection;
        return chunkSection;
    }

    /**
     * Relights every changed position: the keys are chunk keys (X low, Z high) and the arrays are indexed
     * x * 16 + y * 256 + z, a slot being set for each changed block. The world entry is skipped.
     */
    public static void updateLighting(World world, TreeMap<Long, Object[]> chunkList, String user) {
        LightEngineThreaded lightEngine = ((CraftWorld) world).getHandle().getChunkProvider().getLightEngine();
        for (Map.Entry<Long, Object[]> entry : chunkList.entrySet()) {
            long chunkKey = entry.getKey();
            if (chunkKey == Undo.worldKey) {
                continue;
            }
            // The int cast keeps the low 32 bits and >> 32 the high ones, both signed: chunk X -1,
            // Z 2 gives block origins -16 and 32.
            int chunkBlockX = (int) chunkKey << 4;
            int chunkBlockZ = (int) (chunkKey >> 32) << 4;
            Object[] changed = entry.getValue();
            for (int i = 0; i < changed.length; i++) {
                if (changed[i] != null) {
                    // Slot 18009 = 5 * 16 + 70 * 256 + 9 decodes to local x 5, y 70, z 9.
                    lightEngine.a(new BlockPosition(chunkBlockX + (i >> 4 & 15), i >> 8, chunkBlockZ + (i & 15)));
                }
            }
        }
    }

    /**
     * Relights whole chunks, keyed "x.z".
     */
    public static void updateLightingOld(World world, TreeMap<String, Integer> chunkList, String user) {
        WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        for (String chunkKey : chunkList.keySet()) {
            // Splitting on the dot keeps the signs, so "-3.4" gives chunk -3, 4.
            String[] chunkCoordinates = chunkKey.split("\\.");
            Chunk chunk = nmsWorld.getChunkAt(Integer.parseInt(chunkCoordinates[0]), Integer.parseInt(chunkCoordinates[1]));
            nmsWorld.getChunkProvider().getLightEngine().a(chunk, false);
        }
    }

    public static void resendChunk(Player player, Object chunkData) {
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk((Chunk) chunkData, 65535));
    }

}
