// Stand-in for the game server: the server, its one world, its players and the main thread (20 ticks a second).
package org.bukkit.craftbukkit.v1_15_R1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class CraftServer implements Server {

    private final String bukkitVersion;
    private final WorldServer world = new WorldServer("world");
    private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running;
    private Thread mainThread;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print(message.replaceAll("§.", "")); }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String node) { return true; }
    };

    public CraftServer(String bukkitVersion) {
        this.bukkitVersion = bukkitVersion;
    }

    public static synchronized void print(String line) {
        System.out.println(line);
    }

    public CraftWorld getWorld() { return world.getWorld(); }

    public CraftPlayer join(String name, Location location) {
        EntityPlayer entity = new EntityPlayer(world, name);
        entity.setPositionRotation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        world.addEntity(entity);
        CraftPlayer player = (CraftPlayer) entity.getBukkitEntity();
        players.add(player);
        return player;
    }

    /**
     * Starts the main thread, which enables the plug-ins and then ticks until stop.
     */
    public void start() throws InterruptedException {
        running = true;
        mainThread = new Thread(() -> {
            // Enables every plug-in in one pass, where CraftBukkit enables them in two phases,
            // before and after the worlds load, by each plug-in's load setting.
            for (Plugin plugin : pluginManager.getPlugins()) {
                pluginManager.enablePlugin(plugin);
            }
            started.countDown();
            while (running) {
                long start = System.currentTimeMillis();
                scheduler.tick();
                long rest = 50 - (System.currentTimeMillis() - start);
                if (rest > 0) {
                    try {
                        Thread.sleep(rest);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Server thread");
        mainThread.start();
        started.await();
    }

    /**
     * Disables the plug-ins on the main thread and ends it.
     */
    public void stop() throws Exception {
        sync(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) {
                pluginManager.disablePlugin(plugin);
            }
            running = false;
            return null;
        });
    }

    /**
     * Runs the call on the main thread and waits for it.
     */
    public <T> T sync(Callable<T> call) throws Exception {
        if (Thread.currentThread() == mainThread) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        scheduler.runTask(null, task);
        return task.get();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        PluginCommand command = pluginManager.getCommand(parts[0]);
        // Only plug-in commands are found, with no aliases or built-in commands as in
        // CraftBukkit's command map.
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public String getBukkitVersion() { return bukkitVersion; }

    @Override
    public String getVersion() { return "stand-in (MC: " + bukkitVersion.split("-")[0] + ")"; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players); }

    @Override
    public int getViewDistance() { return 10; }

    @Override
    public CommandSender getConsoleSender() { return console; }

}
