/*
 * Writes schematic files in the legacy layout, the Sponge Version 2 layout and an unknown layout
 * using the server's NBT classes. Each is imported with /ce import at a chosen player position,
 * and blocks, tile entity data, chest contents and entities are then read back. Every file goes to
 * basanite_bore.schematic in the working folder, the file import reads, so each test writes its
 * own first. The number after import is the count of clockwise quarter turns. entities, tileEntity
 * and assertUniqueIds are also used by StructureTest.
 */
package net.dalrilio.action.schematic;

import static net.dalrilio.TestServer.block;
import static net.dalrilio.TestServer.count;
import static net.dalrilio.TestServer.run;
import static net.dalrilio.TestServer.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalrilio.Functions;
import net.dalrilio.TestServer;
import net.dalrilio.action.EditCases;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.NBTBase;
import net.minecraft.server.v1_15_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_15_R1.NBTTagByte;
import net.minecraft.server.v1_15_R1.NBTTagByteArray;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NBTTagDouble;
import net.minecraft.server.v1_15_R1.NBTTagFloat;
import net.minecraft.server.v1_15_R1.NBTTagIntArray;
import net.minecraft.server.v1_15_R1.NBTTagList;
import net.minecraft.server.v1_15_R1.NBTTagLong;
import net.minecraft.server.v1_15_R1.NBTTagShort;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImportTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Tags go into the list in argument order.
     */
    static NBTTagList list(NBTBase... tags) {
        NBTTagList list = new NBTTagList();
        for (NBTBase tag : tags) {
            list.add(tag);
        }
        return list;
    }

    static void write(NBTTagCompound schematic) throws Exception {
        try (FileOutputStream out = new FileOutputStream("basanite_bore.schematic")) {
            // Writes the compound in the server's compressed NBT form.
            NBTCompressedStreamTools.a(schematic, out);
        }
    }

    static NBTTagCompound tileEntity(int x, int y, int z) throws Exception {
        // The tile entity is looked up and saved on the server thread; the saved compound holds
        // fields such as a sign's Text1.
        return sync(() -> TestServer.main.world.getHandle().getTileEntity(new BlockPosition(x, y, z)).save(new NBTTagCompound()));
    }

    /**
     * The entities of that type, as "x y z yaw".
     */
    static List<String> entities(String type) {
        // Each entry is the entity's position and yaw as doubles and a float. The cow placed at
        // offset 1.5 0 1.5 from 20 4 40 gives "21.5 4.0 41.5 30.0". The type is matched by the
        // Bukkit enum name, such as SNOWMAN.
        List<String> found = new ArrayList<>();
        for (Entity entity : TestServer.main.world.getHandle().getEntities()) {
            if (entity.getEntityType().getBukkitType().name().equals(type)) {
                found.add(entity.locX + " " + entity.locY + " " + entity.locZ + " " + entity.yaw);
            }
        }
        return found;
    }

    /**
     * The world's entities have different unique ids.
     */
    static void assertUniqueIds() throws Exception {
        Set<String> ids = new HashSet<>();
        // The list is copied on the server thread, and the copy is what gets iterated.
        for (Entity entity : sync(() -> new ArrayList<>(TestServer.main.world.getHandle().getEntities()))) {
            NBTTagCompound tag = entity.save(new NBTTagCompound());
            // add returns false on a repeated UUIDMost and UUIDLeast pair, which fails the
            // assertion.
            assertTrue(ids.add(tag.get("UUIDMost") + " " + tag.get("UUIDLeast")));
        }
    }

    private static String items(int x, int y, int z) throws Exception {
        return sync(() -> {
            List<String> items = new ArrayList<>();
            // Empty slots come back as null and are skipped, so only filled slots are listed.
            for (ItemStack item : Functions.getContainerInventory(TestServer.main.world.getBlockAt(x, y, z).getState(), true).getContents()) {
                if (item != null) {
                    items.add(item.toString());
                }
            }
            return items.toString();
        });
    }

    /**
     * The legacy tile entity form: a named id such as "Chest" and lowercase x, y and z.
     */
    private static NBTTagCompound legacyTile(String id, int x, int y, int z) {
        NBTTagCompound tile = new NBTTagCompound();
        tile.setString("id", id);
        tile.setInt("x", x);
        tile.setInt("y", y);
        tile.setInt("z", z);
        return tile;
    }

    private static NBTTagCompound legacyItem(int slot, int id, int count) {
        NBTTagCompound item = new NBTTagCompound();
        // Slot and Count are bytes and id is a short item number; 264 and 280 come back as DIAMOND
        // and STICK.
        item.set("Slot", NBTTagByte.a((byte) slot));
        item.set("id", NBTTagShort.a((short) id));
        item.set("Count", NBTTagByte.a((byte) count));
        return item;
    }

    /**
     * 3 wide, 2 high and 3 long: stone at 0 0 0, a wall sign facing east at 1 1 0 and a chest at 2 0 2
     * holding items given by legacy id.
     */
    private static void writeLegacySchematic() throws Exception {
        // 3 × 2 × 3 = 18 entries, one per block position.
        byte[] blocks = new byte[18];
        byte[] data = new byte[18];
        // The index is y * width * length + z * width + x.
        blocks[0] = 1;
        // Index 10 is 1 × 9 + 0 × 3 + 1, which is x 1, y 1, z 0. 68 and data 5 are the ones
        // LegacyData reads as an oak wall sign facing east.
        blocks[10] = 68;
        data[10] = 5;
        // Index 8 is 0 × 9 + 2 × 3 + 2, which is x 2, y 0, z 2.
        blocks[8] = 54;
        NBTTagCompound chest = legacyTile("Chest", 2, 0, 2);
        chest.set("Items", list(legacyItem(0, 264, 3), legacyItem(1, 280, 5)));
        NBTTagCompound sign = legacyTile("Sign", 1, 1, 0);
        sign.setString("Text1", "Legacy");
        NBTTagCompound schematic = new NBTTagCompound();
        schematic.set("Width", NBTTagShort.a((short) 3));
        schematic.set("Height", NBTTagShort.a((short) 2));
        schematic.set("Length", NBTTagShort.a((short) 3));
        schematic.set("Blocks", new NBTTagByteArray(blocks));
        schematic.set("Data", new NBTTagByteArray(data));
        schematic.set("TileEntities", list(chest, sign));
        write(schematic);
    }

    @Test
    public void legacySchematicIsPastedAndTurned() throws Exception {
        writeLegacySchematic();
        run("tp 20.5 4 20.5", null);
        run("/ce import 0", "LEGACY SCHEMATIC!");
        // With no turn, offset 0 0 0 lands on the player's block, 20 4 20.
        assertEquals("minecraft:stone", block(20, 4, 20));
        assertEquals("minecraft:oak_wall_sign[facing=east,waterlogged=false]", block(21, 5, 20));
        assertEquals("Legacy", tileEntity(21, 5, 20).getString("Text1"));
        assertEquals("[3 DIAMOND, 5 STICK]", items(22, 4, 22));

        // Turned clockwise, offset (x, z) lands at (-z, x).
        run("tp 40.5 4 20.5", null);
        // After one turn, the sign's offset (1, 0) becomes (0, 1) and lands at 40 5 21, facing
        // south instead of east. The chest's offset (2, 2) becomes (-2, 2) and lands at 38 4 22.
        run("/ce import 1", "LEGACY SCHEMATIC!");
        assertEquals("minecraft:stone", block(40, 4, 20));
        assertEquals("minecraft:oak_wall_sign[facing=south,waterlogged=false]", block(40, 5, 21));
        assertEquals("[3 DIAMOND, 5 STICK]", items(38, 4, 22));
    }

    private static byte[] varints(int... values) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int value : values) {
            // Each byte carries the low 7 bits, with the top bit set while more bytes follow. 137
            // is written as 137 & 127 | 128 = 137, then 1.
            while ((value & ~127) != 0) {
                bytes.write(value & 127 | 128);
                // The unsigned shift ends the loop for a negative value, which takes five bytes.
                value >>>= 7;
            }
            bytes.write(value);
        }
        return bytes.toByteArray();
    }

    /**
     * 3 wide, 1 high and 2 long: stone, a fence to the north and east, and a sign; a palette of 140 entries,
     * so the ids of the blocks take two varint bytes. A cow with its unique id and a snow golem, whose id is
     * not its type's name.
     */
    @Test
    public void spongeSchematicIsPastedAndTurned() throws Exception {
        // Air is 0 and the stair states take ids from 1. Stone, fence and sign get 137 to 139, all
        // above 127, so each is two varint bytes.
        NBTTagCompound palette = new NBTTagCompound();
        palette.setInt("minecraft:air", 0);
        int id = 1;
        for (String facing : new String[] {"north", "south", "west", "east"}) {
            for (String half : new String[] {"top", "bottom"}) {
                for (String shape : new String[] {"straight", "inner_left", "inner_right", "outer_left", "outer_right"}) {
                    for (String block : new String[] {"oak_stairs", "stone_stairs"}) {
                        if (id < 137) {
                            palette.setInt("minecraft:" + block + "[facing=" + facing + ",half=" + half + ",shape=" + shape + "]", id++);
                        }
                    }
                }
            }
        }
        palette.setInt("minecraft:stone", 137);
        palette.setInt("minecraft:oak_fence[east=true,north=true,south=false,waterlogged=false,west=false]", 138);
        palette.setInt("minecraft:oak_wall_sign[facing=north]", 139);
        NBTTagCompound sign = new NBTTagCompound();
        sign.setString("Id", "minecraft:sign");
        // The Sponge layout gives the position as an int array, here x 0, y 0, z 1.
        sign.set("Pos", new NBTTagIntArray(new int[] {0, 0, 1}));
        sign.setString("Text1", "Sponge");
        NBTTagCompound cow = new NBTTagCompound();
        cow.setString("Id", "minecraft:cow");
        cow.set("Pos", list(NBTTagDouble.a(1.5), NBTTagDouble.a(0), NBTTagDouble.a(1.5)));
        cow.set("Rotation", list(NBTTagFloat.a(30), NBTTagFloat.a(0)));
        // A fixed unique id; importing the cow twice must still give the two copies different ids.
        cow.set("UUIDMost", NBTTagLong.a(1));
        cow.set("UUIDLeast", NBTTagLong.a(2));
        NBTTagCompound golem = new NBTTagCompound();
        // The id snow_golem belongs to the Bukkit type SNOWMAN.
        golem.setString("Id", "minecraft:snow_golem");
        golem.set("Pos", list(NBTTagDouble.a(0.5), NBTTagDouble.a(0), NBTTagDouble.a(0.5)));
        golem.set("Rotation", list(NBTTagFloat.a(0), NBTTagFloat.a(0)));
        NBTTagCompound schematic = new NBTTagCompound();
        schematic.setInt("Version", 2);
        schematic.set("Width", NBTTagShort.a((short) 3));
        schematic.set("Height", NBTTagShort.a((short) 1));
        schematic.set("Length", NBTTagShort.a((short) 2));
        schematic.set("Palette", palette);
        // The order is x first, then z, then y: stone at 0 0 0, fence at 1 0 0, air at 2 0 0, and
        // the sign at 0 0 1, with the rest air.
        schematic.set("BlockData", new NBTTagByteArray(varints(137, 138, 0, 139, 0, 0)));
        schematic.set("BlockEntities", list(sign));
        schematic.set("Entities", list(cow, golem));
        write(schematic);

        run("tp 20.5 4 40.5", null);
        run("/ce import 0", "LOADED SPONGE SCHEMATIC");
        assertEquals("minecraft:stone", block(20, 4, 40));
        assertEquals("minecraft:oak_fence[east=true,north=true,south=false,waterlogged=false,west=false]", block(21, 4, 40));
        assertEquals("minecraft:oak_wall_sign[facing=north,waterlogged=false]", block(20, 4, 41));
        assertEquals("Sponge", tileEntity(20, 4, 41).getString("Text1"));
        // Entity positions are offsets added to the player's block, 20 4 40.
        assertTrue(entities("COW").contains("21.5 4.0 41.5 30.0"));
        assertTrue(entities("SNOWMAN").contains("20.5 4.0 40.5 0.0"));

        run("tp 40.5 4 40.5", null);
        run("/ce import 1", "LOADED SPONGE SCHEMATIC");
        assertEquals("minecraft:stone", block(40, 4, 40));
        // One clockwise turn moves the north side to east and the east side to south.
        assertEquals("minecraft:oak_fence[east=true,north=false,south=true,waterlogged=false,west=false]", block(40, 4, 41));
        // The sign's offset (0, 1) becomes (-1, 0), and its facing turns from north to east.
        assertEquals("minecraft:oak_wall_sign[facing=east,waterlogged=false]", block(39, 4, 40));
        assertEquals("Sponge", tileEntity(39, 4, 40).getString("Text1"));
        // The cow stays in the block that its own block turns to.
        assertTrue(entities("COW").contains("39.5 4.0 41.5 120.0"));
        // Both cows were written with the same id, so this passes only if import gives copies new
        // ids.
        assertUniqueIds();
    }

    /**
     * With a radius and a material, a ball centred radius + 3 above the player, as the sphere puts it.
     */
    @Test
    public void importWithRadiusPutsABallAndCountsItsBlocks() throws Exception {
        // A radius 2 ball centred 5 above y 4, at 60 9 60, fills x 58–62, y 7–11 and z 58–62.
        int expected = EditCases.ball(2, 2);
        writeLegacySchematic();
        run("tp 60.5 4 60.5", null);
        run("/ce import 0 2 glass", "^\\[to Steve\\] Modified " + expected + " blocks");
        assertEquals(expected, count(Material.GLASS, 58, 7, 58, 62, 11, 62));
        assertEquals(expected, count(Material.GLASS, 50, 0, 50, 70, 20, 70));

        // Across the corner of four chunks, chunk 0 0 among them.
        run("tp 0.5 4 0.5", null);
        // x and z -2 to 2 span chunks -1 and 0 on both axes.
        run("/ce import 0 2 glass", "^\\[to Steve\\] Modified " + expected + " blocks");
        assertEquals(expected, count(Material.GLASS, -2, 7, -2, 2, 11, 2));

        // Centred at y 255: its upper half is above the world.
        run("tp 30.5 250 60.5", null);
        // 250 + 5 = 255, so only the centre row and the two below remain, hence ball(2, 0).
        run("/ce import 0 2 glass", "^\\[to Steve\\] Modified " + EditCases.ball(2, 0) + " blocks");
        assertEquals(EditCases.ball(2, 0), count(Material.GLASS, 28, 240, 58, 32, 255, 62));
    }

    @Test
    public void fileOfNoKnownKindChangesNothing() throws Exception {
        // The file has none of the tags either known layout uses.
        NBTTagCompound other = new NBTTagCompound();
        other.setString("hello", "world");
        write(other);
        run("tp 80.5 4 80.5", null);
        run("/ce import 0", "NOT A VALID SCHEMATIC FILE");
        // 9 × 9 × 6 = 486; every block from 76 4 76 to 84 9 84 is still air.
        assertEquals(9 * 9 * 6, count(Material.AIR, 76, 4, 76, 84, 9, 84));
    }

}
