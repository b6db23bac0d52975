package dev.juke.render;

import java.util.List;

/** The performance camera's path: a loop of slow shots, each drifting from a start to an end pose. */
public final class CinematicPath {
    private CinematicPath() {
    }

    /**
     * One camera placement. Azimuth is in degrees from the performer's facing (0 is in front),
     * radius and height are blocks from the aim point, and framing is how many blocks the aim
     * point moves left.
     */
    public record Pose(double azimuth, double radius, double height, double framing) {
    }

    /** A shot drifts from {@code start} to {@code end}. */
    public record Shot(Pose start, Pose end) {
    }

    /**
     * The pose {@code seconds} into the loop. Each shot lasts {@code shotSeconds}, eased from its
     * start to its end; over its last {@code transitionSeconds} it blends into the next shot's
     * start, and the last shot wraps to the first.
     */
    public static Pose sample(List<Shot> shots, double seconds, double shotSeconds, double transitionSeconds) {
        int count = shots.size();
        double local = seconds % (count * shotSeconds);
        if (local < 0) local += count * shotSeconds;
        int i = Math.min(count - 1, (int) (local / shotSeconds));
        double into = local - i * shotSeconds;
        Shot shot = shots.get(i);
        Pose pose = mix(shot.start(), shot.end(), smoothstep(into / shotSeconds));
        double blendFrom = shotSeconds - transitionSeconds;
        if (transitionSeconds > 0 && into > blendFrom) {
            pose = mix(pose, shots.get((i + 1) % count).start(), smoothstep((into - blendFrom) / transitionSeconds));
        }
        return pose;
    }

    /** Azimuths turn the short way round, so 170 to -170 passes through 180, not 0. */
    private static Pose mix(Pose a, Pose b, double t) {
        double turn = ((b.azimuth() - a.azimuth()) % 360 + 540) % 360 - 180;
        return new Pose(a.azimuth() + turn * t, a.radius() + (b.radius() - a.radius()) * t,
                a.height() + (b.height() - a.height()) * t, a.framing() + (b.framing() - a.framing()) * t);
    }

    private static double smoothstep(double t) {
        double k = Math.clamp(t, 0.0, 1.0);
        return k * k * (3 - 2 * k);
    }
}
