// Stand-in for Minecraft's CuboidModelElement, written from Juke's calls; not the game's code.
package net.minecraft.client.resources.model.cuboid;

/** A box of a block model (its Deserializer is a mixin target, named by string). */
public class CuboidModelElement {
    public static class Deserializer {
    }
}
