// Stand-in for Minecraft's AvatarRenderer, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Draws players (a mixin target; the stand-in draws no entities). */
public class AvatarRenderer extends LivingEntityRenderer {
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
    }
}
