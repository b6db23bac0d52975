/*
 * Draws a fading colored frame for each of four lanes on the 960×540 stage as nested 2-unit rings
 * stepping inward, each ring's alpha coming from EdgePulse using the lane's last press time, the
 * current time and ring depth.
 */
package dev.juke.client;

import dev.juke.render.EdgePulse;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Renders the lane-colored edge pulses of the stage. */
final class StageEffects {

    /** Size of the stage's UI coordinate space. */
    private static final int SCREEN_W = 960, SCREEN_H = 540;

    private StageEffects() { }

    /** Draws the four lane-colored edge pulses from recent presses. */
    static void edgePulse(GuiGraphicsExtractor g, ClientSession session, int time) {
        if (session.settings.reducedMotion) {
            return;
        }
        for (int lane = 0; lane < 4; lane++) {
            int pressedAt = session.engine.lastPressTime(lane);
            // Twenty rings at insets 0 to 38, so inward runs from 0 to exactly 1.0.
            for (int inset = 0; inset < 40; inset += 2) {
                float inward = inset / 38.0F;
                int alpha = EdgePulse.alpha(pressedAt, time, inward);
                if (alpha == 0) {
                    continue;
                }
                int color = Ink.withAlpha(Ink.LANES[lane], alpha);
                float spanWidth = SCREEN_W - inset * 2f;
                // Side bars start below the top bar and stop above the bottom one so corners are
                // not overdrawn; at inset 10 they span y 12 to 528.
                float verticalY = inset + 2;
                float verticalHeight = SCREEN_H - verticalY * 2f;
                Ink.rect(g, inset, inset, spanWidth, 2, color);
                Ink.rect(g, inset, SCREEN_H - inset - 2, spanWidth, 2, color);
                Ink.rect(g, inset, verticalY, 2, verticalHeight, color);
                Ink.rect(g, SCREEN_W - inset - 2, verticalY, 2, verticalHeight, color);
            }
        }
    }

}
