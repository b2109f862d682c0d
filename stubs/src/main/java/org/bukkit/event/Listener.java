// Stand-in for the game server: a class with event handlers.
package org.bukkit.event;

public interface Listener {
}
