// Stand-in for Minecraft's AvatarRenderer, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Draws players (a mixin target; the stand-in fills the render state but draws nothing). */
public class AvatarRenderer extends LivingEntityRenderer {
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        state.id = avatar.getId();
        state.ageInTicks = avatar.tickCount + partialTick;
        state.xRot = avatar.getXRot();
        state.yRot = avatar.yHeadRot - avatar.yBodyRot;
    }
}
