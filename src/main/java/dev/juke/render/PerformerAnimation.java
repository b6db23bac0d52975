package dev.juke.render;

/**
 * A performer's body moving to the song: the guitar strum and fretting hand, the stance, and the
 * upper body's lean and rock about the hips.
 */
public final class PerformerAnimation {
    /** Standing still: no offsets at all. */
    public static final Pose NEUTRAL = new Pose(0, 0, 0, 0, 0, 0, 0);
    /** How long a strum stroke lasts after a press. */
    private static final int STRUM_MS = 240;

    private PerformerAnimation() {
    }

    /**
     * Offsets on top of the model's own pose, all radians except {@code slide}, which moves the
     * fretting arm along x in model units.
     */
    public record Pose(float strum, float lift, float sweep, float slide, float stance, float lean, float rock) {
    }

    /** How far a part moves when the upper body swings about the hip. */
    public record Swing(float dx, float dy, float dz) {
    }

    /**
     * The pose at {@code timeMs}. While the notes run, each press strums and the last lane pressed
     * sets the fretting hand's place on the neck; the body rocks on the beat. Before the first
     * note and after the last, only a slow sway remains. {@code lastPress} holds each lane's last
     * press, -10000 when never.
     */
    public static Pose sample(int timeMs, int bpm, int[] lastPress, int firstNoteMs, int lastNoteEndMs) {
        double beat = bpm <= 0 ? 0 : Math.floorMod((long) timeMs * bpm, 60_000L) / 60_000.0;
        double bar = bpm <= 0 ? 0 : Math.floorMod((long) timeMs * bpm, 240_000L) / 240_000.0;
        float sway = (float) Math.sin(2 * Math.PI * bar);
        if (timeMs < firstNoteMs || timeMs > lastNoteEndMs) {
            return new Pose(0, 0.2f, 0.3f, 0, 0.06f, 0.03f * sway, 0);
        }
        int lane = BandAnimation.latest(lastPress, 0, lastPress.length);
        float stroke = lane < 0 ? 0 : stroke(timeMs - (long) lastPress[lane]);
        // Lanes run up the neck: lane 0 nearest the body, lane 3 farthest out.
        float along = lane < 0 ? 0 : lane - 1.5f;
        float rock = (float) (0.07 * (0.5 + 0.5 * Math.cos(2 * Math.PI * beat)));
        return new Pose(0.9f * stroke, 0.3f + 0.08f * stroke, 0.3f + 0.06f * along, 0.5f * along,
                0.12f, 0.05f * sway, rock);
    }

    /**
     * The upper body hinges at the hip (0, {@code hipY}, 0). A part pivoting at (px, py, pz) turns
     * by {@code rock} about x and then {@code lean} about z, in the order the model applies
     * the same angles; this is how far its pivot moves.
     */
    public static Swing swing(float lean, float rock, float pivotX, float pivotY, float pivotZ, float hipY) {
        float vx = pivotX, vy = pivotY - hipY, vz = pivotZ;
        float cr = (float) Math.cos(rock), sr = (float) Math.sin(rock);
        float y1 = vy * cr - vz * sr, z1 = vy * sr + vz * cr;
        float cl = (float) Math.cos(lean), sl = (float) Math.sin(lean);
        float x2 = vx * cl - y1 * sl, y2 = vx * sl + y1 * cl;
        return new Swing(x2 - vx, y2 - vy, z1 - vz);
    }

    /** A quick stroke after a press: up to full in the first quarter, then easing back. */
    static float stroke(long age) {
        if (age < 0 || age >= STRUM_MS) return 0;
        float t = age / (float) STRUM_MS;
        return t < 0.25f ? t / 0.25f : (1 - t) / 0.75f;
    }
}
