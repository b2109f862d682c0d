// Stand-in for the game server: the one world store (chunks, tile entities, entities).
package net.minecraft.server.v1_15_R1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;

public class World {

    /**
     * The chunks from -BORDER to BORDER - 1 on both axes exist.
     */
    public static final int BORDER = 16;

    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer();
    private final CraftWorld world;

    protected World(String name) {
        this.world = new CraftWorld(name, (WorldServer) this);
    }

    public CraftWorld getWorld() { return world; }

    public ChunkProviderServer getChunkProvider() { return chunkProvider; }

    public static boolean isInsideBorder(int chunkX, int chunkZ) {
        return chunkX >= -BORDER && chunkX < BORDER && chunkZ >= -BORDER && chunkZ < BORDER;
    }

    public Chunk getChunkAt(int x, int z) {
        // Makes an empty chunk on first use and never drops it, where the server loads or
        // generates chunks and unloads them.
        return chunks.computeIfAbsent(ChunkCoordIntPair.pair(x, z), key -> new Chunk(this, x, z));
    }

    public IBlockData getType(BlockPosition position) {
        return getChunkAt(position.getX() >> 4, position.getZ() >> 4).getType(position);
    }

    public IBlockData setTypeAndData(BlockPosition position, IBlockData data, int flags) {
        // Only bit 1 of flags is passed on, where the server also acts on other bits, such as 2,
        // which sends the change to clients.
        return getChunkAt(position.getX() >> 4, position.getZ() >> 4).setType(position, data, (flags & 1) != 0);
    }

    public TileEntity getTileEntity(BlockPosition position) {
        if (position.getY() < 0 || position.getY() > 255) {
            return null;
        }
        return getChunkAt(position.getX() >> 4, position.getZ() >> 4).a(position, Chunk.EnumTileEntityState.IMMEDIATE);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getEntities() { return entities; }

    public List<Entity> getEntities(Entity except, AxisAlignedBB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && box.contains(entity.locX, entity.locY, entity.locZ)) {
                found.add(entity);
            }
        }
        return found;
    }

}
