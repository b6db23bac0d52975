/*
 * Targets the nested Deserializer by class name and adds no members.
 */
package dev.juke.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.client.resources.model.cuboid.CuboidModelElement$Deserializer")
public abstract class ModelElementRotationMixin {
}
