// Stand-in for Minecraft's ChatListener, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;

/** Takes chat and system messages; the stand-in prints each as {@code [chat] text}. */
public final class ChatListener {
    public void handleSystemMessage(Component message, boolean overlay) {
        System.out.println("[chat] " + message.getString());
    }
}
