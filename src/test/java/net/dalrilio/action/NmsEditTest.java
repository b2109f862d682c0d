/*
 * Runs the shared edit cases through the server's internals, checking Handler.nmsVersion before
 * each test, and adds checks that only this path has. Steve's Handler.undoData entry is a TreeMap
 * from chunk key to that chunk's old blocks, plus an entry under Undo.worldKey. The tests check
 * which chunks it holds and what it recorded, which blocks the light engine rechecked, and that
 * cleanup resends edited chunks.
 */
package net.dalrilio.action;

import static net.dalrilio.TestServer.count;
import static net.dalrilio.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.dalrilio.TestServer;
import net.dalrilio.action.undo.Undo;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.NMSHandler;
import net.minecraft.server.v1_15_R1.BlockPosition;

import org.bukkit.Material;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The edits through the server's v1_15_R1 internals.
 */
public class NmsEditTest extends EditCases {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Before
    public void usesTheInternals() {
        assertEquals(NMSHandler.NMS_15, Handler.nmsVersion);
    }

    private static long chunkKey(int x, int z) {
        // x goes in the low 32 bits and z in the high bits. The masks stop a negative x from
        // filling the high half with ones; chunkKey(-1, 0) is 0xFFFFFFFF, which is 4294967295.
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /**
     * Also keeps the old blocks of each changed chunk, with the world entry, and relights the changed blocks.
     */
    @Test
    @Override
    public void setFillsTheSelectedBoxAcrossAChunkBorder() {
        super.setFillsTheSelectedBoxAcrossAChunkBorder();
        // Keys are listed in TreeMap order, that is, as signed longs. (-2,-1) is -2, (-1,-1) is
        // -1, (-2,0) is 4294967294 and (-1,0) is 4294967295. The data is polled because it may not
        // be there yet when the reply is printed.
        awaitUndoChunks(chunkKey(-2, -1) + ", " + chunkKey(-1, -1) + ", " + chunkKey(-2, 0) + ", " + chunkKey(-1, 0));
        TreeMap<Long, Object[]> undo = Handler.undoData.get("Steve");
        // -18 4 -3 is x 14, z 13 of chunk -2 -1: 14 * 16 + 4 * 256 + 13.
        assertEquals("Block{minecraft:air}", undo.get(chunkKey(-2, -1))[1261].toString());
        // Offset 1773 is y 6, where corner placed the glass marker, so the recorded block is the
        // one from before the set.
        assertEquals("Block{minecraft:glass}", undo.get(chunkKey(-2, -1))[14 * 16 + 6 * 256 + 13].toString());
        // The two opposite corners of the box must be among the positions handed to the light
        // engine.
        List<BlockPosition> relit = TestServer.main.world.getHandle().getChunkProvider().getLightEngine().checkedBlocks;
        assertTrue(relit.contains(new BlockPosition(-18, 4, -3)) && relit.contains(new BlockPosition(-14, 6, 0)));
    }

    private static void awaitUndoChunks(String chunkKeys) {
        // The key set's text lists Undo.worldKey and then the chunks in key order.
        String expected = "[" + Undo.worldKey + ", " + chunkKeys + "]";
        TestServer.await(() -> Handler.undoData.get("Steve") != null && expected.equals(Handler.undoData.get("Steve").keySet().toString()),
                "the undo data of chunks " + expected);
    }

    @Test
    public void undoKeepsOnlyTheChangedChunks() {
        run("setblock 99 4 8 stone", null);
        run("tp 97.5 4 8.5", null);
        // Radius 4 around 97 reaches chunk 5 (x 80–95) as well as chunk 6 (x 96–111), but only
        // chunk 6 changed, so only chunk 6 is kept.
        run("/ce replacenear 4 stone sand", "^\\[to Steve\\] Modified 1 blocks");
        awaitUndoChunks(String.valueOf(chunkKey(6, 0)));
    }

    @Test
    public void cleanupWithoutUndoDataStillResendsTheEditedChunks() {
        run("tp 0.5 4 0.5", null);
        HashMap<Long, Integer> chunkList = new HashMap<>();
        HashMap<Long, Object[]> undoList = new HashMap<>();
        // A one-block selection at 0 4 0 gives chunk 0 0. null is passed as the last map, and
        // undoList stays as initiateLists leaves it.
        Action.initiateLists(null, new int[] {0, 4, 0, 0, 4, 0}, chunkList, undoList, null);
        // Cleared so that only this cleanup's resend can satisfy the await.
        TestServer.main.world.refreshedChunks.clear();
        Action.cleanup(TestServer.main.player, TestServer.main.world, new HashMap<>(), chunkList, undoList, false, false);
        TestServer.await(() -> TestServer.main.world.refreshedChunks.contains("0 0"), "chunk 0 0 to be resent");
    }

    @Test
    public void setChecksMaterialAndSelection() {
        run("tp 200.5 4 200.5", null);
        // An unknown name gets the usage text.
        run("/ce set nosuchthing", "^\\[to Steve\\] Invalid material\\. Please use /ce set <material>\\.$");
        // diamond is a material but not a block, and it is also rejected.
        run("/ce set diamond", "^\\[to Steve\\] Invalid material\\.");
        // The selection is put back in finally, so later tests still find it even if the reply
        // never comes.
        Object[] region = Handler.selectedRegion.remove("Steve");
        try {
            run("/ce set stone", "^\\[to Steve\\] No selection found\\.$");
        } finally {
            if (region != null) {
                Handler.selectedRegion.put("Steve", region);
            }
        }
        // None of the three refused commands placed any stone.
        assertEquals(0, count(Material.STONE, 190, 0, 190, 210, 10, 210));
    }

}
