package dev.juke.client.mixin;

import dev.juke.client.InstrumentProps;
import dev.juke.client.JukeClient;
import dev.juke.game.Instrument;
import dev.juke.render.HeadAnimation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts a performing avatar's render state into a settled pose, adds the beat-synced head nod and
 * equips the worn and held props of its instrument from {@link InstrumentProps}.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    /**
     * Runs at TAIL so the vanilla extraction has already filled the state; the writes below
     * override it for this frame only.
     */
    @Inject(
            method =
                    "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void juke$equipPerformer(
            Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        // Only performers are touched; every other avatar keeps the state vanilla extracted.
        if (!JukeClient.isPerforming(avatar.getUUID())) {
            return;
        }
        // Settled pose: no idle, walk or swing animation.
        state.ageInTicks = 0.0F;
        state.walkAnimationPos = 0.0F;
        state.walkAnimationSpeed = 0.0F;
        state.swingAnimation = 0.0F;

        // A performer may have no instrument: the nod still applies, but no props are equipped.
        Instrument instrument = JukeClient.instrumentOf(avatar.getUUID());
        HeadAnimation.Pose head = juke$headNod(instrument);
        if (head != null) {
            // The nod is added on top of the avatar's look direction.
            state.xRot += head.pitch();
            state.yRot += head.yaw();
        }
        // Without an instrument there are no props to look up, so the method stops after the pose
        // and nod.
        if (instrument == null) {
            return;
        }

        // The cast works because the accessor mixin is applied to LivingEntityRenderer, which
        // AvatarRenderer extends.
        ItemModelResolver resolver = ((LivingEntityRendererAccessor) this).juke$getItemModelResolver();
        ItemStack worn = InstrumentProps.worn(instrument);
        if (worn != null) {
            resolver.updateForLiving(state.headItem, worn, ItemDisplayContext.HEAD, avatar);
        }
        // Each arm is handled on its own; an arm with no held prop keeps whatever vanilla put in
        // that hand.
        for (HumanoidArm arm : HumanoidArm.values()) {
            ItemStack held = InstrumentProps.held(instrument, arm);
            if (held == null) {
                continue;
            }
            // The stack and arm pose are set along with the resolved item state, so the ITEM pose
            // matches the rendered prop.
            boolean right = arm == HumanoidArm.RIGHT;
            if (right) {
                state.rightHandItemStack = held;
                state.rightArmPose = HumanoidModel.ArmPose.ITEM;
            } else {
                state.leftHandItemStack = held;
                state.leftArmPose = HumanoidModel.ArmPose.ITEM;
            }
            resolver.updateForLiving(
                    right ? state.rightHandItemState : state.leftHandItemState,
                    held,
                    right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    avatar);
        }
    }

    /**
     * The nod from {@link HeadAnimation}, sampled at the performance clock and BPM. Drums get no
     * nod here; null leaves the head as the game posed it.
     */
    @Unique
    private static HeadAnimation.Pose juke$headNod(Instrument instrument) {
        // Drummers get their nod from the model's drum body animation, so a second nod here would
        // double it.
        if (instrument == Instrument.DRUMS) {
            return null;
        }
        return HeadAnimation.sample(JukeClient.performanceTimeMs(), JukeClient.performanceBpm());
    }
}
