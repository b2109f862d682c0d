// Stand-in for the game server: a captured box of the world, kept in the layout of structure files
// (size, palette of Name/Properties, blocks of pos/state/nbt, entities of pos/blockPos/nbt).
package net.minecraft.server.v1_15_R1;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public class DefinedStructure {

    private static final String[] TURN = {"north", "east", "south", "west"};

    private NBTTagList size = ints(0, 0, 0);
    private NBTTagList palette = new NBTTagList();
    private NBTTagList blocks = new NBTTagList();
    private NBTTagList entities = new NBTTagList();
    private String author;

    private static NBTTagList ints(int... values) {
        NBTTagList list = new NBTTagList();
        for (int value : values) {
            list.add(NBTTagInt.a(value));
        }
        return list;
    }

    private static NBTTagList doubles(double... values) {
        NBTTagList list = new NBTTagList();
        for (double value : values) {
            list.add(NBTTagDouble.a(value));
        }
        return list;
    }

    /**
     * Captures the box of the given size from origin, leaving out the ignored block; withEntities adds the
     * living entities in it (players aside).
     */
    public void a(World world, BlockPosition origin, BlockPosition boxSize, boolean withEntities, Block ignore) {
        size = ints(boxSize.getX(), boxSize.getY(), boxSize.getZ());
        palette = new NBTTagList();
        blocks = new NBTTagList();
        entities = new NBTTagList();
        Map<IBlockData, Integer> ids = new HashMap<>();
        for (int x = 0; x < boxSize.getX(); x++) {
            for (int y = 0; y < boxSize.getY(); y++) {
                for (int z = 0; z < boxSize.getZ(); z++) {
                    BlockPosition position = new BlockPosition(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    IBlockData state = world.getType(position);
                    if (state.getBlock() == ignore) {
                        continue;
                    }
                    Integer id = ids.get(state);
                    if (id == null) {
                        id = palette.size();
                        ids.put(state, id);
                        NBTTagCompound entry = new NBTTagCompound();
                        entry.setString("Name", "minecraft:" + state.getBlock().getMaterial().name().toLowerCase(Locale.ROOT));
                        if (!state.getStateMap().isEmpty()) {
                            NBTTagCompound properties = new NBTTagCompound();
                            state.getStateMap().forEach((key, value) -> properties.setString(key.getName(), value.toString()));
                            entry.set("Properties", properties);
                        }
                        palette.add(entry);
                    }
                    NBTTagCompound block = new NBTTagCompound();
                    block.set("pos", ints(x, y, z));
                    block.setInt("state", id);
                    TileEntity tileEntity = state.getBlock().isTileEntity() ? world.getTileEntity(position) : null;
                    if (tileEntity != null) {
                        NBTTagCompound nbt = tileEntity.save(new NBTTagCompound());
                        nbt.remove("x");
                        nbt.remove("y");
                        nbt.remove("z");
                        block.set("nbt", nbt);
                    }
                    blocks.add(block);
                }
            }
        }
        if (withEntities) {
            BlockPosition end = new BlockPosition(origin.getX() + boxSize.getX(), origin.getY() + boxSize.getY(), origin.getZ() + boxSize.getZ());
            for (Entity entity : world.getEntities(null, new AxisAlignedBB(origin, end))) {
                EntityType type = entity.getEntityType().getBukkitType();
                // Only living, non-player entities are kept here; the game saves every non-player
                // entity in the box, item frames, paintings and minecarts included.
                if (!type.isAlive() || type == EntityType.PLAYER) {
                    continue;
                }
                NBTTagCompound nbt = entity.save(new NBTTagCompound());
                nbt.setString("id", EntityTypes.getName(entity.getEntityType()));
                NBTTagCompound entry = new NBTTagCompound();
                double x = entity.locX - origin.getX(), y = entity.locY - origin.getY(), z = entity.locZ - origin.getZ();
                entry.set("pos", doubles(x, y, z));
                entry.set("blockPos", ints((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
                entry.set("nbt", nbt);
                entities.add(entry);
            }
        }
    }

    public void a(String author) {
        this.author = author;
    }

    public NBTTagCompound a(NBTTagCompound tag) {
        tag.set("size", size.clone());
        tag.set("palette", palette.clone());
        tag.set("blocks", blocks.clone());
        tag.set("entities", entities.clone());
        tag.setInt("DataVersion", 2230);
        if (author != null) {
            tag.setString("author", author);
        }
        return tag;
    }

    /**
     * Loads a structure; missing keys leave it empty.
     */
    public void b(NBTTagCompound tag) {
        NBTTagList loadedSize = tag.getList("size", 3);
        size = loadedSize.size() == 3 ? loadedSize.clone() : ints(0, 0, 0);
        palette = tag.getList("palette", 10).clone();
        blocks = tag.getList("blocks", 10).clone();
        entities = tag.getList("entities", 10).clone();
        author = tag.hasKey("author") ? tag.getString("author") : null;
    }

    /**
     * Turns an offset (x, z) clockwise a quarter at a time: (x, z) becomes (-z, x).
     */
    private static double[] turn(double x, double z, int turns) {
        for (int i = 0; i < turns; i++) {
            double oldX = x;
            x = -z;
            z = oldX;
        }
        return new double[] {x, z};
    }

    /**
     * Places the structure with its corner at position, turned as info says (facings and rotations too).
     */
    public boolean a(World world, BlockPosition position, DefinedStructureInfo info) {
        // Only rotation and ignoreEntities are read from info here; the game also applies its
        // mirror, pivot, bounding box, integrity and processors.
        int turns = info.rotation.ordinal();
        for (NBTBase element : blocks) {
            NBTTagCompound block = (NBTTagCompound) element;
            NBTTagCompound entry = palette.getCompound(block.getInt("state"));
            IBlockData state = Block.of(Material.matchMaterial(entry.getString("Name"))).getBlockData();
            NBTTagCompound properties = entry.getCompound("Properties");
            // Only horizontal facings and the sixteen-step rotation turn here. The game turns each
            // block by its own rule, so values such as axis or the side flags of fences, panes and
            // vines turn there but stay as saved here.
            for (String key : properties.getKeys()) {
                String value = properties.getString(key);
                int facing = java.util.Arrays.asList(TURN).indexOf(value);
                if (key.equals("facing") && facing >= 0) {
                    value = TURN[(facing + turns) % 4];
                } else if (key.equals("rotation")) {
                    value = String.valueOf((Integer.parseInt(value) + 4 * turns) % 16);
                }
                state = state.set(key, value);
            }
            NBTTagList pos = block.getList("pos", 3);
            double[] offset = turn(((NBTTagInt) pos.get(0)).asInt(), ((NBTTagInt) pos.get(2)).asInt(), turns);
            BlockPosition target = new BlockPosition(position.getX() + (int) offset[0],
                    position.getY() + ((NBTTagInt) pos.get(1)).asInt(), position.getZ() + (int) offset[1]);
            world.setTypeAndData(target, state, 2);
            TileEntity tileEntity = block.hasKey("nbt") ? world.getTileEntity(target) : null;
            if (tileEntity != null) {
                tileEntity.load(block.getCompound("nbt"));
            }
        }
        for (NBTBase element : info.ignoreEntities ? new NBTTagList() : entities) {
            NBTTagCompound entry = (NBTTagCompound) element;
            NBTTagCompound nbt = entry.getCompound("nbt").clone();
            NBTTagList pos = entry.getList("pos", 6);
            double[] offset = turn(((NBTTagDouble) pos.get(0)).asDouble(), ((NBTTagDouble) pos.get(2)).asDouble(), turns);
            Entity entity = EntityTypes.of(EntityType.valueOf(nbt.getString("id").replace("minecraft:", "").toUpperCase(Locale.ROOT))).create(world);
            entity.f(nbt);
            entity.setPositionRotation(position.getX() + offset[0], position.getY() + ((NBTTagDouble) pos.get(1)).asDouble(),
                    position.getZ() + offset[1], entity.yaw + 90 * turns, entity.pitch);
            world.addEntity(entity);
        }
        return true;
    }

}
