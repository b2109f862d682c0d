// Stand-in for the game server: an entity with an id, unique id, type, position, rotation and NBT.
package net.minecraft.server.v1_15_R1;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftLivingEntity;

public class Entity {

    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private UUID uniqueID = UUID.randomUUID();
    private final EntityTypes type;
    public final World world;
    public double locX, locY, locZ;
    public float yaw, pitch;
    private NBTTagCompound data = new NBTTagCompound();
    private final DataWatcher dataWatcher = new DataWatcher();
    private CraftEntity bukkitEntity;

    public Entity(EntityTypes type, World world) {
        this.type = type;
        this.world = world;
    }

    public int getId() { return id; }

    public EntityTypes getEntityType() { return type; }

    public DataWatcher getDataWatcher() { return dataWatcher; }

    public synchronized CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) {
            bukkitEntity = type.getBukkitType().isAlive() ? new CraftLivingEntity(this) : new CraftEntity(this);
        }
        return bukkitEntity;
    }

    public void setPositionRotation(double x, double y, double z, float yaw, float pitch) {
        locX = x;
        locY = y;
        locZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void setHeadRotation(float rotation) { dataWatcher.set("head_rotation", rotation); }

    public void setInvisible(boolean invisible) { dataWatcher.set("invisible", invisible); }

    public void setInvulnerable(boolean invulnerable) { dataWatcher.set("invulnerable", invulnerable); }

    public void setSilent(boolean silent) { dataWatcher.set("silent", silent); }

    public void setNoGravity(boolean noGravity) { dataWatcher.set("no_gravity", noGravity); }

    public void setFlag(int flag, boolean value) { dataWatcher.set("flag_" + flag, value); }

    /**
     * Writes the entity's data with its unique id (UUIDMost, UUIDLeast), Pos and Rotation.
     */
    public NBTTagCompound save(NBTTagCompound tag) {
        // This stub copies back the keys kept by the last load instead of writing the entity's
        // fields, so only UUIDMost, UUIDLeast, Pos and Rotation reflect live state; the game
        // server writes Motion, Air, OnGround and the rest from its fields.
        for (String key : data.getKeys()) {
            tag.set(key, data.get(key).clone());
        }
        tag.set("UUIDMost", NBTTagLong.a(uniqueID.getMostSignificantBits()));
        tag.set("UUIDLeast", NBTTagLong.a(uniqueID.getLeastSignificantBits()));
        NBTTagList pos = new NBTTagList();
        pos.add(NBTTagDouble.a(locX));
        pos.add(NBTTagDouble.a(locY));
        pos.add(NBTTagDouble.a(locZ));
        tag.set("Pos", pos);
        NBTTagList rotation = new NBTTagList();
        rotation.add(NBTTagFloat.a(yaw));
        rotation.add(NBTTagFloat.a(pitch));
        tag.set("Rotation", rotation);
        return tag;
    }

    /**
     * Loads the entity's data; a unique id, Pos and Rotation, when given, replace its own.
     */
    public void f(NBTTagCompound tag) {
        data = tag.clone();
        if (tag.hasKey("UUIDMost") && tag.hasKey("UUIDLeast")) {
            uniqueID = new UUID(((NBTNumber) tag.get("UUIDMost")).asLong(), ((NBTNumber) tag.get("UUIDLeast")).asLong());
        }
        NBTTagList pos = tag.getList("Pos", 6);
        // A Pos list that is not exactly three doubles keeps the old position here, while the game
        // server reads missing entries as 0.
        if (pos.size() == 3) {
            locX = ((NBTTagDouble) pos.get(0)).asDouble();
            locY = ((NBTTagDouble) pos.get(1)).asDouble();
            locZ = ((NBTTagDouble) pos.get(2)).asDouble();
        }
        NBTTagList rotation = tag.getList("Rotation", 5);
        if (rotation.size() == 2) {
            yaw = ((NBTTagFloat) rotation.get(0)).asFloat();
            pitch = ((NBTTagFloat) rotation.get(1)).asFloat();
        }
        for (String key : new String[] {"id", "UUIDMost", "UUIDLeast", "Pos", "Rotation"}) {
            data.remove(key);
        }
    }

}
