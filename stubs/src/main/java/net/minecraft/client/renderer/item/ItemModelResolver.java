// Stand-in for Minecraft's ItemModelResolver, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Works out how an item looks where an entity holds or wears it; the stand-in draws no entities. */
public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Avatar entity) {
    }
}
