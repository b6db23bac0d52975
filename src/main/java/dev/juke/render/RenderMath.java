package dev.juke.render;

/** Small colour and number helpers shared by the renderers. */
public final class RenderMath {
    private RenderMath() {
    }

    /**
     * Blends two ARGB colours channel by channel, alpha included; {@code t} is clamped to 0..1.
     * For example, mixing 0x00000000 and 0xFFFFFFFF at 0.5 gives 0x80808080.
     */
    public static int mix(int a, int b, float t) {
        float k = clamp01(t);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** {@code rgb} with its alpha byte replaced; {@code alpha} is clamped to 0..255. */
    public static int withAlpha(int rgb, int alpha) {
        return (Math.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** 0 at {@code startMs}, rising to 1 over {@code lengthMs}; -1 before the start and once it is over. */
    static float progress(int startMs, int timeMs, int lengthMs) {
        long age = (long) timeMs - startMs;
        if (age < 0 || age >= lengthMs) return -1;
        return age / (float) lengthMs;
    }

    /** {@code v} held to 0..1. */
    public static float clamp01(float v) {
        return Math.clamp(v, 0f, 1f);
    }

    /** Straight-line interpolation; {@code t} is not clamped. */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
