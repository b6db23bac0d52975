/*
 * Registers four lane key bindings and a restart binding through the platform, then answers key
 * matching, labels, rebinding and clash checks against them. `register` must run before any other
 * accessor, because `lane` and `restart` throw `IllegalStateException` while the fields are still
 * null. Every rebinding path sets the key, rebuilds Minecraft's key lookup with
 * `KeyMapping.resetMapping`, and saves the options at once. The clash checks count an unbound key,
 * or a key shared between any two of the five bindings, as a conflict.
 */
package dev.juke.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.juke.client.platform.ClientPlatform;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** Keyboard bindings for the lanes and the restart key. */
public final class LaneKeyMappings {
    /**
     * Indexed by lane and read for every index of `LANES` in `register` and `reset`, so both
     * arrays must keep the same length.
     */
    private static final int[] DEFAULT_KEYS = { GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_L };
    /** Default key code of the restart binding. */
    private static final int DEFAULT_RESTART = GLFW.GLFW_KEY_R;

    static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("juke", "gameplay"));
    /**
     * Entries stay null until `register` fills them, which `lane` checks before returning one.
     */
    private static final KeyMapping[] LANES = new KeyMapping[4];
    private static KeyMapping restart;

    private LaneKeyMappings() {}

    public static void register() {
        for (int lane = 0; lane < LANES.length; lane++) {
            LANES[lane] = ClientPlatform.registerKeyMapping(
                    new KeyMapping("key.juke.lane" + (lane + 1), DEFAULT_KEYS[lane], CATEGORY));
        }
        restart = ClientPlatform.registerKeyMapping(
                new KeyMapping("key.juke.restart", DEFAULT_RESTART, CATEGORY));
    }

    /**
     * An out-of-range lane throws `IllegalArgumentException` from `lane` instead of returning
     * false.
     */
    public static boolean matches(int lane, KeyEvent event) {
        return lane(lane).matches(event);
    }

    public static boolean matchesRestart(KeyEvent event) {
        return restart().matches(event);
    }

    public static String label(int lane) {
        return lane(lane).getTranslatedKeyMessage().getString();
    }

    public static String restartLabel() {
        return restart().getTranslatedKeyMessage().getString();
    }

    /**
     * Reads the array directly, so a bad lane throws `ArrayIndexOutOfBoundsException` rather than
     * the `IllegalArgumentException` of `lane`.
     */
    public static int defaultKeyCode(int lane) {
        return DEFAULT_KEYS[lane];
    }

    public static int defaultRestartKeyCode() {
        return DEFAULT_RESTART;
    }

    public static int lanes() {
        return LANES.length;
    }

    public static void bind(int lane, InputConstants.Key key) {
        lane(lane).setKey(key);
        KeyMapping.resetMapping();
        // Save the binding immediately so it survives a client restart.
        Minecraft.getInstance().options.save();
    }

    public static void bindRestart(InputConstants.Key key) {
        restart().setKey(key);
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    /**
     * All five keys go back to their defaults before a single mapping rebuild and save.
     */
    public static void reset() {
        for (int lane = 0; lane < LANES.length; lane++) {
            lane(lane).setKey(InputConstants.Type.KEYBOARD.getOrCreate(DEFAULT_KEYS[lane]));
        }
        restart().setKey(InputConstants.Type.KEYBOARD.getOrCreate(DEFAULT_RESTART));
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    /**
     * For example, with lanes 0 and 2 both on A, `clashes(0)` and `clashes(2)` are true while
     * lanes 1 and 3 stay false.
     */
    public static boolean clashes(int lane) {
        if (lane(lane).isUnbound()) return true;
        // A lane sharing the restart key would fight the restart exactly like two lanes fighting each other.
        if (sharesWithRestart(lane(lane))) return true;
        for (int other = 0; other < LANES.length; other++) {
            if (other != lane && lane(other).same(lane(lane))) {
                return true;
            }
        }
        return false;
    }

    public static boolean restartClashes() {
        if (restart().isUnbound()) return true;
        for (int lane = 0; lane < LANES.length; lane++) {
            if (sharesWithRestart(lane(lane))) return true;
        }
        return false;
    }

    /**
     * The unbound check keeps an unbound restart key from being reported as shared with a lane.
     */
    private static boolean sharesWithRestart(KeyMapping mapping) {
        return !restart().isUnbound() && mapping.same(restart());
    }

    private static KeyMapping lane(int lane) {
        if (lane < 0 || lane >= LANES.length) throw new IllegalArgumentException("Invalid lane: " + lane);
        if (LANES[lane] == null) throw new IllegalStateException("Juke!'s keys are not registered yet");
        return LANES[lane];
    }

    private static KeyMapping restart() {
        if (restart == null) throw new IllegalStateException("Juke!'s keys are not registered yet");
        return restart;
    }
}
