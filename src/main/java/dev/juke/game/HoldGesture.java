package dev.juke.game;

/** A key that must be held for a while to act, such as leave or restart. */
public final class HoldGesture {
    private final long holdNanos;
    private boolean held;
    private boolean fired;
    private long since;

    public HoldGesture(long holdNanos) {
        this.holdNanos = holdNanos;
    }

    /** Starts timing; repeated presses while held keep the first start. */
    public void press(long now) {
        if (held) return;
        held = true;
        fired = false;
        since = now;
    }

    /** Lets go; the progress falls back to 0. */
    public void release() {
        held = false;
        fired = false;
    }

    public void reset() {
        release();
    }

    /** True once, when the key has been held long enough. */
    public boolean update(long now) {
        if (!held || fired || now - since < holdNanos) return false;
        fired = true;
        return true;
    }

    /** 0..1 of the way to acting. */
    public float progress(long now) {
        if (!held) return 0f;
        return (float) Math.min(1.0, Math.max(0, now - since) / (double) holdNanos);
    }
}
