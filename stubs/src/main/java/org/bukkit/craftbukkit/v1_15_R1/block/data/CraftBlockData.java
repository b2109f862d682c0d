// Stand-in for the game server: Bukkit block data over one NMS state; Directional, Rotatable and MultipleFacing
// are its kinds.
package org.bukkit.craftbukkit.v1_15_R1.block.data;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.v1_15_R1.Block;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.IBlockState;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Rotatable;

public class CraftBlockData implements BlockData {

    private IBlockData state;

    CraftBlockData(IBlockData state) { this.state = state; }

    public static CraftBlockData fromData(IBlockData state) {
        String names = state.getStateMap().keySet().toString();
        // Picks a single kind by searching the joined property names, so a state with facing
        // becomes only Directional even if it also has north; the server instead gives each block
        // type its own data class, which can implement several such interfaces at once.
        return names.contains("facing") ? new CraftDirectional(state) : names.contains("rotation") ? new CraftRotatable(state)
                : names.contains("north") ? new CraftMultipleFacing(state) : new CraftBlockData(state);
    }

    /**
     * The material's state with the "[key=value,...]" properties of data set.
     */
    public static CraftBlockData newData(Material material, String data) {
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Not a block: " + material);
        }
        IBlockData state = Block.of(material).getBlockData();
        if (data != null && !data.isEmpty()) {
            if (!data.startsWith("[") || !data.endsWith("]")) {
                throw new IllegalArgumentException("Could not parse data: " + data);
            }
            for (String property : data.substring(1, data.length() - 1).split(",")) {
                String[] pair = property.split("=", 2);
                if (pair.length != 2) {
                    throw new IllegalArgumentException("Could not parse data: " + data);
                }
                state = state.set(pair[0].trim().toLowerCase(Locale.ROOT), pair[1].trim().toLowerCase(Locale.ROOT));
            }
        }
        return fromData(state);
    }

    public IBlockData getState() { return state; }

    @Override
    public Material getMaterial() { return state.getBlock().getMaterial(); }

    @Override
    public String getAsString() { return state.toString().replaceFirst("^Block\\{(.*?)}", "$1"); }

    String get(String name) {
        for (IBlockState<?> key : state.getStateMap().keySet()) {
            if (key.getName().equals(name)) {
                return state.get(key).toString();
            }
        }
        return null;
    }

    void set(String name, String value) { state = state.set(name, value); }

    @Override
    public boolean equals(Object other) { return other instanceof CraftBlockData && ((CraftBlockData) other).state == state; }

    @Override
    public int hashCode() { return state.hashCode(); }

    @Override
    public String toString() { return "CraftBlockData{" + getAsString() + "}"; }

    static class CraftDirectional extends CraftBlockData implements Directional {

        CraftDirectional(IBlockData state) { super(state); }

        @Override
        public BlockFace getFacing() { return BlockFace.valueOf(get("facing").toUpperCase(Locale.ROOT)); }

        @Override
        public void setFacing(BlockFace facing) { set("facing", facing.name().toLowerCase(Locale.ROOT)); }

    }

    static class CraftRotatable extends CraftBlockData implements Rotatable {

        private static final List<BlockFace> STEPS = Arrays.asList(BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST,
                BlockFace.SOUTH_WEST, BlockFace.WEST_SOUTH_WEST, BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST,
                BlockFace.NORTH_NORTH_WEST, BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST,
                BlockFace.EAST_NORTH_EAST, BlockFace.EAST, BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST);

        CraftRotatable(IBlockData state) { super(state); }

        @Override
        public BlockFace getRotation() { return STEPS.get(Integer.parseInt(get("rotation"))); }

        @Override
        public void setRotation(BlockFace rotation) {
            if (!STEPS.contains(rotation)) {
                throw new IllegalArgumentException("Not a rotation: " + rotation);
            }
            set("rotation", String.valueOf(STEPS.indexOf(rotation)));
        }

    }

    static class CraftMultipleFacing extends CraftBlockData implements MultipleFacing {

        CraftMultipleFacing(IBlockData state) { super(state); }

        @Override
        public Set<BlockFace> getFaces() {
            Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
            for (BlockFace face : BlockFace.values()) {
                if ("true".equals(get(face.name().toLowerCase(Locale.ROOT)))) {
                    faces.add(face);
                }
            }
            return faces;
        }

        @Override
        public void setFace(BlockFace face, boolean has) { set(face.name().toLowerCase(Locale.ROOT), String.valueOf(has)); }

    }

}
