// Stand-in for the game server: a player as plug-ins see it.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender {

    boolean isOp();

    void setOp(boolean op);

    void teleport(Location location);

    /**
     * Walks from the eyes along the look direction to the first block not in transparent (null: air) within
     * maxDistance, else the block at maxDistance.
     */
    Block getTargetBlock(Set<Material> transparent, int maxDistance);

    /**
     * Shows the block as data to this player only.
     */
    void sendBlockChange(Location location, BlockData data);

}
