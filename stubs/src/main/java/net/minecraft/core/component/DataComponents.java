// Stand-in for Minecraft's DataComponents, written from Juke's calls; not the game's code.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

/** The item data kinds Juke sets. */
public final class DataComponents {
    /** The model an item is drawn with. */
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>();

    private DataComponents() {
    }
}
