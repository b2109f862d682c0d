// Stand-in for the game server: the entity types that the selector and the schematics name.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, MAGMA_CUBE, ZOMBIE, SKELETON, CREEPER, COW, PIG, SHEEP, CHICKEN, VILLAGER, ARMOR_STAND,
    DROPPED_ITEM(false), PAINTING(false), ITEM_FRAME(false);

    private final boolean alive;

    EntityType() { this(true); }

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }
}
