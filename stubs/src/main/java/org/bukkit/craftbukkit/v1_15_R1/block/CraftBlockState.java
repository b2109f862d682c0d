// Stand-in for the game server: the state of a block; containers reach their tile entity's items.
package org.bukkit.craftbukkit.v1_15_R1.block;

import net.minecraft.server.v1_15_R1.TileEntity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftInventory;
import org.bukkit.inventory.Inventory;

public class CraftBlockState implements BlockState {

    private final Block block;

    public CraftBlockState(Block block) { this.block = block; }

    @Override
    public Block getBlock() { return block; }

    /**
     * Reads the block now, whereas a Bukkit block state is a snapshot that later changes to the
     * block don't alter.
     */
    @Override
    public Material getType() { return block.getType(); }

    public static class CraftContainer extends CraftBlockState implements Container {

        private final TileEntity tileEntity;

        public CraftContainer(Block block, TileEntity tileEntity) {
            super(block);
            this.tileEntity = tileEntity;
        }

        @Override
        public Inventory getInventory() { return new CraftInventory(tileEntity.getItems()); }

        @Override
        public Inventory getSnapshotInventory() { return new CraftInventory(tileEntity.getItems().clone()); }

    }

}
