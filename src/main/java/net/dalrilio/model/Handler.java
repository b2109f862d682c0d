/*
 * Static state shared by the listeners, commands and worker loops, set up by
 * performInitialization. serverRunning is the stop signal that the Consumer, CacheCleanUp,
 * CheckUpdate and metrics loops poll, and it turns true only after everything else there has
 * succeeded.
 */
package net.dalrilio.model;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.dalrilio.nms.NMSHandler;
import net.dalrilio.patch.Patch;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's shared state. Maps are read and written by the worker threads and the main thread alike, so
 * they are concurrent; all are keyed by player name.
 */
public class Handler {

    // The data folder, ending with the separator.
    public static String path = "";
    /**
     * Makes CheckUpdate print the failures it otherwise swallows.
     */
    public static boolean debug = false;
    /**
     * Set from the server's package name; NMS_15 is what lets the v15 classes be reached.
     */
    public static volatile int nmsVersion = NMSHandler.NMS_UNKNOWN;
    public static volatile boolean serverRunning = false;
    public static volatile boolean converterRunning = false;
    public static volatile boolean purgeRunning = false;
    public static volatile boolean worldeditEnabled = false;

    // {chunk or item count, block count, entity count, batch state} of a running edit.
    public static Map<String, int[]> editHash = new ConcurrentHashMap<>();
    // 0 while a main-thread batch is pending, 1 once it is done.
    public static Map<String, Integer> timeMap = new ConcurrentHashMap<>();
    // The old blocks of the last edit, per chunk key, with the world entry under Undo.worldKey.
    public static Map<String, TreeMap<Long, Object[]>> undoData = new ConcurrentHashMap<>();
    /**
     * True while a player's selector is on; the listener acts only on Boolean.TRUE, so a missing
     * entry counts as off.
     */
    public static Map<String, Boolean> selecting = new ConcurrentHashMap<>();
    // {target, player location, ray distance, draw-next flag, allowVisual} of the running selector.
    public static Map<String, Object[]> selectHash = new ConcurrentHashMap<>();
    // {corner 1, corner 2, corner 1 outline id, corner 2 outline id, unused}.
    public static Map<String, Object[]> selectedRegion = new ConcurrentHashMap<>();
    // The blocks on the edges of the selected box, with their outline ids (-1 when not shown).
    public static Map<String, HashMap<Location, Integer>> regionOutline = new ConcurrentHashMap<>();

    /**
     * Loads the settings, records the first version at startup, and finds the server's internals and
     * WorldEdit. False when any of it fails.
     */
    public static boolean performInitialization(boolean startup) {
        try {
            // Settings come first, because the update check and metrics read them.
            Config.loadConfig();
            if (startup) {
                Patch.recordFirstVersion();
            }
            String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
            // Only a package name ending in .v1_15_R1 gives NMS_15; any other build leaves
            // NMS_UNKNOWN.
            nmsVersion = serverPackage.endsWith(".v1_15_R1") ? NMSHandler.NMS_15 : NMSHandler.NMS_UNKNOWN;
            Plugin worldEdit = Bukkit.getPluginManager().getPlugin("WorldEdit");
            worldeditEnabled = worldEdit != null && worldEdit.isEnabled();
            // This is set last, so a failure above leaves the loops' stop signal as it was.
            serverRunning = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
