package dev.juke.client;

import dev.juke.render.ArtboardViewport;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Modal screen shown while a duel challenge waits for an answer. Escape
 * cancels the wait; once the wait has closed, any key or click dismisses
 * the screen. */
public final class DuelWaitScreen extends JukeScreen {
    /** Artboard size the screen is laid out in. */
    private static final int ART_W = 960;
    private static final int ART_H = 540;

    /** The status panel, centred on the artboard. */
    private static final float PANEL_W = 460f;
    private static final float PANEL_H = 160f;
    /**
     * (960 - 460) / 2 = 250 and (540 - 160) / 2 = 190.
     */
    private static final float PANEL_X = (ART_W - PANEL_W) / 2f;
    private static final float PANEL_Y = (ART_H - PANEL_H) / 2f;

    public final DuelWaitSession session;

    public DuelWaitScreen(DuelWaitSession session) {
        super(Component.literal("Juke!"));
        this.session = session;
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor g,
        int mouseX,
        int mouseY,
        float dt
    ) {
        // Per-frame Ink state must be reset before anything is drawn.
        Ink.newFrame();
        ArtboardViewport vp =
            ArtboardViewport.fill(width, height, ART_W, ART_H);
        Ink.push(g);
        Ink.scale(g, vp.scaleX(), vp.scaleY());
        Ink.rect(g, 0, 0, ART_W, ART_H, Ink.OVERLAY);
        MenuSkin.panel(g, PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
        float cx = ART_W / 2f;
        float statusY = PANEL_Y + 55f;
        MenuSkin.outlined(
            g,
            font,
            TextFit.ellipsize(font, session.status, 1.2f, 420f),
            cx,
            statusY,
            1.2f,
            -1,
            true
        );
        // The cancel hint only shows while the wait is open; once closed any input dismisses.
        if (!session.closed) {
            Ink.text(g, font, I18n.get("gui.juke.duel.cancelHint"), cx, 290f, 0.85f, MenuSkin.SOFT, true);
        }
        Ink.pop(g);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Once closed, any key dismisses; while open, only Escape cancels the wait.
        if (session.closed) JukeClient.dismissDuelWait();
        else if (event.key() == GLFW.GLFW_KEY_ESCAPE) JukeClient.cancelDuelWait();
        // Every key is consumed so none reaches the screen behind.
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (session.closed) JukeClient.dismissDuelWait();
        // Consuming the click keeps input from reaching anything behind
        // this modal screen.
        return true;
    }

    // Closing is driven by the wait session, not by the screen itself.
    @Override public void onClose() {}
}
