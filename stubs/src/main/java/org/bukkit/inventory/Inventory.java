// Stand-in for the game server: the slots of a container.
package org.bukkit.inventory;

public interface Inventory {

    int getSize();

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

}
