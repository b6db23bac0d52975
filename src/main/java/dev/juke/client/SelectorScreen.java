/*
 * Hosts the song selector: on each frame it maps the window onto the 960×540 artboard, computes
 * wheel motion and tray openness from timestamps, and hands them to SelectorRenderer, then draws
 * SearchBox and, when open, LeaderboardPanel on top. Key input goes first to the leaderboard when
 * it is open, then to the search field, then to the wheel or the tray according to the selection's
 * phase. Each animation is kept as a start time and a start value; a start time of 0 means idle,
 * and the value is recomputed on each read. A change to the search query closes the tray and stops
 * the wheel through the callback given to SearchBox.
 */
package dev.juke.client;

import dev.juke.chart.MapSelection;
import dev.juke.render.ArtboardViewport;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/// The song selector screen. [SelectorSession] owns the prepared selection;
/// this screen animates the wheel and tray and routes input to it.
public final class SelectorScreen extends JukeScreen {
    public final SelectorSession session;

    private final SelectorRenderer renderer = new SelectorRenderer();
    private final SearchBox search;
    /**
     * motionFrom is the wheel offset in cards when the current motion began and decays toward 0;
     * trayFrom and trayTarget are openness values between 0 and 1.
     */
    private float motionFrom, trayFrom, trayTarget;
    /**
     * System.nanoTime stamps; 0 marks an animation as idle.
     */
    private long motionStarted, trayStarted;
    /**
     * While true, keys, scrolling, clicks and typed characters go to the leaderboard panel only.
     */
    private boolean leaderboardOpen;
    private final LeaderboardPanel leaderboard = new LeaderboardPanel();

    SelectorScreen(SelectorSession session) {
        super(Component.translatable("gui.juke.selectorTitle"));
        this.session = session;
        // filterChanged runs after every change to the query.
        search = new SearchBox(session.selection, this::filterChanged);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Ink.newFrame();
        // Rebuilt each frame from the current window size, and the mouse is converted to artboard
        // units before anything tests it.
        ArtboardViewport viewport = ArtboardViewport.fill(width, height, SelectorRenderer.ART_W, SelectorRenderer.ART_H);
        float mx = viewport.artX(mouseX), my = viewport.artY(mouseY);
        // Reading the animations can reset their timers once they finish, so these are read once
        // and passed on.
        float motion = songMotion();
        float tray = trayOpen();

        Ink.push(g);
        Ink.scale(g, viewport.scaleX(), viewport.scaleY());
        // The search field's editing flag picks the typing help line.
        renderer.render(g, font, session.selection, motion, tray, mx, my, search.editing());
        search.render(g, font);
        if (leaderboardOpen) {
            leaderboard.render(g, font, session.leaderboard, session.leaderboardLoading, session.local());
        }
        Ink.pop(g);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        MapSelection state = session.selection;
        if (leaderboardOpen) {
            if (event.key() == GLFW.GLFW_KEY_LEFT) {
                leaderboard.move(-1, session.leaderboard.size());
            } else if (event.key() == GLFW.GLFW_KEY_RIGHT) {
                leaderboard.move(1, session.leaderboard.size());
            } else if (event.key() == GLFW.GLFW_KEY_ESCAPE || event.key() == GLFW.GLFW_KEY_ENTER
                    || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                leaderboardOpen = false;
            }
            return true;
        }
        // While editing, the field consumes every key except Up and Down, so those still move the
        // wheel as typing goes on.
        if (search.keyPressed(event)) {
            return true;
        }
        boolean confirmKey = event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER;
        if (state.phase() == MapSelection.Phase.SONG) {
            if (event.key() == GLFW.GLFW_KEY_UP) {
                moveSong(-1);
            } else if (event.key() == GLFW.GLFW_KEY_DOWN) {
                moveSong(1);
            } else if (confirmKey) {
                openDifficulties();
            } else if (event.key() == GLFW.GLFW_KEY_T) {
                // Opened by shortcut so the T's own character event is not typed into the query.
                search.openFromShortcut();
            } else if (event.key() == GLFW.GLFW_KEY_B && state.hasSongs()) {
                leaderboardOpen = true;
                leaderboard.reset();
                session.requestLeaderboard();
            } else if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                // While a query is applied, the first back press clears it;
                // only an unfiltered list closes the selector.
                if (state.filtered()) {
                    search.clear();
                } else {
                    JukeClient.cancelSelector();
                }
            }
        } else {
            // In the tray, Right and Down both advance and Left and Up both go back.
            if (event.key() == GLFW.GLFW_KEY_RIGHT || event.key() == GLFW.GLFW_KEY_DOWN) {
                state.moveDifficulty(1);
            } else if (event.key() == GLFW.GLFW_KEY_LEFT || event.key() == GLFW.GLFW_KEY_UP) {
                state.moveDifficulty(-1);
            } else if (confirmKey) {
                session.confirm();
            } else if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                closeDifficulties();
            }
        }
        // Every key is reported handled, even ones with no action here.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters are dropped while the leaderboard is open, so they never reach the
        // query.
        if (!leaderboardOpen) {
            search.charTyped(event);
        }
        return true;
    }

    /// The list changed under the wheel: close the difficulty tray and stop
    /// any wheel motion.
    private void filterChanged() {
        // The tray is told to close only when it is open or opening; the motion is zeroed because
        // the wheel's indices now refer to a different list.
        if (trayTarget > 0) {
            animateTray(0);
        }
        motionStarted = 0;
        motionFrom = 0;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (leaderboardOpen) {
            if (horizontal != 0 || vertical != 0) {
                // The sign of horizontal plus vertical decides the direction: a positive sum such
                // as vertical 1 moves back by one.
                leaderboard.move(horizontal + vertical > 0 ? -1 : 1, session.leaderboard.size());
            }
            return true;
        }
        if (session.selection.phase() == MapSelection.Phase.SONG && vertical != 0) {
            moveSong(vertical > 0 ? -1 : 1);
        } else if (session.selection.phase() == MapSelection.Phase.DIFFICULTY
                && (horizontal != 0 || vertical != 0)) {
            session.selection.moveDifficulty(horizontal + vertical > 0 ? -1 : 1);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Other buttons are consumed without effect.
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return true;
        }
        ArtboardViewport viewport = ArtboardViewport.fill(width, height, SelectorRenderer.ART_W, SelectorRenderer.ART_H);
        float x = viewport.artX(event.x()), y = viewport.artY(event.y());
        MapSelection state = session.selection;
        if (leaderboardOpen) {
            leaderboard.click(x, y, session.leaderboard.size());
        } else if (SearchBox.at(x, y)) {
            // A click on the field opens it without swallowing a character, unlike the T shortcut.
            search.open();
        } else {
            // A click anywhere else closes the field.
            search.close();
            float motion = songMotion(), tray = trayOpen();
            if (state.phase() == MapSelection.Phase.SONG) {
                // Hit testing uses the motion and tray values of this moment, matching where the
                // cards are drawn.
                int index = renderer.songAt(x, y, state, motion, tray);
                // Clicking the focused card opens its difficulties; clicking another card only
                // selects it.
                if (index == state.songIndex()) {
                    openDifficulties();
                } else if (index >= 0) {
                    selectSong(index);
                }
            } else {
                int index = SelectorRenderer.difficultyAt(x, y, state, tray);
                // Likewise, clicking the selected tile confirms and clicking another tile selects
                // it.
                if (index == state.difficultyIndex()) {
                    session.confirm();
                } else if (index >= 0) {
                    state.selectDifficulty(index);
                }
            }
        }
        return true;
    }

    private void moveSong(int step) {
        if (!session.selection.hasSongs()) {
            return;
        }
        // The current offset is read before moving so the wheel continues from where it is drawn:
        // at rest with step 1, the motion starts at 1 and eases back to 0.
        float current = songMotion();
        session.selection.moveSong(step);
        beginSongMotion(current + step);
    }

    private void selectSong(int target) {
        int count = session.selection.songs().size();
        // Takes the shorter way round the wrapping list: with 10 songs, going from 1 to 9 gives 8,
        // which exceeds 5 and becomes -2.
        int shortestDelta = target - session.selection.songIndex();
        if (shortestDelta > count / 2) {
            shortestDelta -= count;
        }
        if (shortestDelta < -count / 2) {
            shortestDelta += count;
        }
        session.selection.selectSong(target);
        beginSongMotion(Math.max(-2.5f, Math.min(2.5f, songMotion() + shortestDelta)));
    }

    private void beginSongMotion(float from) {
        // Capped at 2.5 cards either way so a long jump does not spin the wheel far.
        motionFrom = Math.max(-2.5f, Math.min(2.5f, from));
        motionStarted = System.nanoTime();
    }

    private float songMotion() {
        if (motionStarted == 0) {
            return 0;
        }
        // The motion lasts 480 ms; t is the elapsed fraction of that.
        float t = Math.min(1, (System.nanoTime() - motionStarted) / 480_000_000f);
        if (t >= 1) {
            motionStarted = 0;
            motionFrom = 0;
            return 0;
        }
        // Decays as from·(1 + 10t)·e^(-10t): it equals from at t = 0, is about 0.04·from at t =
        // 0.5 and about 0.0005·from at t = 1, where it is snapped to 0.
        return motionFrom * (1 + 10 * t) * (float) Math.exp(-10 * t);
    }

    private void openDifficulties() {
        if (!session.selection.hasSongs()) {
            return;
        }
        // Leave the search field before opening the tray.
        search.close();
        // The phase changes first, then the tray animates open.
        session.selection.chooseDifficulty();
        animateTray(1);
    }

    private void closeDifficulties() {
        session.selection.backToSongs();
        animateTray(0);
    }

    /// Starts easing the tray from its current openness toward `target`.
    private void animateTray(float target) {
        // Starting from the current openness lets a reversal mid-animation continue smoothly
        // instead of jumping.
        trayFrom = trayOpen();
        trayTarget = target;
        trayStarted = System.nanoTime();
    }

    private float trayOpen() {
        if (trayStarted == 0) {
            return trayTarget;
        }
        // The tray animation lasts 300 ms.
        float t = Math.min(1, (System.nanoTime() - trayStarted) / 300_000_000f);
        if (t >= 1) {
            trayStarted = 0;
            return trayTarget;
        }
        // Smoothstep easing: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5, with zero slope at both
        // ends.
        float eased = t * t * (3 - 2 * t);
        return trayFrom + (trayTarget - trayFrom) * eased;
    }

    @Override
    public void onClose() {
        // Closing the screen goes through the same cancel path as Escape on an unfiltered list.
        JukeClient.cancelSelector();
    }
}
