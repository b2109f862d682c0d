// Stand-in for the game server: something with an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();

}
