// Stand-in for Minecraft's Items, written from Juke's calls; not the game's code.
package net.minecraft.world.item;

/** The items Juke names. */
public final class Items {
    public static final Item STICK = new Item("stick");
    public static final Item GOLD_BLOCK = new Item("gold_block");
    public static final Item IRON_BLOCK = new Item("iron_block");
    public static final CopperFamily COPPER_BLOCK = new CopperFamily(new Weathering(new Item("copper_block")));

    private Items() {
    }

    /** A copper block in its weathering stages (only the first is named). */
    public record CopperFamily(Weathering weathering) {
    }

    public record Weathering(Item unaffected) {
    }
}
