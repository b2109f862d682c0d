/*
 * Shared helpers for chunk-based edits, called in order: initiateLists maps a block selection to
 * chunk keys, and loadChunks loads those chunks on the server thread in time-limited batches.
 * cleanup then trims the per-chunk undo arrays, updates lighting, stores undo data, refreshes
 * edited chunks for nearby players and unloads the chunks that were loaded. All three use one key
 * format, with chunk X in the low 32 bits and chunk Z in the high 32 bits, and they fill and empty
 * the caller's maps in place. loadChunks and cleanup block their calling thread until scheduled
 * tasks flag completion through Handler.editHash or Handler.timeMap, so they must run off the
 * server thread.
 */
package net.dalrilio.action;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.dalrilio.DalriLio;
import net.dalrilio.action.replacenear.ReplaceNear;
import net.dalrilio.action.undo.Undo;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.NMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Action {

    /**
     * For each chunk touched by the selection (x1, y1, z1, x2, y2, z2, with x1 <= x2 and z1 <=
     * z2), puts the chunk's distance from location's chunk into chunkList and a new array of
     * 16*16*256 = 65536 slots into undoList and, when it is given, dataList. Chunks already in
     * chunkList are skipped, so their existing arrays are kept.
     */
    protected static void initiateLists(Location location,
                                        int[] selection,
                                        HashMap<Long, Integer> chunkList,
                                        HashMap<Long, Object[]> undoList,
                                        HashMap<Long, Object[]> dataList){
        try{

            int originChunkX = location != null ? location.getChunk().getX() : 0;
            int originChunkZ = location != null ? location.getChunk().getZ() : 0;

            int x1 = selection[0];
            int y1 = selection[1];
            int z1 = selection[2];
            int x2 = selection[3];
            int y2 = selection[4];
            int z2 = selection[5];

            // Walk the selection in 16 block steps, one chunk at a time

            int xScan = x1;
            int zScan = z1;

            while(xScan <= x2){

                while(zScan <= z2){

                    int chunkX = xScan >> 4;
                    int chunkZ = zScan >> 4;

                    // Packs the chunk pair into one long, and the masks stop a negative X from
                    // filling the high half: chunkX -1 and chunkZ 2 give 0x00000002FFFFFFFF, which
                    // (int) key and key >> 32 turn back into -1 and 2.
                    long chunkKey = (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;

                    if(chunkList.get(chunkKey) == null){

                        int distance = 0;

                        if(location != null)
                            distance = (int) Math.sqrt(Math.pow(chunkX - originChunkX, 2) + Math.pow(chunkZ - originChunkZ, 2));

                        chunkList.put(chunkKey, distance);
                        undoList.put(chunkKey, new Object[16*16*256]);

                        if(dataList != null)
                            dataList.put(chunkKey, new Object[16*16*256]);

                    }

                    zScan += 16;

                    // When a 16-block step overshoots z2 by less than 16, the scan is pulled back
                    // to z2 so z2's chunk is still visited: with z1 5 and z2 20 it visits 5 (chunk
                    // 0), then 21 becomes 20 (chunk 1), and the next step to 36 ends the loop.
                    if(zScan > z2)
                        if(zScan < z2 + 16)
                            zScan = z2;

                }

                zScan = z1; // Reset the z scanner
                xScan += 16;

                // The same clamp on x makes sure the last column of chunks is scanned.
                if(xScan > x2)
                    if(xScan < x2 + 16)
                        xScan = x2;

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Loads each chunk in chunkList that is not loaded yet and records every chunk it loaded in
     * loadedChunks, so that cleanup can unload them later. Chunks that fail to load are dropped
     * from chunkList and from undoList.
     */
    protected static void loadChunks(CommandSender user,
                                     World world,
                                     HashMap<Long, Boolean> loadedChunks,
                                     HashMap<Long, Integer> chunkList,
                                     HashMap<Long, Object[]> undoList){
        try{

            // The cast throws for a sender that is not a player; the catch below only prints the
            // error, so no chunks are loaded.
            Player player = (Player)user;
            String finalUserString = user.getName();

            // In editHash, slot 0 is the done flag set by the scheduled task and slot 1 is the
            // running count of chunks loaded.
            Handler.editHash.put(finalUserString, new int[] {0,0,0,0});

            long totalTime;
            boolean loadNotice = false;
            long chunkLoadStartTime = System.nanoTime();

            // Works on a copy so that entries can be removed batch by batch without emptying
            // chunkList itself.
            HashMap<Long, Integer> chunkLoadList = new HashMap<>(chunkList);

            while(chunkLoadList.size() > 0){

                int chunkCountMap = Handler.editHash.get(finalUserString)[1];

                // Resets the done flag to 0 and carries the count forward into the next batch.
                Handler.editHash.put(finalUserString, new int[] {0, chunkCountMap, 0, 0});

                Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), () -> {

                    long timeStart1 = System.nanoTime();

                    int chunkCount = chunkCountMap;

                    try{

                        for (Iterator<Map.Entry<Long, Integer>> i = chunkLoadList.entrySet().iterator(); i.hasNext();) {
                            Map.Entry<Long, Integer> entry = i.next();

                            long chunkKey = entry.getKey();

                            int finalChunkX = (int)(chunkKey);
                            int finalChunkZ = (int)(chunkKey >> 32);

                            if(!world.isChunkLoaded(finalChunkX, finalChunkZ)){

                                boolean loadedChunk = world.loadChunk(finalChunkX, finalChunkZ, ReplaceNear.generateChunks);

                                if(loadedChunk){

                                    loadedChunks.put(chunkKey, true);
                                    chunkCount++;

                                }else{

                                    chunkList.remove(chunkKey);

                                    if(undoList != null)
                                        undoList.remove(chunkKey);

                                }

                            }

                            i.remove();

                            long currentTime = System.nanoTime();
                            long totalTime1 = (currentTime - timeStart1) / 1000000;

                            // Ends the batch after 50 ms so that one server tick is not held too
                            // long; the remaining entries wait for the next scheduled batch.
                            if(totalTime1 >= 50)
                                break;

                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    Handler.editHash.put(finalUserString, new int[] {1, chunkCount, 0, 0});

                });

                long sleepStart = System.nanoTime();

                int timeMap = Handler.editHash.get(finalUserString)[0];

                // Spins until the batch task sets the done flag to 1.
                while(timeMap == 0){
                    Thread.sleep(1);
                    timeMap = Handler.editHash.get(finalUserString)[0];
                }

                long sleepEnd = System.nanoTime();

                long sleepTotal = (sleepEnd-sleepStart)/1000000;

                if(sleepTotal >= 100){

                    // A wait of 100 ms or more means the batch was slow to run, so half of the
                    // excess is slept, capped at 50 ms: a 180 ms wait pauses 40 ms and a 300 ms
                    // wait pauses 50 ms.
                    long pauseTime = (sleepTotal - 100) / 2;

                    if(pauseTime > 50)
                        pauseTime = 50;

                    if(Handler.debug)
                        System.out.println(pauseTime + " SLEEP 1");

                    Thread.sleep(pauseTime);

                }

                if(!loadNotice){

                    if(chunkLoadList.size() > 0){

                        long checkTime = System.nanoTime();
                        totalTime = (checkTime - chunkLoadStartTime)/1000000;

                        // The notice is sent only once, and only if chunks are still left after
                        // 100 ms.
                        if(totalTime >= 100){
                            player.sendMessage("Loading chunks...");
                            loadNotice = true;
                        }

                    }

                }

            }

            long chunkLoadEndTime = System.nanoTime();
            long chunkLoadTotalTime = (chunkLoadEndTime - chunkLoadStartTime)/1000000;

            int loadedChunkCount = Handler.editHash.get(finalUserString)[1];

            if(Handler.debug)
                System.out.println("TOTAL CHUNKS LOADED: " + loadedChunkCount + " in " + chunkLoadTotalTime + "ms");

            if(loadedChunkCount > 0){

                if(chunkLoadTotalTime >= 100)
                    player.sendMessage("Loaded " + loadedChunkCount + " chunks in " + chunkLoadTotalTime + "ms");

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Finishes an edit: builds undoTree from undoList and empties the caller's undoList and
     * chunkList. It then optionally updates lighting, saves the undo data, refreshes edited chunks
     * for players in the world, and unloads the chunks that loadChunks loaded.
     */
    protected static void cleanup(CommandSender user,
                                  World world,
                                  HashMap<Long, Boolean> loadedChunks,
                                  HashMap<Long, Integer> chunkList,
                                  HashMap<Long, Object[]> undoList,
                                  boolean updateLighting,
                                  boolean saveUndoData){
        try{

            Player player = (Player)user;

            String finalUserString = user.getName();

            int viewDistance = Bukkit.getServer().getViewDistance();

            TreeMap<Long, Object[]> undoTree = new TreeMap<>();

            if(saveUndoData){

                // Cut down on non-edited chunks for the undo and lighting update

                int undoSize = undoList.size();

                for (Iterator<Map.Entry<Long,Object[]>> iterator = undoList.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, Object[]> entry = iterator.next();

                    long key = entry.getKey();
                    Object[] value = entry.getValue();

                    boolean hasObject = false;

                    for(Object object : value){

                        if(object != null){
                            hasObject = true;
                            break;
                        }

                    }

                    // A chunk whose slots are all still null was not edited, so it is left out of
                    // undoTree.
                    if(hasObject)
                        undoTree.put(key, value);

                }

                if(Handler.debug)
                    System.out.println("Shrunk undo list from " + undoSize + " to " + undoTree.size() + " items");

            }else{

                for (Map.Entry<Long, Object[]> entry : undoList.entrySet()) {

                    long key = entry.getKey();

                    // Without saved undo data, only keys above Undo.worldKey are kept, for the
                    // lighting update and chunk refreshes below.
                    if(key > Undo.worldKey)
                        undoTree.put(key, entry.getValue());

                }

            }

            // Cleared only after undoTree holds the arrays it needs, and the caller's maps are
            // emptied in place.
            undoList.clear();
            chunkList.clear();

            // Update lighting

            if(updateLighting){

                if(ReplaceNear.validNMS){

                    long timeStart = System.nanoTime();

                    // Lighting is driven by undoTree, so it covers only the chunks kept above; the
                    // timing is used only for debug output.
                    NMSHandler.updateLighting(world, undoTree, finalUserString);

                    long timeEnd = System.nanoTime();
                    long totalTime = (timeEnd - timeStart) / 1000000;

                    if(Handler.debug)
                        System.out.println("Updated lighting in " + totalTime + "ms");

                }

            }

            if(undoList != null){

                if(undoTree.size() > 0){

                    // Stored under Undo.worldKey so that an undo can find the world UID and
                    // whether lighting was updated; the entry is added only when at least one
                    // chunk was kept.
                    undoTree.put(Undo.worldKey, new Object[] { world.getUID(), updateLighting});
                    Handler.undoData.put(player.getName(), undoTree);

                }

            }

            // Send chunk updates

            for (Player onlinePlayer : DalriLio.getInstance().getServer().getOnlinePlayers()) {

                if(onlinePlayer.getWorld().equals(world)){

                    Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), () -> {

                        try{

                            Chunk playerChunk = onlinePlayer.getLocation().getChunk();

                            // Checks each chunk in a square of viewDistance chunks around the
                            // player and refreshes those in undoTree; a view distance of 10 tests
                            // 21 x 21 = 441 keys.
                            for (int x = playerChunk.getX() - viewDistance; x <= playerChunk.getX() + viewDistance; x++) {

                                for (int z = playerChunk.getZ() - viewDistance; z <= playerChunk.getZ() + viewDistance; z++) {

                                    long chunkKey = (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;

                                    if(undoTree.containsKey(chunkKey)){

                                        world.refreshChunk(x, z);

                                    }

                                }

                            }

                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    });

                }

            }

            // Cleared by a task queued after the refresh tasks above, so they still find the edited chunks.
            if(saveUndoData == false)
                Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), undoTree::clear);

            if(ReplaceNear.unloadChunks){

                int unloadChunkCount = loadedChunks.size();

                while(loadedChunks.size() > 0){

                    // Uses the same handshake as loadChunks, but through Handler.timeMap: each
                    // scheduled task requests unloads for up to 50 ms and then sets the flag to 1,
                    // while this thread spins on the flag.
                    Handler.timeMap.put(finalUserString, 0);

                    Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), () -> {

                        long timeStart = System.nanoTime();

                        try{

                            for (Iterator<Map.Entry<Long, Boolean>> iterator = loadedChunks.entrySet().iterator(); iterator.hasNext();) {
                                Map.Entry<Long, Boolean> entry = iterator.next();

                                long chunkKey = entry.getKey();

                                int finalChunkX = (int) chunkKey;
                                int finalChunkZ = (int) (chunkKey >> 32);

                                // Only queues the chunk for unloading; the server decides when it
                                // is actually released.
                                world.unloadChunkRequest(finalChunkX, finalChunkZ);

                                iterator.remove();

                                long currentTime = System.nanoTime();
                                long totalProcessingTime = (currentTime - timeStart) / 1000000;

                                if(totalProcessingTime >= 50)
                                    break;

                            }

                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        Handler.timeMap.put(finalUserString, 1);

                    });

                    int timeMap = Handler.timeMap.get(finalUserString);

                    while(timeMap == 0){
                        Thread.sleep(1);
                        timeMap = Handler.timeMap.get(finalUserString);
                    }

                }

                if(Handler.debug)
                    System.out.println("REQUESTED TO UNLOAD " + unloadChunkCount + " CHUNKS TOTAL");

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

}
