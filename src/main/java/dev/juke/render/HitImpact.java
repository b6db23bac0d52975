package dev.juke.render;

/** The short flash of the lane that was hit last. */
public final class HitImpact {
    /** Length of the flash. */
    private static final int FLASH_MS = 180;

    private HitImpact() {
    }

    /** 0 at the hit, rising to 1 as the flash ends; -1 before the hit and once it is over. */
    public static float progress(int lastHitTimeMs, int timeMs) {
        return RenderMath.progress(lastHitTimeMs, timeMs, FLASH_MS);
    }
}
