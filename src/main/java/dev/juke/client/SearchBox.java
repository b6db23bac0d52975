package dev.juke.client;

import dev.juke.chart.MapSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

/// The selector's inline search field: owns the typed query, edits it, and
/// draws both the field and the live filtered-match count. It filters through
/// [MapSelection] and notifies its owner through the callback handed in at
/// construction.
final class SearchBox {
    /// Field bounds on the artboard.
    static final float X = 18;
    static final float Y = 14;
    static final float W = 310;
    static final float H = 36;

    /// In UTF-16 chars.
    private static final int MAX_LENGTH = 48;
    private static final float HINT_SIZE = 0.84f;
    private static final float TEXT_SIZE = 0.95f;
    private static final float COUNT_SIZE = 0.84f;
    private static final float CARET_HEIGHT = 16;
    private static final int PLACEHOLDER = 0xFFA0DCBE;

    private final MapSelection state;
    /// Run after every change to the query.
    private final Runnable onChange;
    private final StringBuilder typed = new StringBuilder();
    private String query = "";
    private final NumberText matchCount = NumberText.create();
    private boolean editing;
    /// The key that opens the field from the list is followed by its own
    /// character event. Eat exactly one character so the trigger key does not
    /// become the first query character.
    private boolean swallowNextChar;

    SearchBox(MapSelection state, Runnable onChange) {
        this.state = state;
        this.onChange = onChange;
    }

    boolean editing() {
        return editing;
    }

    void open() {
        editing = true;
    }

    /// Opened by a keyboard shortcut, so that key's character event is swallowed.
    void openFromShortcut() {
        editing = true;
        swallowNextChar = true;
    }

    void close() {
        editing = false;
    }

    /// Whether an artboard point lies on the field.
    static boolean at(float x, float y) {
        return x >= X && x <= X + W && y >= Y && y <= Y + H;
    }

    // ---- input -----------------------------------------------------------

    boolean keyPressed(KeyEvent event) {
        if (!editing) {
            return false;
        }
        // Keys that move through the list pass straight through while editing.
        if (event.key() == GLFW.GLFW_KEY_UP || event.key() == GLFW.GLFW_KEY_DOWN) {
            return false;
        }

        // Backspace. Clearing the last character leaves the field open; a further press on the
        // empty field closes it.
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (typed.isEmpty()) {
                // Backspace on an empty field closes it.
                editing = false;
            } else {
                // `offsetByCodePoints`, so deleting the tail of a surrogate pair
                // removes the whole character and not half of it.
                typed.setLength(typed.offsetByCodePoints(typed.length(), -1));
                apply();
            }
        } else if (event.isPaste()) {
            paste();
        } else if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            // Confirm keys leave the field and keep the query.
            editing = false;
        } else if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            editing = false;
            clear();
        }
        // Every other key is swallowed, not passed along, so list shortcuts do
        // not fire in the middle of typing.
        return true;
    }

    boolean charTyped(CharacterEvent event) {
        if (!editing) {
            return false;
        }
        if (swallowNextChar) {
            swallowNextChar = false;
            return true;
        }
        int codepoint = event.codepoint();
        // Control characters and DEL are dropped, and a character is accepted only if all of its
        // UTF-16 units fit under MAX_LENGTH, so a pair is never half-stored.
        if (codepoint >= 32
                && codepoint != 127
                && Character.isValidCodePoint(codepoint)
                && typed.length() + Character.charCount(codepoint) <= MAX_LENGTH) {
            typed.appendCodePoint(codepoint);
            apply();
        }
        return true;
    }

    /// Drops the query so the full song list shows again.
    void clear() {
        // Skipping an already empty query avoids re-filtering and a spurious onChange that would
        // close the tray.
        if (typed.isEmpty()) {
            return;
        }
        typed.setLength(0);
        apply();
    }

    private void paste() {
        String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
        // Collapse every whitespace run, newlines included, to a single space.
        String pasted = clipboard.replaceAll("\\s+", " ").strip();
        if (pasted.isEmpty()) {
            return;
        }
        // A non-blank paste replaces the whole query rather than inserting at the caret.
        typed.setLength(0);
        // Cut without splitting a surrogate pair.
        int end = Math.min(pasted.length(), MAX_LENGTH);
        // If the cut at index 48 lands on a low surrogate, its high half sits at 47, so stepping
        // back one keeps the pair out entirely.
        if (end < pasted.length() && Character.isLowSurrogate(pasted.charAt(end))) {
            end--;
        }
        typed.append(pasted, 0, end);
        apply();
    }

    /// Re-filters the selection with the current query and notifies the owner.
    private void apply() {
        // The cached string is what render ellipsizes and what the selection filters by; it must
        // be refreshed before onChange runs.
        query = typed.toString();
        state.search(query);
        onChange.run();
    }

    // ---- render ----------------------------------------------------------

    /// Paints the field and its match count while editing or filtered;
    /// otherwise, in the song phase, only a quiet hint.
    void render(GuiGraphicsExtractor g, Font font) {
        if (!editing && !state.filtered()) {
            if (state.phase() == MapSelection.Phase.SONG) {
                Ink.text(g, font, I18n.get("gui.juke.search.hint"), 22, 26, HINT_SIZE, MenuSkin.SOFT, false);
            }
            return;
        }

        int matches = state.songs().size();
        MenuSkin.row(g, X, Y, W, H, editing);

        // The match count sits right-aligned and turns warm when nothing matches.
        String count = matchCount.plain(matches);
        float countWidth = Ink.textWidth(font, count, COUNT_SIZE);
        Ink.text(g, font, count, X + W - 12 - countWidth, lineY(font, COUNT_SIZE), COUNT_SIZE,
                matches == 0 ? MenuSkin.ERROR : MenuSkin.LIME, false);

        // A long query is ellipsized at its start so it ends before the count
        // and the tail being typed stays visible.
        boolean empty = typed.isEmpty();
        float size = empty ? 0.84f : TEXT_SIZE;
        String shown = empty
                ? I18n.get("gui.juke.search.placeholder")
                : TextFit.ellipsizeStart(font, query, TEXT_SIZE, W - 40 - countWidth);
        float textX = X + 16;
        float textY = lineY(font, size);
        Ink.text(g, font, shown, textX, textY, size, empty ? PLACEHOLDER : 0xFFFFFFFF, false);

        // The caret sits at the start of an empty field and after typed text.
        if (editing && caretVisible()) {
            // The 3-unit gap keeps the caret clear of the last glyph.
            float caretX = empty ? textX : textX + Ink.textWidth(font, shown, size) + 3f;
            Ink.rect(g, caretX, Y + 10, 2, CARET_HEIGHT, MenuSkin.LIME);
        }
    }

    /// Top of a text line at the given scale, vertically centered in the field.
    private static float lineY(Font font, float size) {
        // Centers the scaled glyph height, taken as lineHeight less 2, inside the 36-unit field;
        // at lineHeight 9 and size 1 the top is 14 + (36 - 7) / 2 = 28.5.
        return Y + (H - (font.lineHeight - 2) * size) / 2f;
    }

    /// Blinks on a one-second cycle.
    private static boolean caretVisible() {
        // 500 ms on, 500 ms off, from wall-clock time, so every field blinks in phase.
        return System.currentTimeMillis() / 500L % 2L == 0L;
    }
}
