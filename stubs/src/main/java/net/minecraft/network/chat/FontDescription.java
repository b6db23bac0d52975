// Stand-in for Minecraft's FontDescription, written from Juke's calls; not the game's code.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a text is drawn in. */
public interface FontDescription {
    /** A font defined by a resource id, such as {@code juke:display}. */
    record Resource(Identifier id) implements FontDescription {
    }
}
