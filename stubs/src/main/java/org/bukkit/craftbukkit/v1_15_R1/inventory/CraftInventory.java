// Stand-in for the game server: an inventory over a container's slots.
package org.bukkit.craftbukkit.v1_15_R1.inventory;

import java.util.Arrays;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {

    private final ItemStack[] slots;

    public CraftInventory(ItemStack[] slots) { this.slots = slots; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        // Drops extra items, whereas the server throws IllegalArgumentException when given more
        // items than the size.
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
    }

}
