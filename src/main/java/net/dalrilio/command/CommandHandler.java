/*
 * Dispatches /ce by its first argument and looks up the permission for that word before branching;
 * the word is lower-cased with Locale.ROOT, so case never changes which branch runs. status and
 * select take the permission flag and answer refusals themselves, while the edit commands run only
 * when allowed passes. Anything else, including no argument, gets the usage line.
 */
package net.dalrilio.command;

import java.util.Locale;

import net.dalrilio.action.replacenear.ReplaceNear;
import net.dalrilio.action.schematic.Export;
import net.dalrilio.action.schematic.Import;
import net.dalrilio.action.set.Set;
import net.dalrilio.action.sphere.Sphere;
import net.dalrilio.utility.ChatMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * The executor of /ce. Each sub-command needs the permission dalrilio.<sub-command>.
 */
public class CommandHandler implements CommandExecutor {

    /**
     * One shared executor; getInstance hands out the same object every time.
     */
    private static final CommandHandler instance = new CommandHandler();

    public static CommandHandler getInstance() {
        return instance;
    }

    @Override
    public boolean onCommand(CommandSender user, Command command, String label, String[] args) {
        // With no arguments the word is empty, so the permission checked is "dalrilio." and the
        // switch falls through to the usage.
        String subCommand = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        boolean permission = user.hasPermission("dalrilio." + subCommand);
        switch (subCommand) {
            case "status":
                StatusCommand.runCommand(user, permission, args);
                break;
            case "select":
                SelectCommand.runCommand(user, permission, args, false);
                break;
            case "set":
                if (allowed(user, permission)) {
                    Set.set(user, permission, args);
                }
                break;
            case "sphere":
                if (allowed(user, permission)) {
                    Sphere.sphere(user, permission, args);
                }
                break;
            case "replacenear":
                if (allowed(user, permission)) {
                    ReplaceNear.replaceNear(user, false, args);
                }
                break;
            case "import":
                if (allowed(user, permission)) {
                    Import.importSchematic(user, permission, args);
                }
                break;
            case "export":
                if (allowed(user, permission)) {
                    Export.exportSchematic(user, permission, args);
                }
                break;
            default:
                user.sendMessage(new ChatMessage("Usage: /ce status | select <on|off|reset> | set <material> | sphere <radius> <material>"
                        + " | replacenear <radius> <old> <new> | import <0|1|2|3|5> [<radius> <material>] | export <name>").build());
        }
        // Returning true in every case keeps Bukkit from adding its own usage text, since the
        // usage is sent here.
        return true;
    }

    /**
     * The edit commands check no permission themselves, so the refusal is sent here.
     */
    private static boolean allowed(CommandSender user, boolean permission) {
        // The refusal message and the result come from the same flag, so false always means the
        // user was told.
        if (!permission) {
            user.sendMessage(new ChatMessage("You do not have permission to do that.").build());
        }
        return permission;
    }

}
