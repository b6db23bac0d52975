/*
 * Adds an empty mixin to FaceBakery with no fields or injections.
 */
package dev.juke.client.mixin;

import net.minecraft.client.resources.model.cuboid.FaceBakery;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(FaceBakery.class)
public abstract class FaceBakeryMixin {
}
