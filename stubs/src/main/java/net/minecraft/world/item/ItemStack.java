// Stand-in for Minecraft's ItemStack, written from Juke's calls; not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

/** One item with its data components; the stand-in draws every item as a plain box, so it keeps neither. */
public final class ItemStack {
    public ItemStack(Item item) {
    }

    public <T> void set(DataComponentType<T> type, T value) {
    }
}
