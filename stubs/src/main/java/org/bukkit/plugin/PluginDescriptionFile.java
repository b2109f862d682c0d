// Stand-in for the game server: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.util.Collections;
import java.util.Map;

public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) { this.yaml = yaml; }

    /**
     * Missing keys read as "null" here, whereas the server refuses a plugin.yml that lacks name,
     * version or main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }

    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getSection(String key) {
        Object section = yaml.get(key);
        return section instanceof Map ? (Map<String, Map<String, Object>>) section : Collections.emptyMap();
    }

}
