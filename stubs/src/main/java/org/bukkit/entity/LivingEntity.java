// Stand-in for the game server: a living entity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
