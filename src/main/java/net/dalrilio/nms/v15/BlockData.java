/*
 * Reads and writes blocks directly in server chunks and chunk sections, bypassing Bukkit's block
 * API. Types are Block objects and data are IBlockData. Positions are either a caller-owned
 * mutable position or world coordinates reduced to section-local ones with & 0xf. Writes without a
 * section go through Chunk.setType. Palette writes go through the section and can first remove,
 * and afterwards refresh, the tile entity at that position. The public writers pass physics as
 * false.
 */
package net.dalrilio.nms.v15;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;

import net.minecraft.server.v1_15_R1.Block;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.Blocks;
import net.minecraft.server.v1_15_R1.Chunk;
import net.minecraft.server.v1_15_R1.ChunkSection;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.IBlockState;
import net.minecraft.server.v1_15_R1.ITileEntity;
import net.minecraft.server.v1_15_R1.TagsBlock;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.block.data.CraftBlockData;

public class BlockData {

    /**
     * Air, returned by getBlockDataPalette when the section is null.
     */
    private static IBlockData defaultIBlockData = Blocks.AIR.getBlockData();

    public static Object getBlockPosition(int x, int y, int z) {
        return new BlockPosition.MutableBlockPosition(x, y, z);
    }

    /**
     * Returns the same instance it was given after passing it x, y and z, so one position object
     * can be reused for many blocks instead of allocating one per block.
     */
    public static BlockPosition.MutableBlockPosition setBlockPosition(Object blockPosition, int x, int y, int z){
        ((BlockPosition.MutableBlockPosition)blockPosition).o(x);
        ((BlockPosition.MutableBlockPosition)blockPosition).p(y);
        ((BlockPosition.MutableBlockPosition)blockPosition).q(z);
        return (BlockPosition.MutableBlockPosition)blockPosition;
    }

    public static Block getBlockType(Object chunk, Object blockPosition) {
        return ((Chunk) chunk).getType((BlockPosition) blockPosition).getBlock();
    }

    public static Object getBlockType(Object blockData) {
        return ((IBlockData)blockData).getBlock();
    }

    public static IBlockData getBlockDataInNativeDataPalette(World world, int x, int y, int z){
        System.out.println("INPUT: x:" + x + ", y: " + y + ", z: " + z);
        System.out.println("PARSE: x:" + (x&0xf) + ", y: " + (y & 0xf) + ", z: " + (z&0xf));
        net.minecraft.server.v1_15_R1.World nmsWorld = ((CraftWorld) world).getHandle();
        Chunk nmsChunk = nmsWorld.getChunkAt(x >> 4, z >> 4);
        ChunkSection cs = nmsChunk.getSections()[y >> 4];
        if (cs == null) {
            return null;
        }else{
            // Reads the same block once through the section's palette and once through the section itself
            IBlockData test1 = cs.getBlocks().a(x&0xf, y&0xf, z&0xf);
            IBlockData test2 = cs.getType(x&0xf,y&0xf,z&0xf);
            System.out.println("test 1: " + test1.toString());
            System.out.println("test 2: " + test2.toString());
        }
        return null;
    }

    /**
     * Masking maps world coordinates into a section's 0 to 15 range, negatives included: x = 37
     * reads local 5 and x = -3 reads local 13. The caller must pass the section that holds y,
     * since y is masked too.
     */
    public static IBlockData getBlockDataPalette(Object chunkSection, int x, int y, int z) {
        if (chunkSection == null){
            return defaultIBlockData;
        }else{
            return ((ChunkSection)chunkSection).getBlocks().a(x&0xf, y&0xf, z&0xf);
        }
    }

    public static IBlockData getBlockData(Object chunk, Object blockPosition) {
        return ((Chunk) chunk).getType((BlockPosition) blockPosition);
    }

    /**
     * Only states the new block also has are copied; set returns the updated data, so newData is
     * reassigned on each copy. Moving stairs facing east onto stone copies nothing and returns the
     * stone data as given.
     */
    public static Object mergeBlockData(Object blockData, Object newData){
        ImmutableMap<IBlockState<?>, Comparable<?>> newDataMap = ((IBlockData)newData).getStateMap();
        UnmodifiableIterator iterator = ((IBlockData) blockData).getStateMap().keySet().iterator();

        // Copy every state of the old block that the new block also has
        while(iterator.hasNext()) {
            IBlockState key = (IBlockState) iterator.next();
            if (newDataMap.containsKey(key)) {
                newData = ((IBlockData) newData).set(key, ((IBlockData) blockData).get(key));
            }
        }
        return newData;
    }

    /**
     * The comparison is by identity, so oldType must be a Block as returned by getBlockType or
     * convertMaterial, not a Material.
     */
    public static boolean compareTypes(Object oldType, Object newType) {
        return oldType == ((IBlockData)newType).getBlock();
    }

    /**
     * Goes through Bukkit's block data for the material and unwraps the server state to reach its
     * Block. convertBlockData stops one step earlier and returns that state.
     */
    public static Block convertMaterial(Material material){
        CraftBlockData craftBlockData = (CraftBlockData) Bukkit.createBlockData(material);
        return craftBlockData.getState().getBlock();
    }

    public static IBlockData convertBlockData(Material material){
        return ((CraftBlockData) Bukkit.createBlockData(material)).getState();
    }
    public static boolean isTileEntity(Object block){
        return ((Block)block) instanceof ITileEntity;
    }

    public static void setBlock(Object chunkData, Object blockPosition, Object newBlockData){
        BlockData.setBlockInNativeChunk((Chunk) chunkData, (BlockPosition) blockPosition, (IBlockData) newBlockData, (byte)0, false);
    }

    public static void setBlockNew(Object chunkData, int x, int y, int z, Object newBlockData){
        // Builds a new position on every call, unlike setBlock, which uses the caller's position.
        BlockData.setBlockInNativeChunk((Chunk) chunkData, new BlockPosition(x,y,z), (IBlockData) newBlockData, (byte) 0, false);
    }

    public static void setBlockNewPalette(Object chunkData, Object chunkSection, int x, int y, int z, Object type, Object newBlockData, boolean removeTileEntity, boolean setTileEntity){
        BlockData.setBlockInNativeChunkPalette((Chunk) chunkData, (ChunkSection) chunkSection, x, y, z, (Block) type, (IBlockData) newBlockData, (byte) 0, removeTileEntity, setTileEntity, false);
    }



    private static boolean isSkull(Block block) {
        return block == Blocks.ZOMBIE_WALL_HEAD || block == Blocks.ZOMBIE_HEAD ||
                block == Blocks.PLAYER_WALL_HEAD || block == Blocks.PLAYER_HEAD ||
                block == Blocks.CREEPER_WALL_HEAD || block == Blocks.CREEPER_HEAD ||
                block == Blocks.SKELETON_SKULL || block == Blocks.SKELETON_WALL_SKULL ||
                block == Blocks.WITHER_SKELETON_SKULL || block == Blocks.WITHER_SKELETON_WALL_SKULL;
    }

    /**
     * With no section the write goes through Chunk.setType, and setTileEntity is ignored. With a
     * section the state is written at local coordinates. If setTileEntity is true, chunk.a is then
     * called with IMMEDIATE for the position: for every block when type is null, otherwise only
     * for signs, banners and skulls.
     */
    private static void setChunkData(
            Chunk chunk,
            ChunkSection chunkSection,
            BlockPosition blockPosition,
            int x, int y, int z,
            Block type,
            IBlockData newData,
            boolean setTileEntity,
            boolean applyPhysics){
        if (chunkSection == null) {
            // The position is built only when needed; a position passed in by the caller is used
            // as is.
            if (blockPosition == null){
                blockPosition = new BlockPosition(x, y, z);
            }
            chunk.setType(blockPosition, newData, applyPhysics);
        }else {
            chunkSection.setType(x & 0xf, y & 0xf, z & 0xf, newData, applyPhysics);
            if (setTileEntity) {
                if (blockPosition == null){
                    blockPosition = new BlockPosition(x, y, z);
                }
                if (type == null) {
                    chunk.a(blockPosition, Chunk.EnumTileEntityState.IMMEDIATE);
                } else {
                    // For other types no tile entity call is made, even when setTileEntity is
                    // true.
                    if (TagsBlock.SIGNS.isTagged(type) || TagsBlock.BANNERS.isTagged(type) || isSkull(type)) {
                        chunk.a(blockPosition, Chunk.EnumTileEntityState.IMMEDIATE);
                    }
                }
            }
        }
    }

    public static void setBlockInNativeChunkPalette(Chunk chunk, ChunkSection chunkSection, int x, int y, int z, Block type, IBlockData newData, byte data, boolean removeTileEntity, boolean setTileEntity, boolean applyPhysics) {
        // The old tile entity is removed before the new state is written. The same position is
        // then passed on, so setChunkData does not build another one.
        if (removeTileEntity) {
            BlockPosition blockPosition = new BlockPosition(x, y, z);
            chunk.removeTileEntity(blockPosition);
            setChunkData(chunk, chunkSection, blockPosition, x, y, z, type, newData, setTileEntity, applyPhysics);
        }else{
            setChunkData(chunk, chunkSection, null, x, y, z, type, newData, setTileEntity, applyPhysics);
        }
    }

    public static void setBlockInNativeChunk(Chunk chunk, BlockPosition blockPosition, IBlockData newData, byte data, boolean applyPhysics){
        chunk.setType(blockPosition, newData, applyPhysics);
    }

}
