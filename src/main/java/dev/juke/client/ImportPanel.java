/*
 * Draws the import panel in one of two modes: a box for typing a numeric ID while session.progress
 * is null, and a progress view once an import exists. Each frame, render picks the mode, height
 * and vertical position. The input handlers edit the typed digits, start an import through submit,
 * or clear a finished or failed import. The eased bar value and its frame clock persist across
 * frames and are reset by submit. Wrapped failure text is cached until the reason or detail string
 * changes.
 */
package dev.juke.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

/** Drawn import view. */
final class ImportPanel {
    /**
     * mouseClicked uses these same bounds, so the click area always matches the drawn panel.
     */
    private static final float X = 150.0F;
    private static final float W = 660.0F;
    private static final float ASK_H = 230.0F;
    private static final float WORK_H = 360.0F;
    /**
     * Nine digits stay below Integer.MAX_VALUE (999,999,999 < 2,147,483,647), so parseInt in
     * submit cannot overflow.
     */
    private static final int MAX_DIGITS = 9;

    private static final int STEPS = 4;
    /**
     * Each entry is the localisation suffix of one checklist row, and the array length must equal
     * STEPS.
     */
    private static final String[] STEP_KEYS = { "find", "download", "notes", "save" };
    private static final float NAME_W = 240.0F;
    private static final float FAILURE_W = 300.0F;

    private final MenuSession session;
    private final StringBuilder typed = new StringBuilder();
    /**
     * Percentage currently drawn on the bar, carried between frames so it can ease toward the
     * reported value.
     */
    private float shown;
    /**
     * System.nanoTime of the last eased frame; zero means there is none, and frameEase then
     * assumes a 0.05 s step.
     */
    private long lastFrame;
    /**
     * Last strings passed to wrap, so the word-by-word measuring runs only when the text changes.
     */
    private String wrappedReason;
    private String wrappedDetail;
    private List<String> reasonLines = List.of();
    private List<String> detailLines = List.of();

    ImportPanel(MenuSession session) {
        this.session = session;
    }

    void render(GuiGraphicsExtractor g, Font font, float seconds) {
        boolean asking = session.progress == null;
        float h = asking ? ASK_H : WORK_H;
        float y = top(h);
        MenuSkin.panel(g, X, y, W, h);
        MenuSkin.title(g, font, I18n.get("gui.juke.import.title"), 480.0F, y + 30.0F);
        if (asking) {
            ask(g, font, y, h, seconds);
        } else {
            working(g, font, y, h, seconds);
        }
    }

    private static float top(float h) {
        // Centres the panel vertically in the art area; with ASK_H this is (ART_H - 230) / 2.
        return (MainMenuRenderer.ART_H - h) / 2.0F;
    }

    private void ask(GuiGraphicsExtractor g, Font font, float y, float h, float seconds) {
        Ink.text(g, font, I18n.get("gui.juke.import.ask"), X + 40.0F, y + 66.0F, 0.95F, -1, false);

        float fx = X + 40.0F;
        float fy = y + 88.0F;
        float fw = W - 80.0F;
        MenuSkin.row(g, fx, fy, fw, 62.0F, false);
        // Truncating seconds * 2 gives a half-second blink: at 1.3 s it yields 2 (caret on), at
        // 1.7 s it yields 3 (off).
        boolean caret = (long) (seconds * 2.0F) % 2L == 0L;
        String value = typed.isEmpty() ? I18n.get("gui.juke.import.placeholder") : typed.toString();
        int color = typed.isEmpty() ? MenuSkin.DIM : -1;
        float width = Ink.textWidth(font, value, 1.7F);
        // 480 is the panel centre (150 + 660 / 2), so the value is centred on it.
        Ink.displayText(g, font, value, 480.0F - width / 2.0F, y + 107.0F, 1.7F, color, false);
        if (caret && !typed.isEmpty()) {
            Ink.rect(g, 480.0F + width / 2.0F + 6.0F, y + 105.0F, 4.0F, 30.0F, MenuSkin.LIME);
        }

        Ink.text(g, font, I18n.get("gui.juke.import.start"), X + 40.0F, y + h - 30.0F, 0.80F, MenuSkin.SOFT, false);
    }

    private void working(GuiGraphicsExtractor g, Font font, float y, float h, float seconds) {
        MenuSession.Progress p = session.progress;
        boolean failed = p.failed();
        boolean done = p.done();
        int accent = failed ? MenuSkin.CORAL : MenuSkin.LIME;

        String title = p.named() ? TextFit.ellipsize(font, p.title(), 1.5F, NAME_W) : I18n.get("gui.juke.import.unnamed");
        Ink.displayText(g, font, title, X + 40.0F, y + 62.0F, 1.5F, -1, false);
        // An artist is shown only when p.has accepts it; otherwise the fixed text "osu!" is used.
        String artist = p.has(p.artist()) ? p.artist() : "osu!";
        Ink.text(g, font, TextFit.ellipsize(font, artist, 0.88F, NAME_W), X + 42.0F, y + 96.0F, 0.88F, MenuSkin.SOFT, false);

        Ink.text(g, font, status(p), X + 40.0F, y + 126.0F, 0.86F, accent, false);

        bar(g, font, p, accent, y + 150.0F, seconds);
        steps(g, font, p, y + 214.0F);

        // If a progress reports both done and failed, the done branch wins.
        if (done) {
            // A count of exactly 1 picks the singular key; every other count, including 0, uses
            // the plural one.
            closing(g, font, y, h, I18n.get(p.difficulties() == 1
                    ? "gui.juke.import.oneDifficulty"
                    : "gui.juke.import.difficulties", p.difficulties()));
        } else if (failed) {
            failure(g, font, p, y, h);
        }
    }

    /**
     * Real progress once a percentage is known, a sliding block until then.
     */
    private void bar(GuiGraphicsExtractor g, Font font, MenuSession.Progress p, int accent, float y, float seconds) {
        float bx = X + 40.0F;
        float bw = W - 80.0F;
        MenuSkin.row(g, bx, y, bw, 22.0F, false);
        float inner = bw - 6.0F;

        int percent = p.percent();
        // A negative percent means progress is unknown, so a block slides back and forth instead
        // of filling.
        if (percent < 0) {
            // No eased frame is drawn meanwhile, so the first one after it starts afresh.
            lastFrame = 0L;
            float window = 120.0F;
            // The sine maps to 0..1, so lead runs from 0 to bw - window; scaling by inner / bw
            // keeps the block inside the 3 px border.
            float lead = (float) ((Math.sin(seconds * 2.0F) + 1.0) / 2.0) * (bw - window);
            Ink.rect(g, bx + 3.0F + lead * inner / bw, y + 3.0F, window * inner / bw, 16.0F, Ink.withAlpha(accent, 220));
        } else {
            // Moves the frameEase fraction of the remaining gap each frame, e.g. shown 40, percent
            // 80, ease 0.3 gives 52; done jumps straight to 100.
            shown = p.done() ? 100.0F : shown + (percent - shown) * frameEase();
            float fill = Math.clamp(shown / 100.0F, 0.0F, 1.0F);
            Ink.rect(g, bx + 3.0F, y + 3.0F, inner * fill, 16.0F, accent);
            String label = Math.round(shown) + "%";
            // Above 93% fill the label sits over the filled part, so it switches to the outline
            // colour.
            Ink.text(g, font, label, bx + bw - Ink.textWidth(font, label, 0.82F) - 8.0F, y + 4.0F, 0.82F,
                    fill > 0.93F ? MenuSkin.OUTLINE : -1, false);
        }

        // The byte counts are printed only when a positive total is known.
        if (p.total() > 0L) {
            Ink.text(g, font, I18n.get("gui.juke.import.bytes", megabytes(p.received()), megabytes(p.total())),
                    bx, y + 30.0F, 0.76F, MenuSkin.SOFT, false);
        }
    }

    private void steps(GuiGraphicsExtractor g, Font font, MenuSession.Progress p, float first) {
        // current runs from 0 to 4, where 4 (stage "done") marks every row as past.
        int current = step(p);
        boolean failed = p.failed();
        for (int i = 0; i < STEPS; i++) {
            float y = first + i * 28;
            // done also forces every row to past, even on a failure mapped to an earlier step.
            boolean past = i < current || p.done();
            boolean active = i == current && !p.done();
            int color = past ? MenuSkin.LIME : active ? (failed ? MenuSkin.CORAL : -1) : MenuSkin.DEEP;
            Ink.rect(g, X + 39.0F, y - 1.0F, 16.0F, 16.0F, MenuSkin.EDGE);
            Ink.rect(g, X + 41.0F, y + 1.0F, 12.0F, 12.0F, color);
            if (past) Ink.rect(g, X + 44.0F, y + 4.0F, 6.0F, 6.0F, MenuSkin.OUTLINE);
            Ink.text(g, font, I18n.get("gui.juke.import.step." + STEP_KEYS[i]), X + 64.0F, y - 1.0F, 0.80F,
                    past || active ? -1 : MenuSkin.DIM, false);
        }
    }

    private void closing(GuiGraphicsExtractor g, Font font, float y, float h, String summary) {
        float x = 470.0F;
        Ink.text(g, font, summary, x, y + 216.0F, 0.88F, MenuSkin.LIME, false);
        Ink.displayText(g, font, I18n.get("gui.juke.import.done"), x, y + 244.0F, 1.25F, -1, false);
        Ink.text(g, font, I18n.get("gui.juke.import.goPlay"), x, y + h - 30.0F, 0.84F, MenuSkin.LIME, false);
    }

    private void failure(GuiGraphicsExtractor g, Font font, MenuSession.Progress p, float y, float h) {
        float x = 470.0F;
        Ink.displayText(g, font, I18n.get("gui.juke.import.failed"), x, y + 210.0F, 1.15F, MenuSkin.CORAL, false);
        String reason = reason(p);
        // The reason is localised before this comparison, so a language change also triggers a
        // rewrap.
        if (!reason.equals(wrappedReason)) {
            wrappedReason = reason;
            reasonLines = wrap(font, reason, 0.80F, FAILURE_W);
        }
        // At most three reason lines and two detail lines are drawn; any further lines are
        // dropped.
        for (int i = 0; i < reasonLines.size() && i < 3; i++) {
            Ink.text(g, font, reasonLines.get(i), x, y + 240.0F + i * 20, 0.80F, -1, false);
        }
        if (p.has(p.detail())) {
            if (!p.detail().equals(wrappedDetail)) {
                wrappedDetail = p.detail();
                detailLines = wrap(font, I18n.get("gui.juke.import.detail", wrappedDetail), 0.66F, FAILURE_W);
            }
            for (int i = 0; i < detailLines.size() && i < 2; i++) {
                Ink.text(g, font, detailLines.get(i), x, y + 296.0F + i * 16, 0.66F, MenuSkin.SOFT, false);
            }
        }
        Ink.text(g, font, I18n.get("gui.juke.import.retry"), x, y + h - 30.0F, 0.84F, MenuSkin.CORAL, false);
    }

    private static String reason(MenuSession.Progress p) {
        String reason = p.has(p.reason()) ? p.reason() : "unknown";
        String key = switch (reason) {
            // Any reason outside this list falls back to "unknown", so only these localisation
            // keys are ever requested.
            case "mirror", "archive", "not_4k", "audio", "too_long", "already_installed", "busy", "reload" -> reason;
            default -> "unknown";
        };
        return I18n.get("gui.juke.import.reason." + key);
    }

    private static String status(MenuSession.Progress p) {
        // A null stage is shown as "looking", matching step 0 in step().
        return I18n.get("gui.juke.import." + (p.stage() == null ? "looking" : p.stage()));
    }

    private static int step(MenuSession.Progress p) {
        return switch (p.stage() == null ? "looking" : p.stage()) {
            case "downloading" -> 1;
            case "converting" -> 2;
            case "saving" -> 3;
            case "done" -> 4;
            // A failure turns the row where it happened coral: mirror, already_installed and busy
            // on find, reload on save, and everything else on notes.
            case "failed" -> {
                String reason = p.has(p.reason()) ? p.reason() : "unknown";
                yield switch (reason) {
                    case "mirror", "already_installed", "busy" -> 0;
                    case "reload" -> 3;
                    default -> 2;
                };
            }
            default -> 0;
        };
    }

    /** @return whether the panel handled the key and should swallow it */
    boolean keyPressed(KeyEvent event) {
        MenuSession.Progress p = session.progress;
        // Escape returns false so the caller still handles it; leave clears only a finished or
        // failed import.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            leave();
            return false;
        }

        boolean enter = event.key() == GLFW.GLFW_KEY_ENTER
                || event.key() == GLFW.GLFW_KEY_KP_ENTER;
        // While an import exists, every key is swallowed. Enter plays a done import, clears a
        // failed one back to asking, and does nothing while the import is running.
        if (p != null) {
            if (!enter) return true;
            if (p.done()) session.play();
            else if (p.failed()) {
                session.forgetImport();
                typed.setLength(0);
            }
            return true;
        }

        if (enter) submit();
        else if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !typed.isEmpty()) typed.setLength(typed.length() - 1);
        else if (event.isPaste()) paste();
        return true;
    }

    /** @return whether the panel handled the character */
    boolean charTyped(CharacterEvent event) {
        // Characters are ignored during an import; otherwise only ASCII digits are appended, up to
        // MAX_DIGITS.
        if (session.progress != null) {
            return true;
        }
        int c = event.codepoint();
        if (c >= '0' && c <= '9' && typed.length() < MAX_DIGITS) {
            typed.appendCodePoint(c);
        }
        return true;
    }

    /** @return whether the click belonged to the panel */
    boolean mouseClicked(float x, float y) {
        float h = session.progress == null ? ASK_H : WORK_H;
        float top = top(h);
        // A click outside the panel calls leave and returns false so the caller can act on it.
        if (x < X || x > X + W || y < top || y > top + h) {
            leave();
            return false;
        }
        return true;
    }

    private void leave() {
        MenuSession.Progress p = session.progress;
        // A running import is kept; only a done or failed one is forgotten, along with the typed
        // text.
        if (p != null && (p.done() || p.failed())) {
            session.forgetImport();
            typed.setLength(0);
        }
    }

    private void paste() {
        String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
        StringBuilder digits = new StringBuilder();
        // Leading non-digits are skipped, and the first digit run is taken up to nine digits, e.g.
        // "id 12345/x" gives "12345".
        for (int i = 0; i < clip.length() && digits.length() < MAX_DIGITS; i++) {
            char c = clip.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
            else if (!digits.isEmpty()) break;
        }
        // A clipboard without digits leaves the typed text unchanged.
        if (!digits.isEmpty()) {
            typed.setLength(0);
            typed.append(digits);
        }
    }

    private void submit() {
        if (typed.isEmpty()) {
            return;
        }
        // Resets the eased bar and its frame clock so a new import does not start from the
        // previous import's final value, nor ease from a frame long past.
        shown = 0.0F;
        lastFrame = 0L;
        // typed holds only one to nine ASCII digits here, so parseInt always succeeds.
        session.requestImport(Integer.parseInt(typed.toString()));
    }

    private static List<String> wrap(Font font, String text, float size, float maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy wrap on single spaces: a word that does not fit starts a new line, and a word
        // wider than maxWidth is kept whole on its own line.
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && Ink.textWidth(font, next, size) > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static String megabytes(long bytes) {
        // Decimal megabytes with one place in the locale from NumberText, e.g. 2,500,000 bytes
        // gives "2.5", or "2,5" with a comma locale.
        return String.format(NumberText.locale(), "%.1f", bytes / 1_000_000.0F);
    }

    private float frameEase() {
        long now = System.nanoTime();
        // Ease factor is dt * 6 clamped to 1: about 0.1 at 60 fps, 0.3 on a first frame, and a
        // full jump after gaps of 1/6 s or more.
        float dt = lastFrame == 0L ? 0.05F : (now - lastFrame) / 1_000_000_000.0F;
        lastFrame = now;
        return Math.clamp(dt * 6.0F, 0.0F, 1.0F);
    }
}
