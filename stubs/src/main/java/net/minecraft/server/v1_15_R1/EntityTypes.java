// Stand-in for the game server: the entity types, one per Bukkit EntityType.
package net.minecraft.server.v1_15_R1;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.EntityType;

public class EntityTypes {

    private static final Map<EntityType, EntityTypes> TYPES = new EnumMap<>(EntityType.class);

    public static final EntityTypes MAGMA_CUBE = of(EntityType.MAGMA_CUBE);

    private final EntityType bukkitType;

    private EntityTypes(EntityType bukkitType) { this.bukkitType = bukkitType; }

    public static synchronized EntityTypes of(EntityType type) {
        return TYPES.computeIfAbsent(type, EntityTypes::new);
    }

    public EntityType getBukkitType() { return bukkitType; }

    public static String getName(EntityTypes type) {
        return "minecraft:" + type.bukkitType.getName();
    }

    public Entity create(World world) {
        // This gives only a plain Entity or EntityLiving, so MAGMA_CUBE yields no EntityMagmaCube,
        // unlike the game server.
        return bukkitType.isAlive() ? new EntityLiving(this, world) : new Entity(this, world);
    }

}
