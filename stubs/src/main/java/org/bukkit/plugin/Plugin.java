// Stand-in for the game server: a plug-in.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {

    PluginDescriptionFile getDescription();

    File getDataFolder();

    boolean isEnabled();

}
