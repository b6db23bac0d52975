package dev.juke.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.juke.client.HeadNod;
import dev.juke.client.JukeClient;
import dev.juke.game.Instrument;
import dev.juke.render.BandAnimation;
import dev.juke.render.PerformerAnimation;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses the vanilla player model part by part for a performer: guitar strumming and fretting,
 * the arm channels from {@link BandAnimation} for other instruments, a mirrored leg stance, and
 * for drums the {@link BandAnimation.DrumBody} nod, kick and stick strikes. Non-drum performers
 * also lean and rock about the hips.
 *
 * <p>Around {@code translateToHand} the right arm's performance offsets are undone and restored,
 * so held items are positioned from the unanimated arm, and drumsticks get their strike rotation.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin implements HeadNod {
    @Unique
    private static final String SETUP_ANIM = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V";
    @Unique
    private static final String TRANSLATE_TO_HAND = "translateToHand(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V";

    /** The drummer's head nod, exposed through {@link HeadNod#juke$headNod()}. */
    @Unique
    private float juke$nod;

    @Unique private static final float STRUM_ARM_TILT_RADIANS = 0.22F;

    /** Height in the hand's frame about which a drumstick is rotated. */
    @Unique private static final float WRIST_Y = 10.0F / 16.0F;

    /** Strum offsets on the right arm, undone while the held item is positioned. */
    @Unique private float juke$stillX;
    @Unique private float juke$stillZ;

    /** Right arm pose saved for the keyboard, swapped in around the item transform. */
    @Unique private final float[] juke$vanillaArm = new float[6];
    @Unique private final float[] juke$liveArm = new float[6];
    @Unique private boolean juke$keyboardStill;

    /** Drumstick strike rotation per hand. */
    @Unique private float juke$stickLeft;
    @Unique private float juke$stickRight;

    @Override
    public float juke$headNod() {
        return juke$nod;
    }

    /**
     * Runs after vanilla has posed the parts, so every offset here adds to that pose.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void juke$playPerformer(AvatarRenderState state, CallbackInfo ci) {
        // Reset first: one model instance serves every player, so values left from the previous
        // avatar would carry over.
        juke$reset();
        // Skipped entirely unless the client is performing, even if another player is performing.
        if (!JukeClient.performing()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        Entity entity = client.level.getEntity(state.id);
        if (entity == null) {
            return;
        }
        juke$perform(entity.getUUID());
    }

    @Unique
    private void juke$reset() {
        juke$stillX = 0.0F;
        juke$stillZ = 0.0F;
        juke$keyboardStill = false;
        juke$nod = 0;
        juke$stickLeft = 0;
        juke$stickRight = 0;
    }

    @Unique
    private boolean juke$perform(UUID id) {
        if (!JukeClient.isPerforming(id)) {
            return false;
        }
        PerformerAnimation.Pose pose = JukeClient.performerPose(id);
        if (pose == null) {
            return false;
        }
        Instrument instrument = JukeClient.instrumentOf(id);
        PlayerModel model = model();
        if (instrument == Instrument.ELECTRIC_PIANO) {
            juke$keyboardStill = true;
            // Saves vanilla's right arm before any offsets, so translateToHand can place the held
            // item from it.
            juke$copyArm(model.rightArm, juke$vanillaArm);
            // The left arm mirrors the right arm's rotation.
            model.leftArm.xRot = juke$vanillaArm[3];
            model.leftArm.yRot = -juke$vanillaArm[4];
            model.leftArm.zRot = -juke$vanillaArm[5];
        }
        if (instrument == Instrument.GUITAR) {
            // Strum with the right arm, tilted outward.
            juke$stillX = -pose.strum();
            juke$stillZ = STRUM_ARM_TILT_RADIANS;
            strummingArm().xRot += juke$stillX;
            strummingArm().zRot += juke$stillZ;
            // The fretting hand lifts, sweeps and slides along the neck.
            ModelPart fretting = model.leftArm;
            fretting.xRot -= pose.lift();
            fretting.yRot += pose.sweep();
            fretting.x += pose.slide();
        } else {
            BandAnimation.Arms arms = JukeClient.performerArms(id);
            if (arms != null) {
                model.rightArm.xRot += arms.rightX();
                model.rightArm.yRot += arms.rightY();
                model.rightArm.zRot += arms.rightZ();
                model.leftArm.xRot += arms.leftX();
                model.leftArm.yRot += arms.leftY();
                model.leftArm.zRot += arms.leftZ();
            }
        }
        // Mirrored wide stance.
        model.rightLeg.zRot += pose.stance();
        model.leftLeg.zRot -= pose.stance();
        if (instrument == Instrument.DRUMS) {
            BandAnimation.DrumBody body = JukeClient.performerDrumBody(id);
            if (body != null) {
                // Head nod, stick strikes applied later in translateToHand, and a right-leg kick.
                juke$nod = body.nod();
                juke$stickLeft = body.leftStick();
                juke$stickRight = body.rightStick();
                model.head.xRot += body.nod();
                model.rightLeg.xRot -= body.kick();
            }
            // Drummers return before the lean and rock, so they stay upright on the kit.
            return true;
        }
        // Lean and rock swing the upper body parts about the hip height.
        float hipY = juke$pivotY(model.rightLeg.getInitialPose());
        juke$swing(model.body, pose, hipY);
        juke$swing(model.head, pose, hipY);
        juke$swing(model.rightArm, pose, hipY);
        juke$swing(model.leftArm, pose, hipY);
        return true;
    }

    @Unique
    private static void juke$copyArm(ModelPart arm, float[] into) {
        into[0] = arm.x;
        into[1] = arm.y;
        into[2] = arm.z;
        into[3] = arm.xRot;
        into[4] = arm.yRot;
        into[5] = arm.zRot;
    }

    @Unique
    private static void juke$pasteArm(ModelPart arm, float[] from) {
        arm.x = from[0];
        arm.y = from[1];
        arm.z = from[2];
        arm.xRot = from[3];
        arm.yRot = from[4];
        arm.zRot = from[5];
    }

    @Unique
    private void juke$swing(ModelPart part, PerformerAnimation.Pose pose, float hipY) {
        // The initial pose serves as a fixed pivot; the live position is moved below.
        PartPose pivot = part.getInitialPose();
        PerformerAnimation.Swing swing = PerformerAnimation.swing(
                pose.lean(), pose.rock(),
                juke$pivotX(pivot), juke$pivotY(pivot), juke$pivotZ(pivot),
                hipY);
        part.x += swing.dx();
        part.y += swing.dy();
        part.z += swing.dz();
        part.xRot += pose.rock();
        part.zRot += pose.lean();
    }

    @Unique
    private static float juke$pivotX(PartPose pose) {
        return pose.x();
    }

    @Unique
    private static float juke$pivotY(PartPose pose) {
        return pose.y();
    }

    @Unique
    private static float juke$pivotZ(PartPose pose) {
        return pose.z();
    }

    /*
     * The right arm's performance offsets are undone before translateToHand positions the held
     * item and restored afterwards.
     */
    @Inject(method = "translateToHand(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"))
    private void juke$holdPropStill(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack, CallbackInfo ci) {
        juke$beforeHand(arm);
    }

    @Inject(method = "translateToHand(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("TAIL"))
    private void juke$resumeArm(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack, CallbackInfo ci) {
        juke$afterHand(arm, poseStack);
    }

    @Unique
    private void juke$beforeHand(HumanoidArm arm) {
        // Only the right arm carries offsets that need undoing; the left hand is positioned as
        // posed.
        if (arm != HumanoidArm.RIGHT) {
            return;
        }
        if (juke$keyboardStill) {
            // The live pose is saved first so juke$afterHand can put the performance pose back.
            juke$copyArm(strummingArm(), juke$liveArm);
            // Position the item from the saved arm pose, without roll.
            juke$pasteArm(strummingArm(), juke$vanillaArm);
            strummingArm().zRot = 0.0F;
            return;
        }
        strummingArm().xRot -= juke$stillX;
        strummingArm().zRot -= juke$stillZ;
    }

    /**
     * Rotates a drumstick about the wrist, then restores the right arm's performance pose.
     */
    @Unique
    private void juke$afterHand(HumanoidArm arm, PoseStack poseStack) {
        // Runs before the arm check, so both hands get their drumstick strike.
        float stick = arm == HumanoidArm.RIGHT ? juke$stickRight : juke$stickLeft;
        if (stick != 0.0F) {
            // Translate, rotate and translate back, so the stick turns about the wrist and not
            // about the hand origin.
            poseStack.translate(0.0F, WRIST_Y, 0.0F);
            poseStack.rotate(new Quaternionf().rotationX(stick));
            poseStack.translate(0.0F, -WRIST_Y, 0.0F);
        }
        if (arm != HumanoidArm.RIGHT) {
            return;
        }
        // This must mirror juke$beforeHand exactly; otherwise the arm keeps the still pose for the
        // rest of the frame.
        if (juke$keyboardStill) {
            juke$pasteArm(strummingArm(), juke$liveArm);
            return;
        }
        strummingArm().xRot += juke$stillX;
        strummingArm().zRot += juke$stillZ;
    }

    @Unique
    private ModelPart strummingArm() {
        return model().rightArm;
    }

    @Unique
    private PlayerModel model() {
        return (PlayerModel) (Object) this;
    }
}
