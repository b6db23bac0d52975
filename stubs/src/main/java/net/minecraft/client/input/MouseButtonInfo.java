// Stand-in for Minecraft's MouseButtonInfo, written from Juke's calls; not the game's code.
package net.minecraft.client.input;

/** Which mouse button (0 primary) and the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) {
}
