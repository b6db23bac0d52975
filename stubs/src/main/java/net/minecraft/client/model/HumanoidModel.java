// Stand-in for Minecraft's HumanoidModel, written from Juke's calls; not the game's code.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A body of head, torso, two arms and two legs. */
public class HumanoidModel {
    public final ModelPart head = new ModelPart(new PartPose(0, 0, 0));
    public final ModelPart body = new ModelPart(new PartPose(0, 0, 0));
    public final ModelPart rightArm = new ModelPart(new PartPose(-5, 2, 0));
    public final ModelPart leftArm = new ModelPart(new PartPose(5, 2, 0));
    public final ModelPart rightLeg = new ModelPart(new PartPose(-1.9F, 12, 0));
    public final ModelPart leftLeg = new ModelPart(new PartPose(1.9F, 12, 0));

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY, ITEM
    }
}
