// Stand-in for the game server: the state of a container block.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {

    /**
     * A copy of the items, apart from the block.
     */
    Inventory getSnapshotInventory();

}
