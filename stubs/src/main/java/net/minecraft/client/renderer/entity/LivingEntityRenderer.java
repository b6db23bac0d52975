// Stand-in for Minecraft's LivingEntityRenderer, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.item.ItemModelResolver;

/** Draws a living entity (a mixin target; the stand-in draws no entities). */
public abstract class LivingEntityRenderer {
    protected final ItemModelResolver itemModelResolver = new ItemModelResolver();
}
