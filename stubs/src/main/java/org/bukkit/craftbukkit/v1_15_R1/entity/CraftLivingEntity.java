// Stand-in for the game server: the Bukkit view of a living entity.
package org.bukkit.craftbukkit.v1_15_R1.entity;

import net.minecraft.server.v1_15_R1.Entity;

import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {

    public CraftLivingEntity(Entity entity) { super(entity); }

}
