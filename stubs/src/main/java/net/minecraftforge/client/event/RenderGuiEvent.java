// Stand-in for Forge's RenderGuiEvent, written from Juke's calls; not Forge's code.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraftforge.eventbus.api.Event;

/** The HUD being drawn over the world (each frame in a world, before the current screen), on the game event bus. */
public class RenderGuiEvent extends Event {
    private final Window window;
    private final GuiGraphicsExtractor guiGraphics;
    private final float partialTick;

    protected RenderGuiEvent(Window window, GuiGraphicsExtractor guiGraphics, float partialTick) {
        this.window = window;
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public Window getWindow() {
        return window;
    }

    public GuiGraphicsExtractor getGuiGraphics() {
        return guiGraphics;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** After the game's own HUD: draw additions here. */
    public static class Post extends RenderGuiEvent {
        public Post(Window window, GuiGraphicsExtractor guiGraphics, float partialTick) {
            super(window, guiGraphics, partialTick);
        }
    }
}
