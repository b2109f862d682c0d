/*
 * loadConfig builds a fresh Config from config.yml and only then replaces GLOBAL_CONFIG, so the
 * object other code holds is never changed in place. Missing keys read as false or null, as
 * YamlConfiguration's getters give.
 */
package net.dalrilio.model;

import java.io.File;

import net.dalrilio.DalriLio;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The settings of config.yml in the data folder, which is written there from the jar on the first start.
 */
public class Config {

    public static Config GLOBAL_CONFIG = new Config();

    public boolean MYSQL;
    public boolean CHECK_UPDATES;
    public String UPDATE_URL;
    public boolean METRICS;
    public String METRICS_URL;

    public static void loadConfig() {
        // With replace false, the jar's file is written only when none exists, so edits survive
        // restarts.
        DalriLio.getInstance().saveResource("config.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(Handler.path + "config.yml"));
        Config config = new Config();
        config.MYSQL = yaml.getBoolean("use-mysql");
        config.CHECK_UPDATES = yaml.getBoolean("check-updates");
        config.UPDATE_URL = yaml.getString("update-url");
        config.METRICS = yaml.getBoolean("metrics");
        config.METRICS_URL = yaml.getString("metrics-url");
        GLOBAL_CONFIG = config;
    }

}
