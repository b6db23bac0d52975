// Stand-in for Minecraft's PoseStack, written from Juke's calls; not the game's code.
package com.mojang.blaze3d.vertex;

import org.joml.Quaternionfc;

/** A 3-D transform for model rendering; the stand-in draws no models, so it keeps none. */
public final class PoseStack {
    public void translate(float x, float y, float z) {
    }

    public void rotate(Quaternionfc rotation) {
    }
}
