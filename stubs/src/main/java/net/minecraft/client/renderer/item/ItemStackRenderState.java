// Stand-in for Minecraft's ItemStackRenderState, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** What an item looks like for one frame. */
public final class ItemStackRenderState {
    public ItemStack stack;
    public ItemDisplayContext context;
}
