package dev.juke.client.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the renderer's {@link ItemModelResolver} so the avatar renderer mixin can build item
 * render states for instrument props.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    /**
     * The name must match the target's field name, or the mixin fails when it is applied.
     */
    @Accessor("itemModelResolver")
    ItemModelResolver juke$getItemModelResolver();
}
