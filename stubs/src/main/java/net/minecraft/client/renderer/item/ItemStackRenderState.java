// Stand-in for Minecraft's ItemStackRenderState, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer.item;

/** What an item looks like for one frame. */
public final class ItemStackRenderState {
}
