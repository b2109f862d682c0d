/*
 * Exports a selected box to a structure .nbt file and imports it back at each of four turns. It
 * checks the blocks and their facing, the sign text, each entity's block and yaw, and that the ids
 * are unique. It also checks that export refuses to run without a selection, and that import 5
 * writes custom1.nbt and custom2.nbt for the area around the player. start enables the selector
 * once for the class, because corner relies on it.
 */
package net.dalrilio.action.schematic;

import static net.dalrilio.TestServer.block;
import static net.dalrilio.TestServer.corner;
import static net.dalrilio.TestServer.run;
import static net.dalrilio.TestServer.sync;
import static net.dalrilio.action.schematic.ImportTest.assertUniqueIds;
import static net.dalrilio.action.schematic.ImportTest.entities;
import static net.dalrilio.action.schematic.ImportTest.tileEntity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.dalrilio.TestServer;
import net.dalrilio.model.Handler;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_15_R1.NBTTagCompound;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.junit.BeforeClass;
import org.junit.Test;

public class StructureTest {

    /**
     * Listed clockwise, so index (i + turns) % 4 is facing i after that many turns.
     */
    private static final String[] FACINGS = {"north", "east", "south", "west"};

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        run("/ce select on", "Selector now enabled\\.$");
    }

    private static NBTTagCompound read(String file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads a file in the server's compressed NBT form.
            return NBTCompressedStreamTools.a(in);
        }
    }

    /**
     * Offset (x, z) turned clockwise a quarter at a time, as the import turns: (x, z) becomes (-z, x).
     */
    private static double[] turn(double x, double z, int turns) {
        // For example, (2, 1) becomes (-1, 2) after one turn and (-2, -1) after two.
        for (int i = 0; i < turns; i++) {
            double oldX = x;
            x = -z;
            z = oldX;
        }
        return new double[] {x, z};
    }

    /**
     * Exports a box (stairs, a sign with text, a zombie, a mooshroom) and imports it turned 0, 90, 180 and 270
     * degrees. Each entity stays in the block that its own block turns to, with a new unique id.
     */
    @Test
    public void exportedStructureIsPastedBlockForBlockAndTurned() throws Exception {
        // The sign sits at offset (2, 1) in the box that starts at 60 4 60.
        run("setblock 62 5 61 oak_wall_sign[facing=east]", null);
        sync(() -> {
            NBTTagCompound text = new NBTTagCompound();
            text.setString("Text1", "House");
            // load puts the text on the sign's tile entity on the server thread.
            TestServer.main.world.getHandle().getTileEntity(new BlockPosition(62, 5, 61)).load(text);
            // The mooshroom is at offset (0, 2) with yaw 0; the zombie is at (1, 1) with yaw 10.
            TestServer.main.world.spawnEntity(new Location(TestServer.main.world, 60.5, 4, 62.5), EntityType.MUSHROOM_COW);
            return TestServer.main.world.spawnEntity(new Location(TestServer.main.world, 61.5, 4, 61.5, 10, 0), EntityType.ZOMBIE);
        });
        // The corners give a 3 × 2 × 3 box; the stairs marker at one corner gives a facing to
        // follow through the turns.
        corner("left", 60, 4, 60, "oak_stairs[facing=north]");
        corner("right", 62, 5, 62, "glass");
        run("/ce export house", "Exported the selection to house\\.nbt\\.$");
        // Copied to the file name that import reads.
        Files.copy(new File("house.nbt").toPath(), new File("basanite_bore.schematic").toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The zombie's yaw after each turn is 10 + 90 × turns, given between -180 and 180, so 280
        // appears as -80. The mooshroom's yaw is always 10 less.
        float[] yaws = {10, 100, 190, -80};
        for (int turns = 0; turns < 4; turns++) {
            // Each copy is placed 20 blocks further along x, so the copies do not overlap.
            int originX = 100 + 20 * turns;
            run("tp " + originX + ".5 4 60.5", null);
            run("/ce import " + turns, "IMPORTED STRUCTURE");
            for (int x = 0; x <= 2; x++) {
                for (int y = 0; y <= 1; y++) {
                    for (int z = 0; z <= 2; z++) {
                        String expected = block(60 + x, 4 + y, 60 + z);
                        for (int facing = 0; facing < 4; facing++) {
                            // Each replaced value is first marked "facing:" so a later pass cannot
                            // turn it again. Without this, after one turn north would become east
                            // and then south.
                            expected = expected.replace("facing=" + FACINGS[facing], "facing:" + FACINGS[(facing + turns) % 4]);
                        }
                        double[] offset = turn(x, z, turns);
                        // The offsets are whole numbers, so the int casts are exact.
                        assertEquals(expected.replace("facing:", "facing="), block(originX + (int) offset[0], 4 + y, 60 + (int) offset[1]));
                    }
                }
            }
            double[] sign = turn(2, 1, turns);
            assertEquals("House", tileEntity(originX + (int) sign[0], 5, 60 + (int) sign[1]).getString("Text1"));
            double[] zombie = turn(1, 1, turns);
            // The turned block offset plus 0.5 is the block centre. After one turn the zombie's
            // (1, 1) becomes (-1, 1), at 119.5 4.0 61.5 with yaw 100.
            assertTrue(entities("ZOMBIE").contains((originX + zombie[0] + 0.5) + " 4.0 " + (60 + zombie[1] + 0.5) + " " + yaws[turns]));
            double[] mooshroom = turn(0, 2, turns);
            assertTrue(entities("MUSHROOM_COW").contains((originX + mooshroom[0] + 0.5) + " 4.0 " + (60 + mooshroom[1] + 0.5) + " " + (yaws[turns] - 10)));
            // Entities from all earlier imports are still in the world, so every copy must differ
            // from all the others.
            assertUniqueIds();
        }
    }

    @Test
    public void exportNeedsASelection() {
        // Removed to test the refusal, then put back in finally for the other tests.
        Object[] region = Handler.selectedRegion.remove("Steve");
        try {
            run("/ce export nothing", "^\\[to Steve\\] No selection found\\.$");
            // The refusal writes no file.
            assertFalse(new File("nothing.nbt").exists());
        } finally {
            if (region != null) {
                Handler.selectedRegion.put("Steve", region);
            }
        }
    }

    @Test
    public void import5SavesTheAreaAroundThePlayer() throws Exception {
        run("tp -60.5 4 -60.5", null);
        sync(() -> TestServer.main.world.spawnEntity(new Location(TestServer.main.world, -58.5, 4, -58.5), EntityType.COW));
        // In the last block row on the x side.
        sync(() -> TestServer.main.world.spawnEntity(new Location(TestServer.main.world, -40.5, 4, -58.5), EntityType.COW));
        // The player's block is -61 4 -61, and the saved area reaches 20 blocks each way.
        run("/ce import 5", "blocks list size: ");

        // custom1.nbt: the 41 blocks on each side from -81 -16 -81 to -41 24 -41, below the world too.
        NBTTagCompound custom1 = read("custom1.nbt");
        assertEquals("[41,41,41]", custom1.getList("size", 3).toString());
        assertEquals(41 * 41 * 41, custom1.getList("blocks", 10).size());
        NBTTagCompound cow = custom1.getList("entities", 10).getCompound(0);
        // Positions are relative to the area's corner: -58.5 + 81 = 22.5 and 4 + 16 = 20.
        assertEquals("[22.5d,20.0d,22.5d]", cow.getList("pos", 6).toString());
        assertEquals("minecraft:cow", cow.getCompound("nbt").getString("id"));
        // The cow at x -40.5 is counted too, at offset 40.5, in the last row.
        assertEquals(2, custom1.getList("entities", 10).size());

        // custom2.nbt: the same area cut to the world's height, y 0 to 24.
        NBTTagCompound custom2 = read("custom2.nbt");
        // y 0 to 24 is 25 rows.
        assertEquals("[41,25,41]", custom2.getList("size", 3).toString());
        assertEquals(41 * 25 * 41, custom2.getList("blocks", 10).size());
        // With y starting at 0, the cow's height is 4.
        assertEquals("[22.5d,4.0d,22.5d]", custom2.getList("entities", 10).getCompound(0).getList("pos", 6).toString());
        // The second cow keeps its offset of 40.5 in the cut area as well.
        assertEquals("[40.5d,4.0d,22.5d]", custom2.getList("entities", 10).getCompound(1).getList("pos", 6).toString());
        // The ground's grass block appears among the palette's states.
        assertTrue(custom2.getList("palette", 10).toString().contains("{Name:\"minecraft:grass_block\"}"));
    }

}
