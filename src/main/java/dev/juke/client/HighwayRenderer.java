package dev.juke.client;

import dev.juke.chart.Note;
import dev.juke.game.RhythmEngine;
import dev.juke.render.BeatPulse;
import dev.juke.render.HitImpact;
import dev.juke.render.HitSparks;
import dev.juke.render.NoteRenderPolicy;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The playing field: a four-lane note highway drawn in perspective, with key caps and hit sparks. */
public final class HighwayRenderer {
    private static final int LANES = 4;
    private static final int BEATS_PER_BAR = 4;
    private static final float TOP = 106, HIT = 447, BURST = 480;
    private static final float LOOKAHEAD = 1850;

    // Horizontal center of the highway; x()/width()/y() map lane and time onto the perspective trapezoid.
    private static final float CENTER = 480;
    private static final float MIDDLE_LANE = (LANES - 1) / 2f;
    static final float KEY_Y = 460;
    private static final float TRACK_BOTTOM = 502;
    private static final float TRIM_BOTTOM = 506, FRAME_BOTTOM = 512;

    // Index of the first note that may still be drawn; reset when time runs backwards (seek/restart).
    private int firstVisible;
    private int lastTime = Integer.MIN_VALUE;

    // Road width grows linearly from the far end (TOP) to the hit line (HIT).
    private static float width(float y) {
        // Example: at TOP (106) the road is 162 wide, and at HIT (447) it is 450 wide. The formula
        // keeps growing past HIT, so the key row and the frame bottom are wider still.
        return 162 + (y - TOP) / (HIT - TOP) * 288;
    }

    private static float x(float lane, float y) {
        // Lanes are centered on MIDDLE_LANE (1.5), so lane 0 is 1.5 lane-widths left of CENTER.
        // Half-lane values such as -0.5 and 3.5 land on the outer edges, which the divider loop
        // relies on.
        return CENTER + (lane - MIDDLE_LANE) * width(y) / LANES;
    }

    // Quadratic ease so notes speed up as they approach the hit line; slightly overshoots past it.
    private static float y(float until) {
        // t is clamped to [0, 1.08], so notes more than LOOKAHEAD away sit at TOP, and past notes
        // travel at most 8% beyond the hit line. At until = 0, t = 1 and y = HIT (447); at t =
        // 1.08, y is about 504.
        float t = Math.max(0, Math.min(1.08f, 1 - until / LOOKAHEAD));
        return TOP + (HIT - TOP) * t * t;
    }

    private static final int GLOW_LAYERS = 6;

    public void render(GuiGraphicsExtractor g, Font font, ClientSession session, int time) {
        frameGlow(g, session, time);

        // Frame shadow, trim and road surface, back to front.
        Ink.beam(g, CENTER, CENTER, 100, FRAME_BOTTOM, 185, width(FRAME_BOTTOM) + 19, Ink.HUD_FRAME);
        Ink.beam(g, CENTER, CENTER, TOP, TRIM_BOTTOM, 175, width(TRIM_BOTTOM) + 6, Ink.HUD_TRIM);
        Ink.beam(g, CENTER, CENTER, 109, TRACK_BOTTOM, 163, width(TRACK_BOTTOM) - 8, Ink.HUD_TRACK);

        float hitFlash = HitImpact.progress(session.engine.lastHitTime, time);
        for (int lane = 0; lane < LANES; lane++) {
            int color = Ink.LANES[lane];
            Ink.beam(g, x(lane, TOP), x(lane, TRACK_BOTTOM), TOP, TRACK_BOTTOM, 38, width(TRACK_BOTTOM) / LANES - 4,
                    Ink.mix(color, 0xFF808080, .55f) & 0xffffff | 0x1a000000);
            int floor = session.engine.down(lane) ? 64 : 0;
            // The lane flash starts at 112 and fades to 0 as hit progress goes from 0 to 1. A
            // negative progress means there is no active flash. The flash never darkens the
            // held-key floor of 64.
            if (!session.settings.reducedMotion && lane == session.engine.lastHitLane && hitFlash >= 0) floor = Math.max(floor, Math.round(112 * (1 - hitFlash)));
            if (floor > 0) {
                Ink.gradientBeam(g, x(lane, TOP), x(lane, HIT), TOP, HIT, 35, 103, color, 0, floor);
            }
        }
        // Lane dividers.
        for (int lane = 0; lane <= LANES; lane++) {
            float lx = x(lane - 0.5f, TOP), bx = x(lane - 0.5f, TRACK_BOTTOM);
            Ink.beam(g, lx, bx, TOP, TRACK_BOTTOM, 1, 2, Ink.HUD_LINE);
        }

        // Beat lines, brighter on the first beat of each bar.
        double beatMs = 60000.0 / session.chart.bpm();
        // Starts at the last beat at or before now and stops once a beat is beyond LOOKAHEAD. A
        // bpm of zero would make beatMs infinite.
        for (int b = (int) Math.floor(time / beatMs); b * beatMs < time + LOOKAHEAD; b++) {
            float yy = y((float) (b * beatMs - time));
            // y() clamps beats near or past now to at most 1.08 of the travel, so only lines at or
            // above the hit line are drawn.
            if (yy <= HIT) Ink.rect(g, CENTER - width(yy) / 2, yy, width(yy), 1, b % BEATS_PER_BAR == 0 ? 0x66A0ABA4 : 0x2A6B7570);
        }

        List<Note> notes = session.chart.notes();
        // Time moving backwards means a seek or restart, so the scan restarts from the first note;
        // without this, notes before the old cursor would never be drawn again.
        if (time < lastTime) firstVisible = 0;
        lastTime = time;
        while (firstVisible < notes.size() && notes.get(firstVisible).endMs() < time - 180) firstVisible++;
        for (int i = firstVisible; i < notes.size(); i++) {
            Note note = notes.get(i);
            if (note.timeMs() > time + LOOKAHEAD) break;
            int state = session.engine.state(i);
            if (!NoteRenderPolicy.visible(note, state, time)) continue;
            boolean hit = NoteRenderPolicy.clipsAtHitLine(note, state, time);
            boolean broken = NoteRenderPolicy.failedHold(note, state, time);
            // Head and tail are capped at KEY_Y - 5 so overshooting gems stop just above the key
            // caps instead of sliding under them.
            float head = hit ? HIT : Math.min(KEY_Y - 5, y(note.timeMs() - time));
            float tail = Math.min(KEY_Y - 5, y(note.endMs() - time));
            int color = broken ? Ink.BROKEN : Ink.LANES[note.lane()];
            int shine = broken ? 0x668F8A9D : 0xAAFFFFFF;
            // The stem is drawn only when the tail is still above the head. Once both are clamped
            // to the same y, only the head gem remains.
            if (note.durationMs() > 0 && tail < head) {
                // Hold stem: dark outline, lane-colored body, highlight, and a half-size gem at the tail.
                Ink.beam(g, x(note.lane(), tail), x(note.lane(), head), tail, head, width(tail) / LANES * .285f, width(head) / LANES * .285f, Ink.DARK);
                Ink.beam(g, x(note.lane(), tail), x(note.lane(), head), tail, head, width(tail) / LANES * .24f, width(head) / LANES * .24f, color);
                Ink.beam(g, x(note.lane(), tail) - 2, x(note.lane(), head) - 2, tail, head, 2, 4, shine);
                gem(g, note.lane(), tail, broken, .5f);
            }
            gem(g, note.lane(), head, broken, 1);
        }

        // Hit line with its shadow.
        Ink.rect(g, 251, 450, 458, 7, 0x66000000);
        Ink.rect(g, 253, 446, 454, 3, Ink.WHITE);

        for (int k = 0; k < LANES; k++) {
            keyButton(g, font, k, KEY_Y, session.engine.down(k), KEY_LANE[k], LaneKeyMappings.label(k));
        }

        // Hit sparks: each spark draws a short trail of fading copies behind it.
        if (!session.settings.reducedMotion) for (RhythmEngine.HitEvent e : session.engine.hitEvents()) {
            float life = HitSparks.progress(e.time(), time);
            if (life < 0) continue;
            int color = Ink.LANES[e.lane()];
            float ox = x(e.lane(), BURST);
            int n = HitSparks.count(e.judgement());
            for (int p = 0; p < n; p++) {
                int core = Ink.mix(color, Ink.WHITE, HitSparks.heat(e.lane(), p));
                float size = HitSparks.size(e.lane(), p) * (1 - 0.5f * life);
                // Trails are drawn oldest first, so the current copy (trail 0) is painted on top.
                // Each older copy is 0.05 of life behind and 30% fainter.
                for (int trail = 2; trail >= 0; trail--) {
                    float past = life - trail * 0.05f;
                    // Trail copies that would be earlier than the spark's birth are skipped.
                    if (past < 0) continue;
                    float decay = HitSparks.fade(past) * (1 - 0.3f * trail);
                    float px = ox + HitSparks.dx(e.lane(), p, past), py = BURST + HitSparks.dy(e.lane(), p, past);
                    if (trail == 0) Ink.diamond(g, px, py, size * 1.7f, Ink.withAlpha(color, Math.round(55 * decay)));
                    Ink.spark(g, px, py, size * (trail == 0 ? 1.35f : .85f),
                            Ink.withAlpha(color, Math.round((trail == 0 ? 205 : 110) * decay)), p + trail);
                    if (trail == 0) Ink.diamond(g, px, py, size * .5f, Ink.withAlpha(core, Math.round(250 * decay)));
                }
            }
        }
    }

    /** Layered glow around the highway frame; outer layers are wider and fainter. */
    private static final float GLOW_DEPTH = 10;
    private static final int GLOW_ALPHA = 60;

    private static void frameGlow(GuiGraphicsExtractor g, ClientSession session, int time) {
        // With reduced motion the glow stays at a constant strength instead of pulsing with the beat.
        float pulse = session.settings.reducedMotion ? 0.35f : BeatPulse.intensity(time, session.chart.bpm());
        float frameBottomW = width(FRAME_BOTTOM) + 19;
        for (int ring = GLOW_LAYERS - 1; ring >= 0; ring--) {
            float depth = GLOW_DEPTH * (ring + 1) / GLOW_LAYERS;
            // Inner rings get the most alpha. With pulse 1, ring 0 gets 60 and ring 5 gets 10.
            // Rings are drawn from the outside in, so the stronger inner rings sit on top.
            int a = Math.round(GLOW_ALPHA * (GLOW_LAYERS - ring) / (float) GLOW_LAYERS * pulse);
            // A zero alpha, for example when the beat pulse is at rest, skips the draw entirely.
            if (a > 0) Ink.beam(g, CENTER, CENTER, 100 - depth, FRAME_BOTTOM + depth,
                    185 + depth * 2, frameBottomW + depth * 2, Ink.withAlpha(Ink.HUD_TRIM, a));
        }
    }

    /** One key button: the cap texture, then its upper-case label, sunk a little while held. */
    static void keyButton(GuiGraphicsExtractor g, Font font, float lane, float baseY, boolean down,
                        Identifier keyTex, String label) {
        keyCap(g, lane, baseY, down, keyTex);
        Ink.push(g);
        Ink.translate(g, x(lane, baseY + 13), baseY + 6 + (down ? 5 : 0));
        Ink.scale(g, 1, .8f);
        Ink.displayText(g, font, label.toUpperCase(Locale.ROOT), 0, 0, 1.9f, 0xFFFFFFFF, true);
        Ink.pop(g);
    }

    static float capX(float lane, float y) { return x(lane, y); }
    static float capWidth(float y) { return width(y) / LANES - 25; }

    private static Identifier keyTexture(String name) { return Identifier.fromNamespaceAndPath("juke", "textures/gui/menu/" + name + ".png"); }
    static final Identifier[] KEY_LANE = {keyTexture("key_0"), keyTexture("key_1"), keyTexture("key_2"), keyTexture("key_3")};
    static final Identifier KEY_RESTART = keyTexture("key_restart");
    static final Identifier KEY_CLASH = keyTexture("key_clash");
    // Source pixel sizes of the lane key caps and of the older cap style.
    private static final int KEY_SRC_W = 181, KEY_SRC_H = 73, OLD_KEY_SRC_W = 186, OLD_KEY_SRC_H = 79;
    static final float KEY_H = 41;
    // Source rows cut from the bottom of a cap, and how far a pressed cap sinks.
    private static final int KEY_CUT_PRESSED = 14, KEY_PRESS_SINK = 4;
    private static final int OLD_KEY_CUT_IDLE = 6, OLD_KEY_CUT_PRESSED = 13;
    private static final int CAP_OUTLINE_COLOR = 0xFF0B0B16;

    /** One key cap. Lane caps are drawn plain; other caps get a dark outline rim drawn from offset copies. */
    private static void keyCap(GuiGraphicsExtractor g, float lane, float baseY, boolean down, Identifier tex) {
        float capW = capWidth(baseY) + 6;
        float left = capX(lane, baseY + 12) - capW / 2, top = down ? baseY - 3 + KEY_PRESS_SINK : baseY - 3;
        // Lane caps are recognized by matching their texture against KEY_LANE, so a caller can
        // pick the cap style just by choosing the texture.
        if (isLaneCap(tex)) {
            float targetH = capW * KEY_SRC_H / KEY_SRC_W;
            // A pressed lane cap hides its bottom 14 of 73 source rows and also shifts down by
            // KEY_PRESS_SINK, so it reads as pushed in.
            float visibleFraction = (KEY_SRC_H - (down ? KEY_CUT_PRESSED : 0)) / (float) KEY_SRC_H;
            Ink.spriteTop(g, tex, left, top, capW, targetH, KEY_SRC_W, KEY_SRC_H, visibleFraction, 0xFFFFFFFF);
            return;
        }
        float targetH = capW * OLD_KEY_SRC_H / OLD_KEY_SRC_W;
        // Older caps always trim some bottom rows: 6 when idle and 13 when pressed.
        float visibleFraction = (OLD_KEY_SRC_H - (down ? OLD_KEY_CUT_PRESSED : OLD_KEY_CUT_IDLE)) / (float) OLD_KEY_SRC_H;
        // Each offset copy in RIM_WIDE is drawn in the outline color, and the white cap drawn
        // afterwards covers the middle, leaving only the rim visible.
        for (int[] o : MenuSkin.RIM_WIDE)
            Ink.spriteTop(g, tex, left + o[0], top + o[1], capW, targetH, OLD_KEY_SRC_W, OLD_KEY_SRC_H, visibleFraction, CAP_OUTLINE_COLOR);
        Ink.spriteTop(g, tex, left, top, capW, targetH, OLD_KEY_SRC_W, OLD_KEY_SRC_H, visibleFraction, 0xFFFFFFFF);
    }

    private static boolean isLaneCap(Identifier texture) {
        for (Identifier lane : KEY_LANE) {
            if (lane.equals(texture)) return true;
        }
        return false;
    }

    private static final Identifier[] NOTE_LANE = {keyTexture("note_0"), keyTexture("note_1"), keyTexture("note_2"), keyTexture("note_3")};
    private static final int NOTE_SRC_W = 120, NOTE_SRC_H = 26;
    private static final int NOTE_BROKEN = 0xFF8F8B9F;  // Tint for notes of a failed hold.

    /** A note gem sized to its lane width at the given depth, keeping the sprite's aspect ratio. */
    private void gem(GuiGraphicsExtractor g, int lane, float worldY, boolean broken, float sizeFactor) {
        // The note is 86% of the lane width scaled by sizeFactor, with the 120:26 sprite aspect
        // kept. At HIT with factor 1, that gives about 96.75 by 21.
        float w = width(worldY) / LANES * 0.86f * sizeFactor, h = w * NOTE_SRC_H / NOTE_SRC_W;
        Ink.spriteTop(g, NOTE_LANE[lane], x(lane, worldY) - w / 2, worldY - h / 2, w, h,
                NOTE_SRC_W, NOTE_SRC_H, 1, broken ? NOTE_BROKEN : 0xFFFFFFFF);
    }
}
