// Stand-in for the game server: the state of a block.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {

    Block getBlock();

    Material getType();

}
