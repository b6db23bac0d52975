// Stand-in for Minecraft's ModelPart, written from Juke's calls; not the game's code.
package net.minecraft.client.model.geom;

/** One posable part of a model: a pivot and a rotation in radians. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final PartPose initialPose;

    public ModelPart(PartPose initialPose) {
        this.initialPose = initialPose;
        x = initialPose.x();
        y = initialPose.y();
        z = initialPose.z();
    }

    public PartPose getInitialPose() {
        return initialPose;
    }
}
