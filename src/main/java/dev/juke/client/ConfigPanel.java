package dev.juke.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** Settings board: volume and A/V offset sliders, the reduced-motion toggle,
 * and the lane and restart keybinds. It owns layout and input only. Values
 * live in {@link ClientSettings} and are saved as they change. */
final class ConfigPanel {
    // Board face in artboard units, centred on the artboard.
    private static final float X = 150;
    /**
     * Board spans 150..810 by 45..495; click tests against these bounds reject anything outside
     * before any control is checked.
     */
    private static final float Y = 45;
    private static final float W = 660;
    private static final float H = 450;
    private static final float CENTER = 480;

    // Slider and toggle tracks.
    private static final float TRACK_W = 520;
    /**
     * Track starts at 480 - 260 = 220 and ends at 740, so it shares the board's centre axis.
     */
    private static final float TRACK_X = CENTER - TRACK_W / 2f;
    private static final float TRACK_H = 30;
    private static final float VOLUME_Y = 135;
    private static final float OFFSET_Y = 197;
    private static final float MOTION_Y = 259;
    private static final float TOGGLE_W = 160;

    // Keycap rows; the highway's key row is translated onto each of them.
    private static final float HIGHWAY_KEY_Y = HighwayRenderer.KEY_Y;
    private static final float KEYS_Y = 345;
    private static final float RESTART_Y = 431;
    private static final float KEY_H = HighwayRenderer.KEY_H;

    // Focusable rows, top to bottom; keys uses a column sub-state instead.
    private static final int VOLUME = 0;
    private static final int OFFSET = 1;
    private static final int MOTION = 2;
    private static final int KEYS = 3;
    private static final int RESTART = 4;
    private static final int ROWS = 5;

    /** Board column of the restart keycap. */
    private static final float RESTART_LANE = 1.5f;

    /** Offset range for A/V sync, in milliseconds, either way. */
    private static final int MAX_OFFSET_MS = ClientSettings.MAX_OFFSET_MS;
    /** Offset change per arrow-key step. */
    private static final int OFFSET_STEP_MS = 5;
    private static final float VOLUME_STEP = 0.05f;

    /** Size of the slider values. */
    private static final float VALUE_SIZE = 0.80f;

    /** Binding slot for the restart key. Lane keys occupy
     * {@code 0..lanes-1}. */
    private static final int RESTART_BIND = LaneKeyMappings.lanes();

    private final ClientSettings settings = ClientSettings.load();
    /** Focused row. */
    private int row;
    /** Focused keybind column. */
    private int lane;
    /** Slot awaiting a new key; -1 when not capturing. */
    private int binding = -1;
    /** Slider being dragged; -1 when none. */
    private int dragging = -1;

    // Live values: the labels must update in the same frame the input lands.
    private int offsetMs;
    private float volume;

    /**
     * Local copies start from the saved values so the first frame shows what is stored.
     */
    ConfigPanel() {
        volume = settings.volume;
        offsetMs = settings.offsetMs;
    }

    /** Paints every control and its focus ring. */
    void render(GuiGraphicsExtractor g, Font font) {
        MenuSkin.panel(g, X, Y, W, H);
        MenuSkin.title(
                g,
                font,
                I18n.get("gui.juke.config.title"),
                CENTER,
                Y + 26f
        );

        heading(g, font, I18n.get("gui.juke.config.audio"), I18n.get("gui.juke.config.volume"), VOLUME_Y - 34f);
        slider(g, font, VOLUME_Y, volume, Math.round(volume * 100f) + "%", row == VOLUME);

        MenuSkin.outlined(
                g,
                font,
                I18n.get("gui.juke.config.offset"),
                CENTER,
                OFFSET_Y - 20f,
                1.2f,
                -1,
                true
        );
        // Maps -200..+200 ms onto 0..1: e.g. +50 ms gives (50 + 200) / 400 = 0.625. Positive
        // values get an explicit plus sign.
        slider(g, font, OFFSET_Y, (offsetMs + MAX_OFFSET_MS) / (2f * MAX_OFFSET_MS),
                I18n.get("gui.juke.config.ms", offsetMs > 0 ? "+" + offsetMs : offsetMs), row == OFFSET);

        MenuSkin.outlined(
                g,
                font,
                I18n.get("gui.juke.config.motion"),
                CENTER,
                MOTION_Y - 20f,
                1.2f,
                -1,
                true
        );
        MenuSkin.toggle(g, font, CENTER - TOGGLE_W / 2f, MOTION_Y, TOGGLE_W, TRACK_H, 
                settings.reducedMotion, row == MOTION, 0.80f);

        heading(g, font, I18n.get("gui.juke.config.keybinds"), I18n.get("gui.juke.config.keys"), KEYS_Y - 38f);
        for (int i = 0; i < LaneKeyMappings.lanes(); i++) {
            key(g, font, i, i, KEYS_Y,
                    LaneKeyMappings.clashes(i) ? HighwayRenderer.KEY_CLASH : HighwayRenderer.KEY_LANE[i], 
                    LaneKeyMappings.label(i), row == KEYS && lane == i);
        }
        // While capturing, a prompt appears under the lane keys for either a lane or the restart
        // slot.
        if (binding >= 0) {
            Ink.text(g, font, I18n.get("gui.juke.config.press"), CENTER, KEYS_Y + KEY_H + 22f,
                    0.80f, MenuSkin.LIME, true);
        }

        MenuSkin.outlined(
                g,
                font,
                I18n.get("gui.juke.config.restart"),
                CENTER,
                RESTART_Y - 26f,
                1.2f,
                -1,
                true
        );
        key(
                g, font, RESTART_LANE, RESTART_BIND, RESTART_Y,
                LaneKeyMappings.restartClashes() ? HighwayRenderer.KEY_CLASH : HighwayRenderer.KEY_RESTART,
                LaneKeyMappings.restartLabel(), row == RESTART
        );
    }

    /** One slider track with its current value centred on it. */
    private void slider(GuiGraphicsExtractor g, Font font, float y, float norm, String label, boolean focused) {
        MenuSkin.slider(g, TRACK_X, y, TRACK_W, TRACK_H, norm, focused);
        MenuSkin.outlined(g, font, label, CENTER, Ink.textTop(y, TRACK_H, VALUE_SIZE), 
                VALUE_SIZE, -1, true);
    }

    /** A small upper-case caption with a large title under it, both centred
     * on the same axis. */
    private void heading(GuiGraphicsExtractor g, Font font, String caption, String title, float y) {
        Ink.text(g, font, caption.toUpperCase(Locale.ROOT), CENTER, y, 0.75f, 
                MenuSkin.SOFT, true);
        MenuSkin.outlined(g, font, title, CENTER, y + 14f, 1.2f, -1, true);
    }

    /** A rebindable keycap.
     * @param lane board column
     * @param bind binding slot it captures
     * @param y artboard y of its top edge
     * @param face keycap face texture
     * @param name key name drawn as its glyph
     * @param focused highlighted column */
    private void key(GuiGraphicsExtractor g, Font font, float lane, int bind, float y, 
            Identifier face, String name, boolean focused) {
        Ink.push(g);
        // Shift by the row's offset from the highway key row so keyButton can be called with its
        // own y.
        Ink.translate(g, 0, y - HIGHWAY_KEY_Y);
        HighwayRenderer.keyButton(
                g,
                font,
                lane,
                HIGHWAY_KEY_Y,
                binding == bind,
                face,
                name
        );
        Ink.pop(g);
        if (focused) {
            // The focus bar uses the highway's x for the lane; only y follows the row.
            float cx = HighwayRenderer.capX(lane, HIGHWAY_KEY_Y);
            float cy = y + KEY_H + 6f;
            Ink.rect(g, cx - 22f, cy, 44f, 4f, MenuSkin.LIME);
        }
    }

    /** @return whether {@code (x, y)} lies on the keycap at {@code capY} */
    private static boolean onKey(float lane, float x, float y, float capY) {
        // Hit area is the cap width plus 6 units each side, and 4 units above and below the cap
        // height.
        float half = HighwayRenderer.capWidth(HIGHWAY_KEY_Y) / 2f + 6f;
        return Math.abs(x - HighwayRenderer.capX(lane, HIGHWAY_KEY_Y)) <= half
                && y >= capY - 4f && y <= capY + KEY_H + 4f;
    }

    /** Keyboard handling: capture mode, slider adjustment, and navigation.
     * @return false when Escape should leave the screen */
    boolean keyPressed(KeyEvent event) {
        // Capture takes the very next key, including arrows and Enter, so it must run before
        // navigation.
        if (binding >= 0) {
            // Escape cancels the capture rather than binding itself.
            if (event.key() != GLFW.GLFW_KEY_ESCAPE) {
                var k = InputConstants.getKey(event);
                if (binding == RESTART_BIND) LaneKeyMappings.bindRestart(k);
                else LaneKeyMappings.bind(binding, k);
            }
            binding = -1;
            return true;
        }
        switch (event.key()) {
            // floorMod wraps: up from VOLUME lands on RESTART, down from RESTART back on VOLUME.
            case GLFW.GLFW_KEY_UP -> row = Math.floorMod(row - 1, ROWS);
            case GLFW.GLFW_KEY_DOWN -> row = Math.floorMod(row + 1, ROWS);
            case GLFW.GLFW_KEY_LEFT -> step(-1);
            case GLFW.GLFW_KEY_RIGHT -> step(1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> activate();
            case GLFW.GLFW_KEY_ESCAPE -> {
                return false;
            }
            default -> {
            }
        }
        return true;
    }

    /** Adjusts the focused row one step and persists the result. */
    private void step(int direction) {
        switch (row) {
            case VOLUME -> {
                // 0.05 per step, so 20 presses cover the whole 0..1 range.
                volume = clamp(volume + direction * VOLUME_STEP);
                settings.setVolume(volume);
            }
            case OFFSET -> {
                // 5 ms per step within ±200 ms: 80 presses from end to end.
                offsetMs = Math.clamp(offsetMs + direction * OFFSET_STEP_MS, -MAX_OFFSET_MS, MAX_OFFSET_MS);
                settings.setOffsetMs(offsetMs);
            }
            case MOTION -> {
                settings.setReducedMotion(!settings.reducedMotion);
            }
            // Left and right on the keys row pick a lane, wrapping at both ends, and never start a
            // capture.
            case KEYS -> lane = Math.floorMod(lane + direction, LaneKeyMappings.lanes());
            default -> {
            }
        }
    }

    /** Toggles or enters capture depending on the focused row. */
    private void activate() {
        switch (row) {
            case MOTION -> settings.setReducedMotion(!settings.reducedMotion);
            case KEYS -> binding = lane;
            case RESTART -> binding = RESTART_BIND;
            default -> {
            }
        }
    }

    /** Mouse handling.
     * @return whether the panel consumed the click */
    boolean mouseClicked(float x, float y) {
        // Clicks off the board go back to the caller unconsumed.
        if (x < X || x > X + W || y < Y || y > Y + H) return false;
        if (binding >= 0) {
            // A click is not a key: it cancels the capture.
            binding = -1;
            return true;
        }
        // A slider grabs the drag only from within its row band.
        for (int i = 0; i <= 1; i++) {
            float ty = i == 0 ? VOLUME_Y : OFFSET_Y;
            // Band is 6 units above and below the 30-unit track, so a slightly missed click still
            // grabs it.
            if (x >= TRACK_X && x <= TRACK_X + TRACK_W && y >= ty - 6 && y <= ty + TRACK_H + 6) {
                row = i;
                dragging = i;
                drag(x);
                return true;
            }
        }
        // Toggle hit box is 160 wide by 42 tall, from 6 above the track to 36 below its top.
        if (Math.abs(x - CENTER) <= TOGGLE_W / 2f && y >= MOTION_Y - 6 && y <= MOTION_Y + 36) {
            row = MOTION;
            settings.setReducedMotion(!settings.reducedMotion);
            return true;
        }
        // Clicking a keycap starts capture for that lane.
        for (int i = 0; i < LaneKeyMappings.lanes(); i++) {
            if (onKey(i, x, y, KEYS_Y)) {
                row = KEYS;
                lane = i;
                binding = i;
                return true;
            }
        }
        // Same for the restart keycap.
        if (onKey(RESTART_LANE, x, y, RESTART_Y)) {
            row = RESTART;
            binding = RESTART_BIND;
            return true;
        }
        // A click on empty board space is still consumed so it does not reach the screen behind.
        return true;
    }

    /** Mouse drag; moves the dragged slider to the pointer. */
    void mouseDragged(float x) {
        if (dragging >= 0) drag(x);
    }

    /** Mouse release; ends the drag and saves the final slider value. */
    void mouseReleased() {
        // Dragging changes only the live value; the setting is written once on release.
        if (dragging == VOLUME) {
            settings.setVolume(volume);
        } else if (dragging == OFFSET) {
            settings.setOffsetMs(offsetMs);
        }

        dragging = -1;
    }

    /** Moves the dragged slider to {@code x}'s position. */
    private void drag(float x) {
        float norm = MenuSkin.sliderFraction(x, TRACK_X, TRACK_W);
        if (dragging == VOLUME) volume = norm;
        else offsetMs = Math.round(norm * 2 * MAX_OFFSET_MS) - MAX_OFFSET_MS;
    }

    /** @return whether key capture is waiting for a physical key press */
    boolean binding() {
        return binding >= 0;
    }

    /** Bounds a normalised position to 0-1. */
    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
