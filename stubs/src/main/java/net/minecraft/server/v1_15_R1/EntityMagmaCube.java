// Stand-in for the game server: the magma cube that the selector shows as an outline.
package net.minecraft.server.v1_15_R1;

public class EntityMagmaCube extends EntityLiving {

    public EntityMagmaCube(EntityTypes type, World world) {
        super(type, world);
    }

    /**
     * resetHealth is ignored here, while the game server refills health when it is true.
     */
    public void setSize(int size, boolean resetHealth) { getDataWatcher().set("size", size); }

}
