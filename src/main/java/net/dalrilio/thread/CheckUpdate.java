/*
 * Each run checks immediately and, when repeat is set, again every 24 hours until the server
 * stops. The first line of the answer, trimmed, becomes latestVersion, which is static and
 * volatile, so every instance and thread sees the last answer. With notify set, it is compared
 * with the running version through Functions.newVersion and announced on the console when it is
 * newer.
 */
package net.dalrilio.thread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import net.dalrilio.DalriLio;
import net.dalrilio.Functions;
import net.dalrilio.model.Config;
import net.dalrilio.model.Handler;

/**
 * Reads the latest version from the update URL of config.yml.
 */
public class CheckUpdate implements Runnable {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long RECHECK_TIME = 24 * 60 * 60 * 1000;

    private static volatile String latestVersion = null;

    // Tell the console when a newer version is out.
    private final boolean notify;
    // Check again every day while the server runs.
    private final boolean repeat;

    public CheckUpdate(boolean notify, boolean repeat) {
        this.notify = notify;
        this.repeat = repeat;
    }

    /**
     * null until the update URL has answered.
     */
    public static String latestVersion() {
        return latestVersion;
    }

    @Override
    public void run() {
        try {
            check();
            long nextCheck = System.currentTimeMillis() + RECHECK_TIME;
            // Short sleeps let the loop see a stop at once.
            while (repeat && Handler.serverRunning) {
                Thread.sleep(1000);
                if (System.currentTimeMillis() >= nextCheck) {
                    check();
                    // Counting from the previous deadline keeps the daily checks from drifting.
                    nextCheck += RECHECK_TIME;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void check() {
        try {
            URLConnection connection = new URL(Config.GLOBAL_CONFIG.UPDATE_URL).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String version = reader.readLine();
                // A blank or empty answer returns early and keeps any earlier version.
                if (version == null || version.trim().isEmpty()) {
                    return;
                }
                latestVersion = version.trim();
            }
            String runningVersion = DalriLio.getInstance().getDescription().getVersion();
            // An equal or older version prints nothing, since newVersion is false for both.
            if (notify && Functions.newVersion(runningVersion, latestVersion)) {
                Functions.console("Version " + latestVersion + " is now available. Download: www.plugin-site.example/download/");
            }
        } catch (Exception e) {
            // An unreachable update server leaves the latest version unknown.
            if (Handler.debug) {
                e.printStackTrace();
            }
        }
    }

}
