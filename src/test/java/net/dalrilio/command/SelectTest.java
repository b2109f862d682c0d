/*
 * Runs the selector through on the test server: it turns the selector on, sets two corners, then
 * turns it off and resets it. Each step issues a command through TestServer, then checks the log,
 * the packets queued for Steve, or Handler's per-player maps. Spawned and destroyed entity ids are
 * matched against the outline and corner ids that Handler keeps.
 */
package net.dalrilio.command;

import static net.dalrilio.TestServer.await;
import static net.dalrilio.TestServer.corner;
import static net.dalrilio.TestServer.run;
import static net.dalrilio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dalrilio.TestServer;
import net.dalrilio.model.Handler;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Location;
import org.junit.Test;

public class SelectTest {

    /**
     * Copies the sent-packet list while holding the list's own lock, so the loops below iterate a
     * copy and not the live list.
     */
    private static List<Packet> packets() {
        synchronized (TestServer.main.player.getHandle().playerConnection.sent) {
            return new ArrayList<>(TestServer.main.player.getHandle().playerConnection.sent);
        }
    }

    @Test
    public void selectorOutlinesTargetCornersAndBox() throws Exception {
        TestServer.start();
        int mark = TestServer.lineCount();
        run("/ce select on", "Selector now enabled\\.$");
        // Looking south from 0.5 4 0.5, the target is the air at 0 5 5: an outline, nudged away from the
        // player, and a barrier.
        waitFor(mark, "^\\[packet to Steve\\] spawn minecraft:magma_cube #\\d+ at 0\\.5 5\\.0 5\\.525$");
        waitFor(mark, "^\\[block change to Steve\\] 0 5 5 minecraft:barrier$");

        corner("left", 2, 4, 2, "stone");
        corner("right", 5, 6, 4, "stone");
        // Slots 0 and 1 hold the corner Locations; slots 2 and 3 hold entity ids, which are
        // checked below among the spawned ones.
        Object[] region = Handler.selectedRegion.get("Steve");
        assertEquals(new Location(TestServer.main.world, 2, 4, 2), region[0]);
        assertEquals(new Location(TestServer.main.world, 5, 6, 4), region[1]);
        HashMap<Location, Integer> outline = Handler.regionOutline.get("Steve");
        // A 4x3x3 box has 4 * (4 + 3 + 3) - 16 blocks on its edges.
        assertEquals(24, outline.size());
        // The block at 3 6 2 lies on the top edge at the low z face and is not a corner, so edges
        // are outlined as well as corners.
        assertTrue(outline.containsKey(new Location(TestServer.main.world, 3, 6, 2)));
        List<Integer> spawned = new ArrayList<>();
        for (Packet packet : packets()) {
            if (packet instanceof PacketPlayOutSpawnEntityLiving) {
                spawned.add(((PacketPlayOutSpawnEntityLiving) packet).id);
            }
        }
        List<Integer> ids = new ArrayList<>(outline.values());
        ids.add((Integer) region[2]);
        ids.add((Integer) region[3]);
        // The check uses containsAll rather than equality because the list also holds other
        // spawns, such as the target outline at 0 5 5.
        assertTrue(spawned.containsAll(ids));

        run("/ce select off", "Selector now disabled\\.$");
        List<Integer> destroyed = new ArrayList<>();
        for (Packet packet : packets()) {
            if (packet instanceof PacketPlayOutEntityDestroy) {
                destroyed.add(((PacketPlayOutEntityDestroy) packet).ids[0]);
            }
        }
        assertTrue(destroyed.containsAll(ids));
        // The outline map outlives turning off: each value becomes -1 in place of the destroyed
        // id.
        assertTrue(outline.values().stream().allMatch(id -> id == -1));

        await(() -> Handler.selectHash.get("Steve") == null, "the selector to stop");
        run("/ce select on", "Selector now enabled\\.$");
        run("/ce select reset", "Selector reset\\.$");
        await(() -> Boolean.TRUE.equals(Handler.selecting.get("Steve")) && Handler.selectHash.get("Steve") != null, "the selector to restart");
        // After a reset, the first corner is null while the region array itself remains; if the
        // array were gone, this line would throw.
        assertNull(Handler.selectedRegion.get("Steve")[0]);
    }

}
