// Stand-in for the game server: a command that plugin.yml declares, handed to its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getDescription().getName() + " - plugin is disabled.");
            return false;
        }
        // With no executor this gives false, where Bukkit makes the owning plug-in the default
        // executor.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

}
