/*
 * Loads a chunk and copies it as a snapshot, and asks the world to resend a chunk by chunk
 * coordinates.
 */
package net.dalrilio.nms.spigot;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;

public class ChunkData {

    public static ChunkSnapshot getChunkSnapshot(World world, int x, int z) {
        Chunk chunk = world.getChunkAt(x, z);

        return chunk.getChunkSnapshot();
    }

    public static void resendChunk(World world, int x, int z) {
        world.refreshChunk(x, z);
    }

}
