package dev.juke.render;

/** Fixed per-particle randomness: the same inputs give the same value every frame. */
final class Sparks {
    private Sparks() {
    }

    /** A value in 0..1 for a (group, particle, channel) triple. */
    static float unit(int group, int particle, int channel) {
        int h = group * 0x9E3779B1 + particle * 0x85EBCA77 + channel * 0xC2B2AE3D;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return (h >>> 8) / (float) (1 << 24);
    }

    /** How much of a spark is left at {@code t}: full at the start, out at the end. */
    static float fade(float t) {
        float rest = 1 - RenderMath.clamp01(t);
        return rest * rest;
    }
}
