// Stand-in for the game server: the server's data version and legacy conversion.
package org.bukkit.craftbukkit.v1_15_R1.util;

import org.bukkit.Material;
import org.bukkit.UnsafeValues;
import org.bukkit.block.data.BlockData;

public class CraftMagicNumbers implements UnsafeValues {

    public static final UnsafeValues INSTANCE = new CraftMagicNumbers();

    public int getDataVersion() { return 2230; }

    /**
     * A modern material keeps its default state; the legacy data value is not read.
     */
    @Override
    public BlockData fromLegacy(Material material, byte data) {
        return material.createBlockData();
    }

}
