// Stand-in for the game server: the entity types that the selector and the schematics name.
package org.bukkit.entity;

import java.util.Locale;

public enum EntityType {
    PLAYER, MAGMA_CUBE, ZOMBIE, SKELETON, CREEPER, COW, PIG, SHEEP, CHICKEN, VILLAGER, ARMOR_STAND,
    MUSHROOM_COW("mooshroom", true), SNOWMAN("snow_golem", true),
    DROPPED_ITEM("item", false), PAINTING(null, false), ITEM_FRAME(null, false);

    private final String name;
    private final boolean alive;

    EntityType() { this(null, true); }

    /**
     * name is the id without its namespace, the constant's name in lower case when null.
     */
    EntityType(String name, boolean alive) {
        this.name = name == null ? name().toLowerCase(Locale.ROOT) : name;
        this.alive = alive;
    }

    public boolean isAlive() { return alive; }

    public String getName() { return name; }

    /**
     * The type of an id without its namespace, e.g. "mooshroom"; null for an unknown id.
     */
    public static EntityType fromName(String name) {
        for (EntityType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
