// Stand-in for the game server: a block that keeps a tile entity (chests, signs, banners, skulls, beds...).
package net.minecraft.server.v1_15_R1;

import java.util.List;

import org.bukkit.Material;

/**
 * Concrete here; abstract in the game.
 */
public class BlockTileEntity extends Block implements ITileEntity {

    BlockTileEntity(Material material, List<IBlockState<String>> states) {
        super(material, states);
    }

}
