// Stand-in for the game server: loads plug-ins from their jar (or classes folder) and plugin.yml, keeps their
// commands, permissions and listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(new Yaml().load(in));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File("plugins", description.getName()), loader);
        // A later plug-in's command of the same name replaces the earlier one, whereas the server
        // keeps the first and reaches the other by its plug-in prefix.
        description.getSection("commands").keySet().forEach(name -> commands.put(name.toLowerCase(), new PluginCommand(name, plugin)));
        description.getSection("permissions").forEach((node, settings) ->
                permissionDefaults.put(node, String.valueOf(settings == null ? "op" : settings.getOrDefault("default", "op"))));
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }

    /**
     * Only calls onDisable, so the plug-in's listeners and tasks keep running, whereas the server
     * unregisters and cancels them.
     */
    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }

    /**
     * The default of the node in plugin.yml: true, false, op or not op (op when not declared).
     */
    public boolean hasPermission(String node, boolean op) {
        switch (permissionDefaults.getOrDefault(node, "op").toLowerCase()) {
            case "true": return true;
            case "false": return false;
            case "not op": return !op;
            default: return op;
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order, with no priorities and no skipping of cancelled
        // events as ignoreCancelled gives on the server.
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
