// Stand-in for Minecraft's CharacterEvent, written from Juke's calls; not the game's code.
package net.minecraft.client.input;

/** One typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
}
