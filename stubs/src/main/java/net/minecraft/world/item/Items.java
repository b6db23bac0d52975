// Stand-in for Minecraft's Items, written from Juke's calls; not the game's code.
package net.minecraft.world.item;

/** The items Juke names. */
public final class Items {
    public static final Item STICK = new Item();
    public static final Item GOLD_BLOCK = new Item();
    public static final Item IRON_BLOCK = new Item();
    public static final CopperFamily COPPER_BLOCK = new CopperFamily(new Weathering(new Item()));

    private Items() {
    }

    /** A copper block in its weathering stages (only the first is named). */
    public record CopperFamily(Weathering weathering) {
    }

    public record Weathering(Item unaffected) {
    }
}
