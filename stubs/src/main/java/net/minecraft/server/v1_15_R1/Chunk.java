// Stand-in for the game server: a chunk of the one world store; flat when first made (bedrock, dirt, grass).
package net.minecraft.server.v1_15_R1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    private final ChunkSection[] sections = new ChunkSection[16];
    private final Map<BlockPosition, TileEntity> tileEntities = new ConcurrentHashMap<>();

    /**
     * Fills layers 0 to 3 of every new chunk here; the game loads or generates its chunks.
     */
    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 0; bz < 16; bz++) {
                for (int y = 0; y <= 3; y++) {
                    Material material = y == 0 ? Material.BEDROCK : y == 3 ? Material.GRASS_BLOCK : Material.DIRT;
                    setType(new BlockPosition(bx, y, bz), Block.of(material).getBlockData(), false);
                }
            }
        }
    }

    public World getWorld() { return world; }

    public ChunkCoordIntPair getPos() { return new ChunkCoordIntPair(x, z); }

    /**
     * The live array: a null section holds only air.
     */
    public ChunkSection[] getSections() { return sections; }

    public IBlockData getType(BlockPosition position) {
        int y = position.getY();
        ChunkSection section = y < 0 || y > 255 ? null : sections[y >> 4];
        return section == null ? Blocks.AIR.getBlockData() : section.getType(position.getX() & 15, y & 15, position.getZ() & 15);
    }

    /**
     * Always returns the old state here, where the game returns null when nothing changed;
     * applyPhysics is ignored and no light or heightmap is updated.
     */
    public IBlockData setType(BlockPosition position, IBlockData data, boolean applyPhysics) {
        int y = position.getY();
        if (sections[y >> 4] == null) {
            sections[y >> 4] = new ChunkSection(y >> 4 << 4);
        }
        IBlockData old = sections[y >> 4].setType(position.getX() & 15, y & 15, position.getZ() & 15, data, false);
        if (old.getBlock() != data.getBlock()) {
            removeTileEntity(position);
        }
        return old;
    }

    public void removeTileEntity(BlockPosition position) {
        tileEntities.remove(position);
    }

    /**
     * The tile entity at the position; IMMEDIATE makes it when the block there keeps one. A tile entity
     * left from another block is dropped first.
     */
    public TileEntity a(BlockPosition position, EnumTileEntityState state) {
        Block block = getType(position).getBlock();
        TileEntity tileEntity = tileEntities.get(position);
        if (tileEntity != null && tileEntity.getBlock() != block) {
            tileEntities.remove(position);
            tileEntity = null;
        }
        if (tileEntity == null && state == EnumTileEntityState.IMMEDIATE && block.isTileEntity()) {
            tileEntity = new TileEntity(block, position.immutableCopy());
            tileEntities.put(tileEntity.getPosition(), tileEntity);
        }
        return tileEntity;
    }

    public enum EnumTileEntityState {
        IMMEDIATE, QUEUED, CHECK
    }

}
