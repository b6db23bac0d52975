// Stand-in for Minecraft's PlayerModel, written from Juke's calls; not the game's code.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** The player's model (a mixin target); the stand-in neither poses nor draws it. */
public class PlayerModel extends HumanoidModel {
    public void setupAnim(AvatarRenderState state) {
    }

    /** Moves the pose to the given hand, for drawing a held item. */
    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
    }
}
