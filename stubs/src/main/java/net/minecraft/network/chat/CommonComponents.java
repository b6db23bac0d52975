// Stand-in for Minecraft's CommonComponents, written from Juke's calls; not the game's code.
package net.minecraft.network.chat;

/** Shared texts of the game's screens. */
public final class CommonComponents {
    private CommonComponents() {
    }

    /** An option's label as "Caption: value". */
    public static Component optionNameValue(Component caption, Component value) {
        return Component.literal(caption.getString() + ": " + value.getString());
    }
}
