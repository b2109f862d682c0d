// Stand-in for the game server: a block of a world as plug-ins see it.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Material getType();

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    Location getLocation();

    BlockState getState();

}
