/*
 * Holds edit tests that subclasses run on one path or the other. Each test drives the player Steve
 * through commands and checks the "Modified N blocks" reply. It then counts the material once in
 * the exact box and once in a wider box; equal counts show that nothing was placed outside. ball
 * computes the expected size of spheres and ball imports.
 */
package net.dalrilio.action;

import static net.dalrilio.TestServer.block;
import static net.dalrilio.TestServer.corner;
import static net.dalrilio.TestServer.count;
import static net.dalrilio.TestServer.run;
import static org.junit.Assert.assertEquals;

import net.dalrilio.TestServer;

import org.bukkit.Material;
import org.junit.Test;

/**
 * The edits, as the subclasses run them through one path of NMSHandler or the other.
 */
public abstract class EditCases {

    @Test
    public void setFillsTheSelectedBoxAcrossAChunkBorder() {
        // Accepts "already" because an earlier test on the same server may have enabled the
        // selector.
        run("/ce select on", "Selector (now|already) enabled\\.$");
        corner("left", -18, 6, -3, "glass");
        corner("right", -14, 4, 0, "glass");
        // The box from -18 4 -3 to -14 6 0 is 5 × 3 × 4 = 60 blocks, and x crosses the border
        // between chunks -2 and -1.
        run("/ce set stone", "^\\[to Steve\\] Modified 60 blocks in \\d+ms$");
        assertEquals(60, count(Material.STONE, -18, 4, -3, -14, 6, 0));
        // The wider box shows that no stone was put outside the selection.
        assertEquals(60, count(Material.STONE, -25, 0, -10, -5, 10, 10));
    }

    /**
     * The blocks of the ball of that radius at most maxY above its centre: those whose squared distance, less
     * 2, is the squared radius at most.
     */
    public static int ball(int radius, int maxY) {
        int expected = 0;
        for (int x = -radius; x <= radius; x++) {
            // Capping y at maxY drops the rows that lie above the world.
            for (int y = -radius; y <= Math.min(radius, maxY); y++) {
                for (int z = -radius; z <= radius; z++) {
                    // The -2 rounds the ball out. For radius 3 it keeps points whose squared
                    // distance is at most 11, so (3,1,1) at 11 is in and (3,2,0) at 13 is out.
                    expected += x * x + y * y + z * z - 2 <= radius * radius ? 1 : 0;
                }
            }
        }
        return expected;
    }

    /**
     * The ball of radius 3 centred 6 blocks above the player; near the top of the world, the part below it.
     */
    @Test
    public void sphereFillsTheBallAboveThePlayer() {
        int expected = ball(3, 3);
        // The centre is 6 above y 4, at 8 10 -41, so the ball spans x 5–11, y 7–13 and z -44 to
        // -38, the first box counted.
        run("tp 8.5 4 -40.5", null);
        run("/ce sphere 3 glass", "^\\[to Steve\\] Modified " + expected + " blocks");
        assertEquals(expected, count(Material.GLASS, 5, 7, -44, 11, 13, -38));
        assertEquals(expected, count(Material.GLASS, 0, 0, -50, 20, 20, -30));

        // Centred at y 254: its top row is above the world.
        run("tp 8.5 248 -60.5", null);
        // A centre at 254 with radius 3 reaches 257; rows up to 255 remain, one above the centre,
        // hence ball(3, 1).
        run("/ce sphere 3 glass", "^\\[to Steve\\] Modified " + ball(3, 1) + " blocks");
        assertEquals(ball(3, 1), count(Material.GLASS, 5, 240, -64, 11, 255, -57));
    }

    @Test
    public void replaceNearReplacesOnlyTheOldMaterialAndKeepsFacing() throws Exception {
        run("tp 40.5 4 40.5", null);
        // Within radius 4 of 40 4 40, the dirt forms two 9 × 9 layers at y 1 and 2, 162 blocks in
        // all. The grass layer at y 3 keeps all 81 of its blocks.
        run("/ce replacenear 4 dirt sand", "^\\[to Steve\\] Modified 162 blocks");
        assertEquals(162, count(Material.SAND, 30, 0, 30, 50, 10, 50));
        assertEquals(162, count(Material.SAND, 36, 1, 36, 44, 2, 44));
        assertEquals(81, count(Material.GRASS_BLOCK, 36, 3, 36, 44, 3, 44));

        // Two stairs with different facing and half show that replacing keeps the block's
        // properties.
        run("setblock 60 4 40 oak_stairs[facing=east]", null);
        run("setblock 61 4 40 oak_stairs[facing=west,half=top]", null);
        run("tp 60.5 4 42.5", null);
        run("/ce replacenear 3 oak_stairs stone_stairs", "^\\[to Steve\\] Modified 2 blocks");
        // facing and half come from the old stairs; shape and waterlogged are at their defaults.
        assertEquals("minecraft:stone_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", block(60, 4, 40));
        assertEquals("minecraft:stone_stairs[facing=west,half=top,shape=straight,waterlogged=false]", block(61, 4, 40));
    }

}
