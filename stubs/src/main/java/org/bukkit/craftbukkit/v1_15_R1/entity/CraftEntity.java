// Stand-in for the game server: the Bukkit view of an entity.
package org.bukkit.craftbukkit.v1_15_R1.entity;

import net.minecraft.server.v1_15_R1.Entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

public class CraftEntity implements org.bukkit.entity.Entity {

    private final Entity entity;

    public CraftEntity(Entity entity) { this.entity = entity; }

    public Entity getHandle() { return entity; }

    @Override
    public int getEntityId() { return entity.getId(); }

    @Override
    public EntityType getType() { return entity.getEntityType().getBukkitType(); }

    @Override
    public Location getLocation() {
        return new Location(getWorld(), entity.locX, entity.locY, entity.locZ, entity.yaw, entity.pitch);
    }

    @Override
    public World getWorld() { return entity.world.getWorld(); }

}
