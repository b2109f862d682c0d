// Stand-in for the game server: the Bukkit view of the world store; tracks loaded, unloaded and refreshed chunks.
package org.bukkit.craftbukkit.v1_15_R1;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_15_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.World;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_15_R1.block.CraftBlock;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class CraftWorld implements org.bukkit.World {

    private final String name;
    private final WorldServer world;
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    public final List<String> unloadedChunks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> refreshedChunks = Collections.synchronizedList(new ArrayList<>());

    public CraftWorld(String name, WorldServer world) {
        this.name = name;
        this.world = world;
    }

    public WorldServer getHandle() { return world; }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z, true);
        return new CraftChunk(this, x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(ChunkCoordIntPair.pair(x, z)); }

    /**
     * Chunks outside the world's border load only when generate is true.
     */
    @Override
    public boolean loadChunk(int x, int z, boolean generate) {
        if (!generate && !World.isInsideBorder(x, z)) {
            return false;
        }
        world.getChunkAt(x, z);
        loadedChunks.add(ChunkCoordIntPair.pair(x, z));
        return true;
    }

    @Override
    public boolean unloadChunkRequest(int x, int z) {
        loadedChunks.remove(ChunkCoordIntPair.pair(x, z));
        unloadedChunks.add(x + " " + z);
        return true;
    }

    @Override
    public boolean refreshChunk(int x, int z) {
        // Only records the coordinates, where CraftBukkit resends the chunk to the players who can
        // see it.
        refreshedChunks.add(x + " " + z);
        return true;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        net.minecraft.server.v1_15_R1.Entity entity = EntityTypes.of(type).create(world);
        entity.setPositionRotation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        world.addEntity(entity);
        return entity.getBukkitEntity();
    }

}
