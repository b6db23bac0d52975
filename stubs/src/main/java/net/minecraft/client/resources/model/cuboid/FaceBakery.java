// Stand-in for Minecraft's FaceBakery, written from Juke's calls; not the game's code.
package net.minecraft.client.resources.model.cuboid;

/** Bakes block model faces (a mixin target only). */
public class FaceBakery {
}
