// Stand-in for the game server: the Bukkit view of a block; reads and writes the world store.
package org.bukkit.craftbukkit.v1_15_R1.block;

import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.TileEntity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.block.data.CraftBlockData;

public class CraftBlock implements Block {

    private final CraftWorld world;
    private final BlockPosition position;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.position = new BlockPosition(x, y, z);
    }

    @Override
    public int getX() { return position.getX(); }

    @Override
    public int getY() { return position.getY(); }

    @Override
    public int getZ() { return position.getZ(); }

    @Override
    public World getWorld() { return world; }

    public IBlockData getNMS() { return world.getHandle().getType(position); }

    @Override
    public Material getType() { return getNMS().getBlock().getMaterial(); }

    @Override
    public BlockData getBlockData() { return CraftBlockData.fromData(getNMS()); }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.getHandle().setTypeAndData(position, ((CraftBlockData) data).getState(), applyPhysics ? 3 : 2);
    }

    @Override
    public Location getLocation() { return new Location(world, getX(), getY(), getZ()); }

    @Override
    public BlockState getState() {
        TileEntity tileEntity = world.getHandle().getTileEntity(position);
        // Only a tile entity with items gets a Container state and every other block gets the
        // plain state, whereas the server picks a state class per block type, such as sign, chest
        // or furnace.
        return tileEntity != null && tileEntity.getItems() != null ? new CraftBlockState.CraftContainer(this, tileEntity) : new CraftBlockState(this);
    }

}
