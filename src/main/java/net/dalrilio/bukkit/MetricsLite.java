/*
 * Builds a daemon timer at construction when metrics are enabled. Each run of its task posts one
 * JSON report, and the task cancels the timer once Handler.serverRunning turns false, so reports
 * stop after shutdown. The JSON is assembled by hand, with quote escaping each text value, and
 * submitData swallows every failure.
 */
package net.dalrilio.bukkit;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import net.dalrilio.model.Config;
import net.dalrilio.model.Handler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * When metrics are on in config.yml, posts the plugin's name and version, the server version and the player
 * count as JSON to the metrics URL: 3 seconds after the start, then every 30 minutes, on a thread of its own.
 */
public class MetricsLite {

    private static final long FIRST_DELAY = 3000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; both delays are in milliseconds, as Timer expects.
     */
    private static final long INTERVAL = 30 * 60 * 1000;

    public MetricsLite(JavaPlugin plugin) {
        if (!Config.GLOBAL_CONFIG.METRICS) {
            return;
        }
        // The second argument makes the timer thread a daemon, so it never keeps the JVM alive on
        // its own.
        Timer timer = new Timer("DalriLio Metrics", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!Handler.serverRunning) {
                    timer.cancel();
                    return;
                }
                submitData(plugin);
            }
        }, FIRST_DELAY, INTERVAL);
    }

    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added, so a"b comes out as "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void submitData(JavaPlugin plugin) {
        try {
            String json = "{\"pluginName\":" + quote(plugin.getDescription().getName())
                    + ",\"pluginVersion\":" + quote(plugin.getDescription().getVersion())
                    + ",\"serverVersion\":" + quote(Bukkit.getVersion())
                    + ",\"playerAmount\":" + Bukkit.getOnlinePlayers().size() + "}";
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.GLOBAL_CONFIG.METRICS_URL).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the request complete before the connection is
            // dropped; the code itself is ignored.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            // Metrics never disturb the server: a failed post is dropped.
        }
    }

}
