// Stand-in for the game server: the player's entity and its connection.
package net.minecraft.server.v1_15_R1;

import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.EntityType;

public class EntityPlayer extends EntityLiving {

    public final PlayerConnection playerConnection;
    private final CraftPlayer bukkitEntity;

    public EntityPlayer(World world, String name) {
        super(EntityTypes.of(EntityType.PLAYER), world);
        // The connection exists from construction here; the game server attaches it after login.
        this.playerConnection = new PlayerConnection(name);
        this.bukkitEntity = new CraftPlayer(this, name);
    }

    @Override
    public CraftEntity getBukkitEntity() { return bukkitEntity; }

}
