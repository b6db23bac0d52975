/*
 * Draws the no-lobby menu in artboard coordinates and handles its input. It has a create column
 * and a join column with a code box. Key, character and paste events all edit one shared buffer,
 * which never holds more than six characters. Pressing Enter or clicking the join row while the
 * buffer is full passes the code to the session. Clicking the create column passes an empty string
 * instead. Callers must convert mouse positions to artboard space before calling mouseClicked.
 */
package dev.juke.client;

import dev.juke.network.LobbyCodes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

/**
 * The no-lobby menu. Two choices: create a lobby, or join one by typing its
 * six-character code into the join column's text box.
 */
final class LobbyPanel {

    // Panel in chart-space, centred on the 960x540 artboard.
    private static final float X = 150f, Y = 130f, W = 660f, H = 280f;
    /**
     * render draws these rows and mouseClicked hit-tests them, so moving a button means changing
     * only these values.
     */
    private static final float CREATE_X = 190f, CREATE_Y = 218f, CREATE_W = 270f, CREATE_H = 110f;
    private static final float JOIN_X = 500f, JOIN_W = 270f;
    private static final float BOX_Y = 218f, BOX_H = 56f, JOIN_Y = 282f, JOIN_H = 46f;

    /** Invite codes are six characters long. */
    private static final int CODE_LENGTH = 6;
    /**
     * The placeholder has the same dash count as a full code, so the empty box looks as wide as a
     * filled one.
     */
    private static final String PLACEHOLDER = "-".repeat(CODE_LENGTH);

    private final MenuSession session;
    /**
     * Holds upper-cased characters that LobbyCodes accepts. charTyped and paste both stop at
     * CODE_LENGTH, so a full buffer is exactly one code.
     */
    private final StringBuilder typed = new StringBuilder();

    LobbyPanel(MenuSession session) { this.session = session; }

    void render(GuiGraphicsExtractor graphics, Font font, float seconds, float mouseX, float mouseY) {
        MenuSkin.panel(graphics, X, Y, W, H);
        MenuSkin.title(graphics, font, I18n.get("gui.juke.lobbyMenu.title"), 480f, 160f);

        // Left: create a lobby. The whole column is the button.
        Ink.text(graphics, font, I18n.get("gui.juke.lobbyMenu.createHeading"),
            CREATE_X, 196f, 0.85f, MenuSkin.SOFT, false);
        boolean createHover = inside(mouseX, mouseY, CREATE_X, CREATE_Y, CREATE_W, CREATE_H);
        MenuSkin.row(graphics, CREATE_X, CREATE_Y, CREATE_W, CREATE_H, createHover);
        MenuSkin.outlined(graphics, font, I18n.get("gui.juke.lobbyMenu.create"),
            CREATE_X + CREATE_W / 2f, CREATE_Y + 30f, 1.2f,
            createHover ? MenuSkin.LIME : 0xFFFFFFFF, true);

        // Right: join by code — a heading, the code box, and its join button.
        Ink.text(graphics, font, I18n.get("gui.juke.lobbyMenu.joinHeading"),
            JOIN_X, 196f, 0.85f, MenuSkin.SOFT, false);

        // Code box: placeholder dashes while empty, with a blinking caret until it is full.
        MenuSkin.row(graphics, JOIN_X, BOX_Y, JOIN_W, BOX_H, false);
        boolean empty = typed.isEmpty();
        String shown = empty ? PLACEHOLDER : typed.toString();
        float shownW = Ink.textWidth(font, shown, 1.5f);
        Ink.displayText(graphics, font, shown, JOIN_X + JOIN_W / 2f - shownW / 2f,
            BOX_Y + 18f, 1.5f, empty ? MenuSkin.DIM : 0xFFFFFFFF, false);
        // Truncating seconds*2 and checking its parity makes the caret blink every half second. At
        // 0.3 s it shows (0), and at 0.7 s it hides (1). Once the code is full the caret is not
        // drawn at all.
        if ((long) (seconds * 2f) % 2L == 0L && typed.length() < CODE_LENGTH) {
            // With no input the caret sits left of the dashes. Otherwise it trails the typed text.
            float caretX = empty ? JOIN_X + JOIN_W / 2f - shownW / 2f - 10f
                                 : JOIN_X + JOIN_W / 2f + shownW / 2f + 6f;
            Ink.rect(graphics, caretX, BOX_Y + BOX_H / 2f - 14f, 4f, 28f, MenuSkin.LIME);
        }

        boolean ready = typed.length() == CODE_LENGTH;
        // Hover only counts once the code is full, so a partial code never lights the join button.
        boolean joinHover = ready && inside(mouseX, mouseY, JOIN_X, JOIN_Y, JOIN_W, JOIN_H);
        MenuSkin.row(graphics, JOIN_X, JOIN_Y, JOIN_W, JOIN_H, joinHover);
        MenuSkin.outlined(graphics, font, I18n.get("gui.juke.lobbyMenu.join"),
            JOIN_X + JOIN_W / 2f, JOIN_Y + 16f, 1.0f,
            ready ? (joinHover ? MenuSkin.LIME : 0xFFFFFFFF) : MenuSkin.DIM, true);

        Ink.displayText(graphics, font, I18n.get("gui.juke.lobbyMenu.help"),
            X + 26, Y + H - 28, 1.05f, MenuSkin.SOFT, false);
    }

    /**
     * Every key except Escape is consumed, even keys that change nothing.
     */
    boolean keyPressed(KeyEvent event) {
        boolean enter = event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER;
        // Escape is not handled here, so the caller gets to act on it.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) return false;
        if (enter) {
            // Enter with a short code is swallowed without effect.
            if (typed.length() == CODE_LENGTH) session.lobby(typed.toString());
        } else if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !typed.isEmpty()) {
            typed.setLength(typed.length() - 1);
        } else if (event.isPaste()) {
            paste();
        }
        return true;
    }

    boolean charTyped(CharacterEvent event) {
        int codepoint = event.codepoint();
        // Code points in the supplementary range are rejected before the cast, so the narrowing to
        // char only sees values that fit.
        if (codepoint < Character.MIN_SUPPLEMENTARY_CODE_POINT && LobbyCodes.accepts((char) codepoint)
            && typed.length() < CODE_LENGTH) {
            typed.append(Character.toUpperCase((char) codepoint));
        }
        return true;
    }

    boolean mouseClicked(float artX, float artY) {
        // A click outside the panel returns false so the caller can handle it. Any click inside
        // the panel is consumed.
        if (!inside(artX, artY, X, Y, W, H)) return false;
        if (inside(artX, artY, CREATE_X, CREATE_Y, CREATE_W, CREATE_H)) {
            session.lobby("");
        } else if (typed.length() == CODE_LENGTH
            && inside(artX, artY, JOIN_X, JOIN_Y, JOIN_W, JOIN_H)) {
            session.lobby(typed.toString());
        }
        return true;
    }

    private void paste() {
        String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
        StringBuilder filtered = new StringBuilder();
        // Scans the clipboard, skipping characters LobbyCodes rejects, and stops once six have
        // been collected.
        for (int i = 0; i < clip.length() && filtered.length() < CODE_LENGTH; i++) {
            char c = clip.charAt(i);
            if (LobbyCodes.accepts(c)) filtered.append(Character.toUpperCase(c));
        }
        // A clipboard with no accepted characters leaves the current code alone. Otherwise the
        // paste replaces the buffer instead of appending to it.
        if (!filtered.isEmpty()) {
            typed.setLength(0);
            typed.append(filtered);
        }
    }

    /**
     * All four edges count as inside.
     */
    private static boolean inside(float x, float y, float left, float top, float w, float h) {
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }
}
