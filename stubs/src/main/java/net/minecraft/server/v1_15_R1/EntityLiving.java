// Stand-in for the game server: a living entity.
package net.minecraft.server.v1_15_R1;

public class EntityLiving extends Entity {

    public EntityLiving(EntityTypes type, World world) {
        super(type, world);
    }

    public void setJumping(boolean jumping) { getDataWatcher().set("jumping", jumping); }

    public void setNoAI(boolean noAI) { getDataWatcher().set("no_ai", noAI); }

}
