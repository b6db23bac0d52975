package dev.juke.client;

import dev.juke.game.Instrument;
import dev.juke.render.ArtboardViewport;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Lobby screen: the member list, the picked song and, for the admin, the rule
 * controls and Start. Holding Escape for a second leaves the lobby.
 */
public final class LobbyScreen extends JukeScreen {
    private static final int ART_W = 960, ART_H = 540;
    /** Selectable restart limits — slider steps; -1 is unlimited. */
    private static final int[] RESTART_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1};
    private static final float SONG_SIZE = 0.85f, STAR_GAP = 2f, STAR_SPACE = 10f;
    private static final float X = 250f, W = 460f, PAD = 20f, ROW_H = 26f,
        LIST_OFFSET = 74f, MAX_ROWS = 6f;
    /** Furthest restart position — the slider's right end is unlimited. */
    private static final int LAST_RESTART = RESTART_VALUES.length - 1;
    private static final float SLIDER_H = 20f, TOGGLE_TEXT = 0.72f, TRACK_X = 488f, TRACK_W = 140f,
        TOGGLE_W = 90f, TOGGLE_H = 22f, START_X = 600f, START_W = 90f;
    /** Rows actually drawn — grows to [MAX_ROWS], then "+N more". */
    private int rows() {
        // Caps at MAX_ROWS (6); with 9 members rows() is 6 and three are summarised in the "+N
        // more" line.
        return (int) Math.min(session.members.size(), MAX_ROWS);
    }
    /** Height of the "+N more" line — zero while every member fits. */
    private float moreHeight() {
        // Compares against rows(), so this is 16 exactly when some members are not drawn.
        return session.members.size() > rows() ? 16f : 0f;
    }
    /** Y where the area below the member list starts. */
    private float footerTop() {
        // Must stay in step with height(): both sum LIST_OFFSET, the rows, the "+N more" line and
        // the 8-unit gap, or the footer drifts off the panel.
        return top() + LIST_OFFSET + rows() * ROW_H + moreHeight() + 8f;
    }
    /** Total panel height: grows with the member rows, the inline panel depends on admin. */
    private float height() { int inH = session.isAdmin() ? 100 : 22; return LIST_OFFSET + rows() * ROW_H + moreHeight() + 8f + inH + 24f; }
    /**
     * Recomputed every call, so the panel re-centres vertically whenever the member count or admin
     * status changes.
     */
    private float top() { return (ART_H - height()) / 2f; }
    /** Y where the admin panel starts. */
    private float cfgY() { return footerTop(); }
    /** Y where the Start button starts. */
    private float startY() { return cfgY() + 34f; }

    /** Hold-ESC latch — 1 second to leave. */
    private static final long HOLD_NANOS = 1_000_000_000L;
    private long holdStart;
    /**
     * One formatter per visible row, indexed like the drawn rows, so there are exactly MAX_ROWS of
     * them.
     */
    private final NumberText[] points =
        NumberText.row((int) MAX_ROWS);
    /** The song's display line, built once per lobby state instead of every frame. */
    private String songTitle, songArtist, songLine;

    public final LobbySession session;

public LobbyScreen(LobbySession session) { super(Component.literal("Juke!")); this.session = session; }

@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
    Ink.newFrame();
    ArtboardViewport v = ArtboardViewport.fill(this.width, this.height, ART_W, ART_H);
    Ink.push(g);
    Ink.scale(g, v.scaleX(), v.scaleY());
    Ink.rect(g, 0, 0, ART_W, ART_H, Ink.OVERLAY);

    float y = top(), h = height();
    MenuSkin.panel(g, X, y, W, h);
    drawHeader(g);
    drawList(g);
    if (session.isAdmin()) drawAdminPanel(g);
    else drawWaiting(g);

    Ink.text(g, this.font, I18n.get("gui.juke.lobby.leaveHint"), ART_W / 2f, y + h - 22, TOGGLE_TEXT, MenuSkin.SOFT, true);
    // holdStart of 0 means Escape is not held; the bar only shows during a hold.
    if (holdStart != 0L) {
        MenuSkin.row(g, 420, y + h - 12, 120, 8, false);
        Ink.rect(g, 423, y + h - 9, 114f * held(), 2, MenuSkin.LIME);
    }
    Ink.pop(g);
}

/**
 * Nanoseconds to seconds, clamped so the progress bar never overflows its 114-unit width.
 */
private float held() { return Math.min(1f, (System.nanoTime() - holdStart) / (float) HOLD_NANOS); }

@Override public void tick() {
    // Hold-ESC fills -> a deliberate leave, back to the no-lobby menu.
    if (holdStart != 0L && held() >= 1f) {
        // Reset before leaving so a second tick cannot trigger another leave.
        holdStart = 0L;
        JukeClient.leaveLobby();
    }
}

private void drawHeader(GuiGraphicsExtractor g) {
    float y = top();
    MenuSkin.outlined(g, this.font, I18n.get("gui.juke.lobby.title", session.code), X + PAD, y + 24, 1.2f, 0xFFFFFFFF, false);
    // The chart button only opens an admin's picker, so only admins see it.
    if (session.isAdmin()) {
        MenuSkin.row(g, X + W - PAD - 120, y + 18, 120, 26, false);
        MenuSkin.outlined(g, this.font, I18n.get("gui.juke.lobby.pickSong"), X + W - PAD - 60, y + 26, 0.8f, 0xFFFFFFFF, true);
    }
    if (session.chartId != null) {
        float starsW = Ink.starRatingWidth(this.font, SONG_SIZE, STAR_GAP);
        String line = TextFit.ellipsize(this.font, songLine(), SONG_SIZE,
            W - PAD - STAR_SPACE - starsW - PAD);
        Ink.text(g, this.font, line, X + PAD, y + 50, SONG_SIZE, MenuSkin.LIME, false);
        // The stars are placed after the ellipsized text's real width, not the full line width, so
        // they stay beside the shortened title.
        Ink.starRating(g, this.font, X + PAD + Ink.textWidth(this.font, line, SONG_SIZE) + STAR_SPACE + starsW / 2, y + 49,
            session.chartStars, SONG_SIZE, STAR_GAP, 0xFFFFFFFF, MenuSkin.SOFT);
    } else Ink.text(g, this.font, I18n.get("gui.juke.lobby.noSong"), X + PAD, y + 50, SONG_SIZE, MenuSkin.SOFT, false);
}

/** The header's song line, rebuilt only when the title or artist actually changes. */
private String songLine() {
    // Reference comparison is deliberate: apply() assigns new strings per server message, so a
    // changed reference marks a new state and avoids concatenating every frame.
    if (session.chartTitle != songTitle || session.chartArtist != songArtist) {
        songTitle = session.chartTitle;
        songArtist = session.chartArtist;
        songLine = songTitle + " — " + songArtist;
    }
    return songLine;
}

private void drawList(GuiGraphicsExtractor g) {
    UUID me = localId();
    float x = X + PAD, listW = W - 2 * PAD;
    // Only the first rows() members are drawn, so points[i] stays within its MAX_ROWS entries.
    for (int i = 0; i < rows(); i++) {
        LobbySession.Member m = session.members.get(i);
        float ry = top() + LIST_OFFSET + i * ROW_H;
        // me is null without a local player; equals(null) is then false, so no row is highlighted.
        boolean mine = m.id().equals(me);
        MenuSkin.row(g, x, ry, listW, ROW_H - 4, mine);
        Ink.playerHead(g, PlayerHeads.skin(m.id()), x + 5, ry + 3, 16);
        Ink.text(g, this.font, m.name(), x + 30, ry + 6, 0.8f, Ink.WHITE, false);
        if (m.id().equals(session.admin)) Ink.star(
            g, this.font, x + 30 + Ink.textWidth(this.font, m.name(), 0.8f) + 6, ry + 5, 0.8f, Ink.AMBER);
        Ink.text(g, this.font, instrumentLabel(m.instrument()), x + 190, ry + 6, 0.75f,
            mine ? MenuSkin.LIME : MenuSkin.SOFT, false);
        String ps = points[i].grouped(m.totalPoints());
        Ink.text(g, this.font, ps, x + listW - 8 - Ink.textWidth(this.font, ps, 0.75f), ry + 6, 0.75f, Ink.AMBER, false);
    }
    if (moreHeight() > 0) {
        Ink.text(g, this.font, I18n.get("gui.juke.lobby.more", session.members.size() - rows()),
            X + PAD, top() + LIST_OFFSET + rows() * ROW_H + 2, TOGGLE_TEXT, MenuSkin.SOFT, false);
    }
}

/** A non-admin member — rules are the admin's call, so only the wait shows. */
private void drawWaiting(GuiGraphicsExtractor g) {
    Ink.text(g, this.font, I18n.get("gui.juke.lobby.waitingForAdmin"), ART_W / 2f,
        footerTop() + 4, 0.8f, MenuSkin.SOFT, true);
}

private void drawAdminPanel(GuiGraphicsExtractor g) {
    float cy = cfgY();
    int ri = restartIndex();
    String rv = restartLabel(RESTART_VALUES[ri]);
    Ink.text(g, this.font, I18n.get("gui.juke.lobby.restartLimit"), X + PAD, cy + 4, 0.8f, Ink.WHITE, false);
    MenuSkin.slider(g, TRACK_X, cy + 2, TRACK_W, SLIDER_H, (float) ri / LAST_RESTART, false);
    Ink.text(g, this.font, rv, TRACK_X + TRACK_W + 12, cy + 4, 0.75f, MenuSkin.LIME, false);
    toggle(g, X + PAD, cy + 34, I18n.get("gui.juke.lobby.saveScore"), session.saveScoreOnLeave);
    toggle(g, X + PAD, cy + 64, I18n.get("gui.juke.lobby.teleport"), session.teleportFormation);
    // Start needs a song; without one it is drawn greyed out.
    boolean canStart = session.chartId != null;
    MenuSkin.row(g, START_X, startY(), START_W, 52, canStart);
    MenuSkin.outlined(g, this.font, I18n.get("gui.juke.lobby.start"),
        START_X + START_W / 2f, startY() + 21, 0.9f, canStart ? MenuSkin.LIME : MenuSkin.DIM, true);
}

private void toggle(GuiGraphicsExtractor g, float x, float cy, String label, boolean on) {
    // Centre the caption against the toggle cell.
    Ink.text(g, this.font, label, x, Ink.textTop(cy, TOGGLE_H, 0.8f), 0.8f, 0xFFFFFFFF, false);
    MenuSkin.toggle(g, this.font, TRACK_X, cy, TOGGLE_W, TOGGLE_H, on, false, TOGGLE_TEXT);
}

@Override public boolean mouseClicked(MouseButtonEvent ev, boolean doubleClick) {
    // Non-left clicks are consumed and ignored.
    if (ev.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;
    float mx = artX(ev.x()), my = artY(ev.y());
    float x = X + PAD;
    // The button is shown to admins only — a player's click must not hit the picker.
    if (session.isAdmin() && mx >= X + W - PAD - 120 && mx <= X + W - PAD
        && my >= top() + 18 && my <= top() + 44) {
        session.pickSong();
        return true;
    }
    // Clicking the instrument column of your own row cycles your instrument;
    // any click on a member row is consumed.
    UUID me = localId();
    for (int i = 0; i < rows(); i++) {
        float ry = top() + LIST_OFFSET + i * ROW_H;
        // Rows are ROW_H - 4 tall; the 4-unit gap between rows falls through to the next checks.
        if (my < ry || my > ry + ROW_H - 4) continue;
        LobbySession.Member m = session.members.get(i);
        if (m.id().equals(me) && mx >= x + 190 && mx <= x + 300) {
            Instrument[] all = Instrument.values();
            // Wraps from the last instrument back to the first.
            session.setInstrument(all[(m.instrument().ordinal() + 1) % all.length]);
        }
        return true;
    }
    if (session.isAdmin()) {
        float cy = cfgY();
        // Toggle hit area is the toggle cell's width, narrower than the slider track.
        boolean col = mx >= TRACK_X && mx <= TRACK_X + TOGGLE_W;
        if (my >= cy - 2 && my <= cy + SLIDER_H + 2 && mx >= TRACK_X && mx <= TRACK_X + TRACK_W) dragSlider(mx);
        else if (my >= cy + 34 && my <= cy + 34 + TOGGLE_H && col) {
            // Every config change resends all three settings, keeping the current values for the
            // untouched ones.
            session.setConfig(RESTART_VALUES[restartIndex()], !session.saveScoreOnLeave, session.teleportFormation);
        } else if (my >= cy + 64 && my <= cy + 64 + TOGGLE_H && col) {
            session.setConfig(RESTART_VALUES[restartIndex()], session.saveScoreOnLeave, !session.teleportFormation);
        } else if (session.chartId != null
            && mx >= START_X && mx <= START_X + START_W && my >= startY() && my <= startY() + 52) {
            session.start();
        }
    }
    return true;
}

@Override public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
    if (session.isAdmin() && ev.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
        float mx = artX(ev.x()), my = artY(ev.y());
        // The drag band is 4 units taller on each side than the click band, so a drag slightly off
        // the track keeps moving it.
        if (my >= cfgY() - 6 && my <= cfgY() + SLIDER_H + 6) dragSlider(mx);
    }
    return true;
}

/** Sets the restart limit from a slider x position, step by step. */
private void dragSlider(float mx) {
    // Rounds to the nearest step; with 11 gaps each step spans about 12.7 units of the 140-unit
    // track.
    int i = Math.round(MenuSkin.sliderFraction(mx, TRACK_X, TRACK_W) * LAST_RESTART);
    // Sends only when the step changes, so dragging within one step sends nothing.
    if (i != restartIndex()) {
        session.setConfig(RESTART_VALUES[i], session.saveScoreOnLeave, session.teleportFormation);
    }
}

/** The slider position matching the current limit — the unlimited end when off-grid. */
private int restartIndex() {
    for (int i = 0; i < RESTART_VALUES.length; i++) {
        if (RESTART_VALUES[i] == session.restartLimit) return i;
    }
    // A limit not in RESTART_VALUES, such as 15, shows as unlimited and is resent as -1 on the
    // next toggle change.
    return LAST_RESTART;
}

private static String restartLabel(int v) {
    return v == 0 ? I18n.get("gui.juke.lobby.restartNone") : v == -1 ? I18n.get("gui.juke.lobby.restartUnlimited") : Integer.toString(v);
}

private static String instrumentLabel(Instrument i) { return I18n.get("gui.juke.instrument." + i.name().toLowerCase(Locale.ROOT)); }

private UUID localId() { LocalPlayer p = Minecraft.getInstance().player; return p == null ? null : p.getUUID(); }

private float artX(double sx) { return ArtboardViewport.fill(this.width, this.height, ART_W, ART_H).artX(sx); }
private float artY(double sy) { return ArtboardViewport.fill(this.width, this.height, ART_W, ART_H).artY(sy); }

@Override public boolean keyPressed(KeyEvent ev) {
    // Only the first press starts the timer, so key repeat while held does not restart the hold.
    if (ev.key() == GLFW.GLFW_KEY_ESCAPE && holdStart == 0L) holdStart = System.nanoTime();
    return true;
}
/**
 * Releasing Escape early cancels the leave.
 */
@Override public boolean keyReleased(KeyEvent ev) { if (ev.key() == GLFW.GLFW_KEY_ESCAPE) holdStart = 0L; return true; }

/** Closing the screen leaves the lobby. */
@Override public void onClose() {
    // Any close route, not just the held Escape, leaves the lobby.
    JukeClient.leaveLobby();
}

}
