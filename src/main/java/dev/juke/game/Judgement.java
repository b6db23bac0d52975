package dev.juke.game;

/**
 * How well a note was played. The client shows {@code judgement.juke.<lower-case name>}, looked
 * up by ordinal, so a new constant needs a new key.
 */
public enum Judgement {
    PERFECT(300, 1.0), GREAT(200, 0.75), GOOD(100, 0.5), MISS(0, 0.0);

    /** Points before the multiplier. */
    public final int points;
    /** Share of a perfect hit counted towards accuracy. */
    public final double weight;

    Judgement(int points, double weight) {
        this.points = points;
        this.weight = weight;
    }
}
