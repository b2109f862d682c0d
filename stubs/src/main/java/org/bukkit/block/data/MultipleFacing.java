// Stand-in for the game server: block data with several faces (fences, panes, vines).
package org.bukkit.block.data;

import java.util.Set;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {

    /**
     * A copy of the faces that are set.
     */
    Set<BlockFace> getFaces();

    void setFace(BlockFace face, boolean has);

}
