package dev.juke.game;

import dev.juke.chart.Chart;
import dev.juke.chart.Note;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Judges one player's lane presses against a chart and keeps their score. Times are song
 * milliseconds and never go backwards between resets. A tap is judged by its press; a hold is
 * judged twice: its head by the press, its tail by holding until the end (PERFECT) or letting
 * go early (MISS).
 */
public final class RhythmEngine {
    /** Note states for {@link #state(int)}. */
    public static final int PENDING = 0, HIT = 1, HOLDING = 2, HELD = 3, MISSED = 4, BROKEN = 5;
    /** Judging windows: the largest distance from the note time for each grade. */
    public static final int PERFECT_MS = 45, GREAT_MS = 90, GOOD_MS = 135;
    /** A hold released this close to its end counts as kept. */
    public static final int RELEASE_GRACE_MS = 100;
    /** Recent hits kept for the highway's sparks. */
    private static final int RECENT_HITS = 16;
    private static final int NEVER_MS = -10_000;
    private static final int LANES = 4;

    /** A hit as the highway draws it. */
    public record HitEvent(int time, int lane, Judgement judgement) {}

    public final Score score = new Score();
    public int lastHitTime = NEVER_MS;
    public int lastHitLane = -1;
    /** Null until the first judgement. */
    public Judgement lastJudgement;
    public int lastJudgementTime = NEVER_MS;

    private final List<Note> notes;
    /** Indexes into notes, per lane, in time order. */
    private final int[][] lanes = new int[LANES][];
    /** Per lane, the first position in {@link #lanes} that may still be pending. */
    private final int[] cursor = new int[LANES];
    private final int[] states;
    private final boolean[] down = new boolean[LANES];
    private final int[] lastPress = new int[LANES];
    /** Per lane, the hold being held, or -1. */
    private final int[] holding = new int[LANES];
    private final ArrayDeque<HitEvent> hits = new ArrayDeque<>();
    private int clock = NEVER_MS;

    public RhythmEngine(Chart chart) {
        notes = chart.notes();
        states = new int[notes.size()];
        List<List<Integer>> byLane = new ArrayList<>();
        for (int lane = 0; lane < LANES; lane++) byLane.add(new ArrayList<>());
        for (int i = 0; i < notes.size(); i++) byLane.get(notes.get(i).lane()).add(i);
        for (int lane = 0; lane < LANES; lane++) lanes[lane] = byLane.get(lane).stream().mapToInt(Integer::intValue).toArray();
        reset();
    }

    /** Starts a fresh run: every note pending, no lane down, a zero score. */
    public void reset() {
        Arrays.fill(states, PENDING);
        Arrays.fill(cursor, 0);
        Arrays.fill(down, false);
        Arrays.fill(lastPress, NEVER_MS);
        Arrays.fill(holding, -1);
        hits.clear();
        score.reset();
        lastHitTime = NEVER_MS;
        lastHitLane = -1;
        lastJudgement = null;
        lastJudgementTime = NEVER_MS;
        clock = NEVER_MS;
    }

    /** Misses notes whose window has passed and completes holds held to their end. */
    public void advance(int timeMs) {
        clock = Math.max(clock, timeMs);
        for (int lane = 0; lane < LANES; lane++) {
            int hold = holding[lane];
            if (hold >= 0 && clock >= notes.get(hold).endMs()) completeHold(lane, clock);
            int[] order = lanes[lane];
            while (cursor[lane] < order.length) {
                int i = order[cursor[lane]];
                if (states[i] == PENDING) {
                    if (notes.get(i).timeMs() + GOOD_MS >= clock) break;
                    miss(i, clock);
                }
                cursor[lane]++;
            }
        }
    }

    /** A press or release of a lane; a press judges the nearest pending note of the lane within the window. */
    public void input(int lane, boolean pressed, int timeMs) {
        if (lane < 0 || lane >= LANES || down[lane] == pressed) return;
        advance(timeMs);
        down[lane] = pressed;
        if (!pressed) {
            int hold = holding[lane];
            if (hold < 0) return;
            if (clock >= notes.get(hold).endMs() - RELEASE_GRACE_MS) {
                completeHold(lane, clock);
            } else {
                holding[lane] = -1;
                states[hold] = BROKEN;
                judge(Judgement.MISS, lane, clock);
            }
            return;
        }
        lastPress[lane] = clock;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        int[] order = lanes[lane];
        for (int k = cursor[lane]; k < order.length; k++) {
            Note note = notes.get(order[k]);
            if (note.timeMs() > clock + GOOD_MS) break;
            int distance = Math.abs(note.timeMs() - clock);
            if (states[order[k]] == PENDING && distance < bestDistance) {
                best = order[k];
                bestDistance = distance;
            }
        }
        if (best < 0) return;
        Judgement grade = bestDistance <= PERFECT_MS ? Judgement.PERFECT
                : bestDistance <= GREAT_MS ? Judgement.GREAT : Judgement.GOOD;
        judge(grade, lane, clock);
        if (notes.get(best).durationMs() > 0) {
            states[best] = HOLDING;
            holding[lane] = best;
        } else {
            states[best] = HIT;
        }
    }

    /** Lets go of every lane that is down. */
    public void releaseAll(int timeMs) {
        for (int lane = 0; lane < LANES; lane++) input(lane, false, timeMs);
    }

    /** Ends the run: every note still open is judged. Running it again changes nothing. */
    public void finish() {
        // The song is over, so a hold still held has been kept to its end.
        for (int lane = 0; lane < LANES; lane++) if (holding[lane] >= 0) completeHold(lane, clock);
        for (int i = 0; i < states.length; i++) if (states[i] == PENDING) miss(i, clock);
    }

    public boolean down(int lane) {
        return down[lane];
    }

    /** The song time of the lane's last press. */
    public int lastPressTime(int lane) {
        return lastPress[lane];
    }

    /** The state of note {@code noteIndex} of the chart, one of PENDING..BROKEN. */
    public int state(int noteIndex) {
        return states[noteIndex];
    }

    /** The latest hits, oldest first. */
    public Iterable<HitEvent> hitEvents() {
        return hits;
    }

    private void completeHold(int lane, int timeMs) {
        int hold = holding[lane];
        holding[lane] = -1;
        states[hold] = HELD;
        judge(Judgement.PERFECT, lane, timeMs);
    }

    /** A missed note: a hold loses its tail too. */
    private void miss(int note, int timeMs) {
        states[note] = MISSED;
        if (notes.get(note).durationMs() > 0) score.add(Judgement.MISS);
        judge(Judgement.MISS, notes.get(note).lane(), timeMs);
    }

    private void judge(Judgement judgement, int lane, int timeMs) {
        score.add(judgement);
        lastJudgement = judgement;
        lastJudgementTime = timeMs;
        if (judgement == Judgement.MISS) return;
        lastHitTime = timeMs;
        lastHitLane = lane;
        if (hits.size() == RECENT_HITS) hits.removeFirst();
        hits.addLast(new HitEvent(timeMs, lane, judgement));
    }
}
