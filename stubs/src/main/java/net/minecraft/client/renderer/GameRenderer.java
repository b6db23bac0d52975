// Stand-in for Minecraft's GameRenderer, written from Juke's calls; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Draws each frame into the main render target: the world as a plain sky and ground, the HUD
 * (in a world), then the current screen. The texts of the last frame are kept.
 */
public final class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private List<String> lastTexts = List.of();

    public GameRenderer(Minecraft minecraft, Window window) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** Draws one frame. */
    public void render(float partialTick) {
        Window window = minecraft.getWindow();
        boolean inWorld = minecraft.level != null && minecraft.player != null;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mainRenderTarget.image(), window.getGuiScale(),
                inWorld ? 0x78A7FF : 0x202020);
        try {
            if (inWorld) {
                int width = window.getGuiScaledWidth();
                int height = window.getGuiScaledHeight();
                graphics.fill(0, height / 2, width, height, 0xFF5B8C3A);
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
            }
            Screen screen = minecraft.gui.screen();
            if (screen != null) {
                int mouseX = minecraft.mouseHandler.guiX();
                int mouseY = minecraft.mouseHandler.guiY();
                screen.extractBackground(graphics, mouseX, mouseY, partialTick);
                screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        } finally {
            graphics.close();
            lastTexts = List.copyOf(graphics.texts());
        }
    }

    /** The texts drawn in the last frame, in drawing order. */
    public List<String> lastTexts() {
        return lastTexts;
    }
}
