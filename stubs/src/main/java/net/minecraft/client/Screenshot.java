// Stand-in for Minecraft's Screenshot, written from Juke's calls; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

/** Saves the last frame as a PNG. */
public final class Screenshot {
    private Screenshot() {
    }

    /** Writes the target's image to {@code <gameDirectory>/screenshots/<name>} and reports the outcome. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(target.image(), "png", file);
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException ex) {
            callback.accept(Component.literal("Couldn't save screenshot: " + ex.getMessage()));
        }
    }
}
