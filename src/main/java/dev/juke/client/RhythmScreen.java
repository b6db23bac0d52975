package dev.juke.client;

import dev.juke.render.ArtboardViewport;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The in-match screen: draws the stage, or the results once the match is over, and forwards keys to the session.
 */
public final class RhythmScreen extends JukeScreen {
    public final ClientSession session;

    private final StageRenderer stage = new StageRenderer();
    private final ResultsRenderer results = new ResultsRenderer();

    public RhythmScreen(ClientSession session) {
        super(Component.literal("Juke!"));
        this.session = session;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Ink.newFrame();
        // fill, not fit: the stage is full-bleed.
        ArtboardViewport viewport = ArtboardViewport.fill(width, height, 960, 540);
        Ink.push(g);
        Ink.scale(g, viewport.scaleX(), viewport.scaleY());
        // Cancelled matches also go to the results renderer, which shows the stopped message.
        if (!session.finished && !session.cancelled) {
            stage.render(g, font, session);
        } else {
            results.render(g, font, session);
        }
        Ink.pop(g);
    }

    /**
     * During a match Escape starts a leave hold, the restart key a restart hold, and lane keys play
     * (or skip the intro). After the result, Enter or Escape dismisses and Right/Left turn the page.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!session.finished && !session.cancelled) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                session.beginLeaveHold();
            } else if (LaneKeyMappings.matchesRestart(event)) {
                session.beginRestartHold();
            } else {
                for (int lane = 0; lane < 4; lane++) {
                    // A lane press is first offered as an intro skip; it is played only if the
                    // skip request returns false.
                    if (LaneKeyMappings.matches(lane, event) && !session.requestIntroSkip()) session.input(lane, true);
                }
            }
        } else {
            switch (event.key()) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_KP_ENTER -> JukeClient.dismiss();
                case GLFW.GLFW_KEY_RIGHT -> results.page++;
                case GLFW.GLFW_KEY_LEFT -> results.page--;
                default -> { }
            }
        }
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releases end the holds and lift held lanes.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            session.endLeaveHold();
        }
        if (LaneKeyMappings.matchesRestart(event)) {
            session.endRestartHold();
        }
        for (int lane = 0; lane < 4; lane++) {
            if (LaneKeyMappings.matches(lane, event)) session.input(lane, false);
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Consumes every typed character so none reach the default screen handling.
        return true;
    }

    @Override
    public void onClose() {
    }
}
