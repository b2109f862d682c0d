/*
 * Bukkit plugin entry point: onEnable publishes the instance, sets the data folder path and
 * rejects servers below the required Bukkit or Java version. It then initializes the consumer, the
 * listeners, the "ce" command executor and Handler. Only if every step succeeds does it start the
 * update check, cache clean-up and consumer threads; otherwise it disables itself. onDisable
 * blocks in safeShutdown until the consumer and any data conversion finish, printing progress
 * while it waits. The static instance and the Handler fields are shared with the rest of the
 * plugin, so onEnable sets them before anything reads them.
 */
package net.dalrilio;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.dalrilio.bukkit.MetricsLite;
import net.dalrilio.command.CommandHandler;
import net.dalrilio.consumer.Consumer;
import net.dalrilio.listener.ListenerHandler;
import net.dalrilio.model.Config;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.NMSHandler;
import net.dalrilio.thread.CacheCleanUp;
import net.dalrilio.thread.CheckUpdate;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/*
    The main class for the DalriLio Bukkit Plugin.
 */

public final class DalriLio extends JavaPlugin {

    /**
     * Tasks submitted here run one at a time, in submission order, on a single named daemon thread,
     * which does not keep the server from exiting.
     */
    public final static Executor SINGLE_THREAD_IOEXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DalriLio Single Thread IO Executor");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set in onEnable and null until then, so getInstance cannot be relied on before the plugin is
     * enabled.
     */
    private static DalriLio instance;

    public static DalriLio getInstance(){
        return instance;
    }

    private DalriLioAPI api = new DalriLioAPI();

    public DalriLioAPI getAPI(){
        return api;
    }

    public void onEnable(){

        // Assigned first so that code run by the initialization steps below can already reach the
        // plugin through getInstance.
        DalriLio.instance = this;
        // The trailing separator lets other code append file names directly onto Handler.path.
        Handler.path = getDataFolder().getPath() + File.separator;
        PluginDescriptionFile pluginDescription = getDescription();

        boolean start = performVersionChecks();

        if(start){
            try{

                Consumer.initialize();

                new ListenerHandler(this);

                this.getCommand("ce").setExecutor(CommandHandler.getInstance());

                boolean exists = new File(Handler.path).exists();

                if(!exists)
                    new File(Handler.path).mkdir();

                // A false result here, or an exception in any step above, leaves start false and
                // sends control to the disable branch.
                start = Handler.performInitialization(true);

            }catch(Exception e){
                e.printStackTrace();
                start = false;
            }
        }

        if(start){

            if(Handler.debug){
                NMSHandler.validNMS();
            }

            Functions.console(pluginDescription.getName() + " has been successfully enabled!");

            if(Config.GLOBAL_CONFIG.MYSQL){}

            if(Config.GLOBAL_CONFIG.CHECK_UPDATES)
                getServer().getScheduler().scheduleSyncDelayedTask(this, () -> {

                    try{

                        Thread checkUpdateThread = new Thread(new CheckUpdate(true, true));
                        checkUpdateThread.start();

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }, 0);

            Thread cacheCleanUpThread = new Thread(new CacheCleanUp());
            cacheCleanUpThread.start();

            Thread consumerThread = new Thread(new Consumer());
            consumerThread.start();

            try {

                new MetricsLite(this);

            } catch (Exception e) {}

        }else{

            Functions.console(pluginDescription.getName() + " was unable to start.");
            getServer().getPluginManager().disablePlugin(this);

        }
    }

    public void onDisable(){

        safeShutdown(this);

    }

    private static boolean performVersionChecks(){

        try{

            String requiredBukkitVersion = "1.15";
            // Splitting on '-' or '.' turns a version like "1.15.2-R0.1-SNAPSHOT" into 1, 15, 2,
            // R0, 1, SNAPSHOT, so parts 0 and 1 give "1.15"; a true result from
            // Functions.newVersion rejects the server.
            String[] bukkitVersion = Bukkit.getServer().getBukkitVersion().split("-|\\.");

            if(Functions.newVersion(bukkitVersion[0] + "." + bukkitVersion[1], requiredBukkitVersion)){
                Functions.console("Spigot " + requiredBukkitVersion + " or higher is required.");
                return false;
            }

            String requiredJavaVersion = "1.8";
            // Characters other than digits and dots are stripped and ".0" is appended so a second
            // part always exists: "1.8.0_292" becomes "1.8.0292.0" and yields "1.8", while "17"
            // becomes "17.0" and yields "17.0".
            String[] javaVersion = (System.getProperty("java.version").replaceAll("[^0-9.]", "") + ".0").split("\\.");

            if(Functions.newVersion(javaVersion[0] + "." + javaVersion[1], requiredJavaVersion)){
                Functions.console("Java " + requiredJavaVersion + " or higher is required.");
                return false;
            }

            return true;

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

    }

    private static void safeShutdown(DalriLio plugin){

        try{

            Handler.serverRunning = false;

            // The first progress message comes after 10 seconds and then every 30 seconds through
            // alertTime += 30000, while the loop polls every 100 ms.
            long alertTime = System.currentTimeMillis() + 10000;

            if(Handler.converterRunning)
                Functions.console("Finishing up data conversion. Please wait...");

            while(Consumer.isRunning() ||
                    Handler.converterRunning){

                // A running purge ends the wait at once, so shutdown does not block on it.
                if(Handler.purgeRunning){
                    break;
                }

                long time = System.currentTimeMillis();

                if(time >= alertTime){

                    if(!Handler.converterRunning){

                        // Picks queue 1 when currentConsumer is 1 and queue 0 otherwise; that
                        // queue's size plus the count held by Process gives the number of items
                        // still to log.
                        int consumerId = Consumer.currentConsumer == 1 ? 1 : 0;

                        int consumerCount = Consumer.getConsumerSize(consumerId) + net.dalrilio.consumer.process.Process.getCurrentConsumerSize();

                        Functions.console(String.format("%,d", consumerCount) + " items left to log. Please wait...");
                    }

                    alertTime += 30000;

                }

                Thread.sleep(100);
            }

            Functions.console("Success! Disabled DalriLio v" + plugin.getDescription().getVersion());

        }catch(Exception e){
            e.printStackTrace();
        }

    }

}
