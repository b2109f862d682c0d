// Stand-in for the game server: spawns a living entity on one client.
package net.minecraft.server.v1_15_R1;

public class PacketPlayOutSpawnEntityLiving implements Packet {

    public final int id;
    private final String text;

    public PacketPlayOutSpawnEntityLiving(EntityLiving entity) {
        id = entity.getId();
        text = "spawn " + EntityTypes.getName(entity.getEntityType()) + " #" + id + " at " + entity.locX + " " + entity.locY + " " + entity.locZ;
    }

    @Override
    public String toString() { return text; }

}
