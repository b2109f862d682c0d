// Stand-in for the game server: the launcher. It starts the stand-in server with one plug-in and one player,
// an operator, reads the player's lines from standard input, and answers the update check and metrics posts
// on loopback at the addresses the plug-in's config.yml names.
package org.bukkit.craftbukkit;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.TileEntity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_15_R1.CraftServer;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Main {

    public final CraftServer server;
    public final CraftWorld world;
    public final CraftPlayer player;
    private final List<HttpServer> webServers = new ArrayList<>();

    /**
     * Usage: [--bukkit-version 1.15.2-R0.1-SNAPSHOT] [--latest <version>] <plug-in jar or classes folder>
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Arguments are read as flag and value pairs, with the last one taken as the plug-in,
        // where CraftBukkit's launcher parses named options with jopt-simple and loads plug-ins
        // from the plugins folder.
        for (int i = 0; i < args.length - 1; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Main main = new Main(new File(args[args.length - 1]), options.getOrDefault("--bukkit-version", "1.15.2-R0.1-SNAPSHOT"),
                options.get("--latest"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && main.handle(line)) {
        }
        if (line == null) {
            main.handle("stop");
        }
        System.exit(0);
    }

    /**
     * latest is the version the update check answers, the plug-in's own when null.
     */
    public Main(File pluginFile, String bukkitVersion, String latest) throws Exception {
        server = new CraftServer(bukkitVersion);
        Bukkit.setServer(server);
        world = server.getWorld();
        // The player joins before the plug-in is even loaded, where on a server players can
        // connect only after startup, once plug-ins are enabled.
        player = server.join("Steve", new Location(world, 0.5, 4, 0.5));
        loadChunksAround();
        Plugin plugin = server.getPluginManager().loadPlugin(pluginFile);
        serveWeb((JavaPlugin) plugin, latest == null ? plugin.getDescription().getVersion() : latest);
        server.start();
    }

    private void serveWeb(JavaPlugin plugin, String latest) throws Exception {
        File config = new File(plugin.getDataFolder(), "config.yml");
        Map<String, Object> settings;
        try (InputStream in = config.exists() ? Files.newInputStream(config.toPath()) : plugin.getResource("config.yml")) {
            settings = in == null ? null : new Yaml().load(in);
        }
        if (settings == null) {
            return;
        }
        List<Integer> ports = new ArrayList<>();
        for (Object value : settings.values()) {
            if (String.valueOf(value).matches("http://(localhost|127\\.0\\.0\\.1):\\d+/.*")) {
                int port = new URL(value.toString()).getPort();
                if (!ports.contains(port)) {
                    ports.add(port);
                }
            }
        }
        for (int port : ports) {
            HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            web.createContext("/", exchange -> {
                byte[] answer = latest.getBytes(StandardCharsets.UTF_8);
                if (exchange.getRequestMethod().equals("POST")) {
                    byte[] body = new byte[0];
                    try (InputStream in = exchange.getRequestBody()) {
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        body = bytes.toByteArray();
                    }
                    CraftServer.print("[metrics] " + new String(body, StandardCharsets.UTF_8));
                    answer = new byte[0];
                }
                exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            web.start();
            webServers.add(web);
        }
    }

    private void loadChunksAround() {
        Location location = player.getLocation();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                world.loadChunk((location.getBlockX() >> 4) + x, (location.getBlockZ() >> 4) + z, false);
            }
        }
    }

    /**
     * Handles one of the player's lines; false once the server has stopped.
     */
    public boolean handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (line.trim().startsWith("/")) {
                // The command goes straight to dispatchCommand on the main thread, where
                // CraftBukkit first fires PlayerCommandPreprocessEvent for a player's command.
                server.sync(() -> server.dispatchCommand(player, line.trim().substring(1)));
            } else if (words[0].equals("stop")) {
                server.stop();
                webServers.forEach(web -> web.stop(0));
                return false;
            } else {
                server.sync(() -> {
                    hostLine(words);
                    return null;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private int i(String word) {
        return Integer.parseInt(word);
    }

    private void hostLine(String[] words) {
        switch (words[0]) {
            case "tp":
                player.teleport(new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        words.length > 5 ? Float.parseFloat(words[4]) : 0, words.length > 5 ? Float.parseFloat(words[5]) : 0));
                loadChunksAround();
                break;
            case "left":
            case "right":
                Block target = player.getTargetBlock(null, 5);
                boolean air = target.getType().isAir();
                Action action = Action.valueOf(words[0].toUpperCase() + (air ? "_CLICK_AIR" : "_CLICK_BLOCK"));
                // The event is built from player, action and block alone, where Bukkit's
                // PlayerInteractEvent also takes the held item and the clicked face.
                server.getPluginManager().callEvent(new PlayerInteractEvent(player, action, air ? null : target));
                break;
            case "setblock":
                world.getBlockAt(i(words[1]), i(words[2]), i(words[3])).setBlockData(Bukkit.createBlockData(words[4]), false);
                break;
            case "block":
                Block block = world.getBlockAt(i(words[1]), i(words[2]), i(words[3]));
                TileEntity tileEntity = world.getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
                CraftServer.print("[block] " + block.getX() + " " + block.getY() + " " + block.getZ() + " "
                        + block.getBlockData().getAsString() + (tileEntity == null ? "" : " " + tileEntity.save(new NBTTagCompound())));
                break;
            case "count":
                Material material = Material.matchMaterial(words[1]);
                int count = 0;
                for (int x = Math.min(i(words[2]), i(words[5])); x <= Math.max(i(words[2]), i(words[5])); x++) {
                    for (int y = Math.min(i(words[3]), i(words[6])); y <= Math.max(i(words[3]), i(words[6])); y++) {
                        for (int z = Math.min(i(words[4]), i(words[7])); z <= Math.max(i(words[4]), i(words[7])); z++) {
                            count += world.getBlockAt(x, y, z).getType() == material ? 1 : 0;
                        }
                    }
                }
                CraftServer.print("[count] " + count);
                break;
            case "op":
            case "deop":
                player.setOp(words[0].equals("op"));
                break;
            case "":
                break;
            default:
                CraftServer.print("[host] Unknown line. Lines: /ce ..., tp x y z [yaw pitch], left, right, "
                        + "setblock x y z material, block x y z, count material x1 y1 z1 x2 y2 z2, op, deop, stop");
        }
    }

}
