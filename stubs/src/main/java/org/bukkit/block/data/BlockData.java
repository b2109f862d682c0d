// Stand-in for the game server: a block state as plug-ins see it.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {

    Material getMaterial();

    /**
     * "minecraft:oak_stairs[facing=north,half=bottom,...]"
     */
    String getAsString();

}
