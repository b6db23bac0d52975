package dev.juke.render;

/**
 * Counts the elements drawn in one frame. Each element gets a stratum of its own, which keeps
 * fills and textures in paint order, until the budget runs out; after that elements share the
 * last stratum. The stage alone can emit thousands of thin fills a frame, hence the cap.
 */
public final class LayerBudget {
    /** Strata per frame. */
    private static final int MAX = 512;

    private int used;

    /** Starts a new frame with the whole budget. */
    public void reset() {
        used = 0;
    }

    /** Counts one element; true while it still gets a stratum of its own. */
    public boolean submit() {
        if (used > MAX) return false;
        used++;
        return used <= MAX;
    }
}
