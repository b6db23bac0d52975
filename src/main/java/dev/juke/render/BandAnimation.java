package dev.juke.render;

import dev.juke.game.Instrument;

/**
 * Arm and body motion for the band's other instruments: keys, voice and drums. Guitarists move
 * through {@link PerformerAnimation} instead. Presses drive the hands; the drummer also keeps the
 * beat with a nod and a kick.
 */
public final class BandAnimation {
    private BandAnimation() {
    }

    /** Radians added to each arm's rotations. */
    public record Arms(float rightX, float rightY, float rightZ, float leftX, float leftY, float leftZ) {
    }

    /**
     * Radians: {@code nod} tips the head down, {@code kick} lifts the right leg, and each stick
     * turns about its wrist.
     */
    public record DrumBody(float nod, float kick, float leftStick, float rightStick) {
    }

    /**
     * The arms at {@code timeMs}; null for the guitar, with no instrument, and before the first
     * note or after the last, where the arms keep the game's pose. Lanes 0 and 1 belong to the
     * left hand, 2 and 3 to the right.
     */
    public static Arms sample(Instrument instrument, int timeMs, int[] lastPress, int firstNoteMs, int lastNoteEndMs) {
        if (instrument == null || instrument == Instrument.GUITAR || timeMs < firstNoteMs || timeMs > lastNoteEndMs) {
            return null;
        }
        int left = latest(lastPress, 0, 2), right = latest(lastPress, 2, 4);
        float leftHit = left < 0 ? 0 : PerformerAnimation.stroke(timeMs - (long) lastPress[left]);
        float rightHit = right < 0 ? 0 : PerformerAnimation.stroke(timeMs - (long) lastPress[right]);
        return switch (instrument) {
            // Hands over the keys dip on each press; the lane pressed moves the hand across.
            case ELECTRIC_PIANO -> new Arms(0.25f * rightHit - 0.2f, right == 3 ? -0.12f : 0.12f, 0,
                    0.25f * leftHit - 0.2f, left == 0 ? 0.12f : -0.12f, 0);
            // The microphone stays at the mouth; the free hand gestures with the presses.
            case VOICE -> new Arms(-1.2f, -0.35f, 0, -0.3f - 0.5f * Math.max(leftHit, rightHit), 0, -0.15f);
            // Sticks over the kit, each arm striking down with its lanes.
            case DRUMS -> new Arms(0.35f * rightHit - 0.7f, -0.2f, 0, 0.35f * leftHit - 0.7f, 0.2f, 0);
            case GUITAR -> null;
        };
    }

    /**
     * The drummer's nod and kick on the beat and stick strikes on the presses; all still before
     * the first note and after the last.
     */
    public static DrumBody drumBody(int timeMs, int bpm, int[] lastPress, int firstNoteMs, int lastNoteEndMs) {
        if (timeMs < firstNoteMs || timeMs > lastNoteEndMs) return new DrumBody(0, 0, 0, 0);
        float beat = bpm <= 0 ? 0.5f : Math.floorMod((long) timeMs * bpm, 60_000L) / 60_000f;
        float nod = (float) (0.12 * (0.5 + 0.5 * Math.cos(2 * Math.PI * beat)));
        // The bass drum lands on each beat: the foot drops at once and lifts over a fifth of it.
        float kick = beat < 0.2f ? 0.35f * (1 - beat / 0.2f) : 0;
        int left = latest(lastPress, 0, 2), right = latest(lastPress, 2, 4);
        float leftStick = left < 0 ? 0 : 0.7f * PerformerAnimation.stroke(timeMs - (long) lastPress[left]);
        float rightStick = right < 0 ? 0 : 0.7f * PerformerAnimation.stroke(timeMs - (long) lastPress[right]);
        return new DrumBody(nod, kick, leftStick, rightStick);
    }

    /** The lane in [from, to) pressed last, or -1 when the array has none of them. */
    static int latest(int[] lastPress, int from, int to) {
        int lane = -1;
        for (int i = from; i < Math.min(to, lastPress.length); i++) {
            if (lane < 0 || lastPress[i] > lastPress[lane]) lane = i;
        }
        return lane;
    }
}
