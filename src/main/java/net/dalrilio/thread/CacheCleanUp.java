/*
 * Polls once a second and, each time a minute has passed, prunes three Handler maps to the players
 * online; the selection maps are left as they are.
 */
package net.dalrilio.thread;

import java.util.HashSet;
import java.util.Set;

import net.dalrilio.model.Handler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * While the server runs, drops the undo and edit entries of players who are no longer online, once a minute.
 */
public class CacheCleanUp implements Runnable {

    private static final long INTERVAL = 60000;

    @Override
    public void run() {
        try {
            long nextCleanUp = System.currentTimeMillis() + INTERVAL;
            while (Handler.serverRunning) {
                if (System.currentTimeMillis() >= nextCleanUp) {
                    Set<String> online = new HashSet<>();
                    for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                        online.add(player.getName());
                    }
                    // retainAll on a keySet view removes the map entries themselves.
                    Handler.undoData.keySet().retainAll(online);
                    Handler.editHash.keySet().retainAll(online);
                    Handler.timeMap.keySet().retainAll(online);
                    // Advancing from the previous deadline rather than from now keeps the minute
                    // schedule from drifting by the sleep time.
                    nextCleanUp += INTERVAL;
                }
                // Short sleeps let the loop see a stop at once.
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
