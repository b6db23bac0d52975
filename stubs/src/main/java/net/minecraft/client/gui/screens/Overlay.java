// Stand-in for Minecraft's Overlay, written from Juke's calls; not the game's code.
package net.minecraft.client.gui.screens;

/** Something drawn over every screen, such as the loading overlay (the stand-in shows none). */
public abstract class Overlay {
}
