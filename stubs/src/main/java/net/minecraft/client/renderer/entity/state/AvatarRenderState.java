// Stand-in for Minecraft's AvatarRenderState, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

/** What a player looks like for one frame. */
public class AvatarRenderState {
    public int id;
    public float ageInTicks;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float swingAnimation;
    public float xRot;
    public float yRot;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public ItemStack rightHandItemStack;
    public ItemStack leftHandItemStack;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
}
