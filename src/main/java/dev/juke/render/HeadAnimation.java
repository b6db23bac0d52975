package dev.juke.render;

/** The performer's head bobbing to the beat; drummers nod through their own body animation instead. */
public final class HeadAnimation {
    /** Deepest nod and widest sway, in degrees. */
    private static final float NOD = 7, SWAY = 4;

    private HeadAnimation() {
    }

    /** Degrees added to the avatar's look: pitch (positive looks down) and yaw. */
    public record Pose(float pitch, float yaw) {
    }

    /**
     * Head down on each beat and back up between, with a slow side to side sway over two beats.
     * A bpm of 0 or less holds the head still.
     */
    public static Pose sample(int timeMs, int bpm) {
        if (bpm <= 0) return new Pose(0, 0);
        double beat = Math.floorMod((long) timeMs * bpm, 60_000L) / 60_000.0;
        double bar = Math.floorMod((long) timeMs * bpm, 120_000L) / 120_000.0;
        float pitch = (float) (NOD * (0.5 + 0.5 * Math.cos(2 * Math.PI * beat)));
        float yaw = (float) (SWAY * Math.sin(2 * Math.PI * bar));
        return new Pose(pitch, yaw);
    }
}
