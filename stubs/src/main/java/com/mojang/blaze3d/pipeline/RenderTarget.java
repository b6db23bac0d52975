// Stand-in for Minecraft's RenderTarget, written from Juke's calls; not the game's code.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** The offscreen image a frame is drawn into. */
public final class RenderTarget {
    private final BufferedImage image;

    public RenderTarget(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public BufferedImage image() {
        return image;
    }
}
