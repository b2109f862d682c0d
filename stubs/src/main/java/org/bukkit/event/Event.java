// Stand-in for the game server: an event handed to listeners.
package org.bukkit.event;

public abstract class Event {
}
