// Stand-in for the game server: Bukkit's static entry point.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_15_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static Server server;

    public static Server getServer() { return server; }

    /**
     * Replaces any earlier server, where Bukkit throws UnsupportedOperationException once a server
     * is set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static int getViewDistance() { return server.getViewDistance(); }

    public static String getVersion() { return server.getVersion(); }

    public static UnsafeValues getUnsafe() { return CraftMagicNumbers.INSTANCE; }

    /**
     * Reads "minecraft:oak_stairs[facing=east,half=top]" and the like.
     */
    public static BlockData createBlockData(String data) {
        int bracket = data.indexOf('[');
        String name = bracket < 0 ? data : data.substring(0, bracket);
        return createBlockData(Material.matchMaterial(name.trim()), bracket < 0 ? "" : data.substring(bracket));
    }

    public static BlockData createBlockData(Material material) {
        return createBlockData(material, "");
    }

    /**
     * data is the "[key=value,...]" part, or empty.
     */
    public static BlockData createBlockData(Material material, String data) {
        return CraftBlockData.newData(material, data);
    }

}
