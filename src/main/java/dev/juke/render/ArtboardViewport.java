package dev.juke.render;

/**
 * Maps the GUI-scaled window onto a fixed artboard. "Fill" stretches the artboard over the whole
 * window, each axis on its own, with the origin at the top left; screens draw through
 * {@link #scaleX()}/{@link #scaleY()} and hit test through {@link #artX}/{@link #artY}, so a
 * click lands on what was drawn under it.
 */
public final class ArtboardViewport {
    private final float scaleX, scaleY;

    private ArtboardViewport(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * The full-bleed mapping of an {@code artW} x {@code artH} artboard onto the window. A
     * minimised window reports 0x0; it is treated as 1 px so the inverse mapping never divides by
     * zero.
     */
    public static ArtboardViewport fill(int windowW, int windowH, int artW, int artH) {
        return new ArtboardViewport(Math.max(1, windowW) / (float) Math.max(1, artW),
                Math.max(1, windowH) / (float) Math.max(1, artH));
    }

    /** Artboard x under the window x. For example, 480 in a 960-wide window on a 960 artboard is 480. */
    public float artX(double windowX) {
        return (float) (windowX / scaleX);
    }

    /** Artboard y under the window y. */
    public float artY(double windowY) {
        return (float) (windowY / scaleY);
    }

    /** Window px per artboard unit across. */
    public float scaleX() {
        return scaleX;
    }

    /** Window px per artboard unit down. */
    public float scaleY() {
        return scaleY;
    }
}
