// Stand-in for Minecraft's PlayerModel, written from Juke's calls; not the game's code.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** The player's model; the stand-in poses it but draws nothing. */
public class PlayerModel extends HumanoidModel {
    public void setupAnim(AvatarRenderState state) {
        for (var part : new net.minecraft.client.model.geom.ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg})
            part.resetPose();
        head.xRot = state.xRot * (float) (Math.PI / 180);
    }

    /** Moves the pose to the given hand, for drawing a held item. */
    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        var part = arm == HumanoidArm.RIGHT ? rightArm : leftArm;
        poseStack.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
    }
}
