/*
 * Prefixes a chat text for sending; build returns the same string on every call.
 */
package net.dalrilio.utility;

/**
 * A chat message behind the plugin's prefix.
 */
public class ChatMessage {

    private final String message;

    public ChatMessage(String message) {
        this.message = message;
    }

    public String build() {
        return "§3DalriLio §f- " + message;
    }

}
