package dev.juke.game;

/**
 * A player's running score. Gson writes it into board rows, so the fields are the row's
 * "points", "combo", "maxCombo" and judgement counts.
 */
public final class Score {
    public long points;
    public int combo;
    public int maxCombo;
    public int perfect;
    public int great;
    public int good;
    public int miss;

    /** Counts one judgement: a hit adds points at the current multiplier and grows the combo; a miss breaks it. */
    public void add(Judgement judgement) {
        switch (judgement) {
            case PERFECT -> perfect++;
            case GREAT -> great++;
            case GOOD -> good++;
            case MISS -> miss++;
        }
        if (judgement == Judgement.MISS) {
            combo = 0;
            return;
        }
        points += (long) judgement.points * multiplier();
        combo++;
        maxCombo = Math.max(maxCombo, combo);
    }

    /** 1 to 8: each ten hits of combo add one. */
    public int multiplier() {
        return Math.min(8, 1 + combo / 10);
    }

    /** Percentage 0..100 of the best possible hits; 0 before anything is judged. */
    public double accuracy() {
        int judged = perfect + great + good + miss;
        if (judged == 0) return 0;
        return 100.0 * (perfect * Judgement.PERFECT.weight + great * Judgement.GREAT.weight
                + good * Judgement.GOOD.weight) / judged;
    }

    /** The letter grade for the accuracy. */
    public String rank() {
        double accuracy = accuracy();
        if (accuracy >= 95) return "S";
        if (accuracy >= 90) return "A";
        if (accuracy >= 80) return "B";
        if (accuracy >= 70) return "C";
        return "D";
    }

    public void reset() {
        points = 0;
        combo = maxCombo = perfect = great = good = miss = 0;
    }
}
