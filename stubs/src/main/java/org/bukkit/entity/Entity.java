// Stand-in for the game server: an entity as plug-ins see it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    int getEntityId();

    EntityType getType();

    Location getLocation();

    World getWorld();

}
