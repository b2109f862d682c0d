// Stand-in for the game server: the extra data of a block (sign text, chest items...), kept as NBT.
package net.minecraft.server.v1_15_R1;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class TileEntity {

    private final Block block;
    private final BlockPosition position;
    private final ItemStack[] items;
    private NBTTagCompound data = new NBTTagCompound();

    TileEntity(Block block, BlockPosition position) {
        this.block = block;
        this.position = position;
        String name = block.getMaterial().name();
        int size = name.matches(".*CHEST|.*SHULKER_BOX") && !name.equals("ENDER_CHEST") ? 27
                : name.matches("DISPENSER|DROPPER") ? 9 : name.matches("HOPPER|BREWING_STAND") ? 5 : name.equals("FURNACE") ? 3 : 0;
        this.items = size > 0 ? new ItemStack[size] : null;
    }

    public Block getBlock() { return block; }

    public BlockPosition getPosition() { return position; }

    /**
     * The live slots of a container, null for other blocks.
     */
    public ItemStack[] getItems() { return items; }

    /**
     * The tile entity type: one for all signs, banners, skulls, beds and shulker boxes.
     */
    public String getId() {
        String name = block.getMaterial().name().toLowerCase(Locale.ROOT);
        return "minecraft:" + name.replaceAll(".*_(sign|banner|bed|shulker_box)$", "$1").replaceAll(".*_(head|skull)$", "skull");
    }

    public void load(NBTTagCompound tag) {
        data = tag.clone();
        // x, y and z are dropped here and the position stays as built, while the game server's
        // load moves the tile entity to them.
        for (String key : new String[] {"id", "x", "y", "z", "Items"}) {
            data.remove(key);
        }
        if (items != null) {
            java.util.Arrays.fill(items, null);
            for (NBTBase element : tag.getList("Items", 10)) {
                NBTTagCompound item = (NBTTagCompound) element;
                Material material = Material.matchMaterial(item.getString("id"));
                int slot = item.getByte("Slot");
                if (material != null && slot >= 0 && slot < items.length) {
                    // Only id, Slot and Count are kept per item, so an item's tag (names,
                    // enchantments) is lost; the game server keeps the whole item.
                    items[slot] = new ItemStack(material, item.getByte("Count"));
                }
            }
        }
    }

    public NBTTagCompound save(NBTTagCompound tag) {
        for (String key : data.getKeys()) {
            tag.set(key, data.get(key).clone());
        }
        tag.setString("id", getId());
        tag.setInt("x", position.getX());
        tag.setInt("y", position.getY());
        tag.setInt("z", position.getZ());
        if (items != null) {
            NBTTagList list = new NBTTagList();
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot] != null) {
                    NBTTagCompound item = new NBTTagCompound();
                    item.set("Slot", NBTTagByte.a((byte) slot));
                    item.setString("id", "minecraft:" + items[slot].getType().name().toLowerCase(Locale.ROOT));
                    item.set("Count", NBTTagByte.a((byte) items[slot].getAmount()));
                    list.add(item);
                }
            }
            tag.set("Items", list);
        }
        return tag;
    }

    /**
     * Marks the tile entity changed; the stand-in keeps its data live, so there is nothing to flush.
     */
    public void update() {
    }

}
