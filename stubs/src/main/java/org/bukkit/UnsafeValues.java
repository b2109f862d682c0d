// Stand-in for the game server: the server's unsupported helpers.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface UnsafeValues {

    BlockData fromLegacy(Material material, byte data);

}
