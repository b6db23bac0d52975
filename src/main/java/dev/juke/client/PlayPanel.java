package dev.juke.client;

import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Three picks for how to play: solo, a duel, or the whole lobby, drawn inside one
 * {@link MenuSkin windowed panel} as three evenly spaced cards.
 *
 * <p>One selection only. Moving the mouse over a card moves the selection to it; the arrow keys cycle it.
 */
final class PlayPanel {
    static final int SOLO = 0;
    static final int DUEL = 1;
    static final int LOBBY = 2;

    /**
     * Panel frame in the same coordinate space as the mouse positions passed to render and
     * mouseClicked; a click outside it is not consumed.
     */
    private static final float X = 150, Y = 96, W = 660, H = 320;
    /**
     * Three cards of 192 with two gaps of 18 span 612, so they fit inside the 660-wide panel.
     */
    private static final float CARD_W = 192, CARD_H = 190, GAP = 18;
    private static final float CARD_Y = 176;
    /**
     * Cards start 24 past the panel's left edge; the last ends at 174 + 2 * 210 + 192 = 786,
     * leaving 24 on the right as well.
     */
    private static final float CARD_X = 174;

    /**
     * Index in this array is the mode id: SOLO, DUEL and LOBBY must stay 0, 1, 2 in this order,
     * and the suffixes build the label keys.
     */
    private static final String[] KEYS = {"solo", "duel", "lobby"};

    private final IntConsumer choose;

    // Faces drawn on the cards: your own, one rival for the duel, and three more for the lobby.
    private final Identifier me = PlayerHeads.localSkin();
    /**
     * Random ids, picked once per panel, so the faces stay fixed while it is open.
     */
    private final Identifier rival = stranger();
    private final Identifier[] crowd = {stranger(), stranger(), stranger()};

    // -1 until somebody moves the mouse. A screen opening under a stationary cursor is nobody's choice.
    private int selected = -1;
    /**
     * NaN marks that no position has been seen yet, so the first frame never counts as movement.
     */
    private float lastMouseX = Float.NaN, lastMouseY = Float.NaN;

    PlayPanel(IntConsumer choose) {
        this.choose = choose;
    }

    /** A default skin for a random player id. */
    private static Identifier stranger() {
        return PlayerHeads.defaultSkin(UUID.randomUUID());
    }

    private static float left(int item) {
        // Left edge of card item; for example item 1 is at 174 + 210 = 384.
        return CARD_X + item * (CARD_W + GAP);
    }

    /** Draws the panel; hovering a card after the mouse has moved selects it. */
    void render(GuiGraphicsExtractor g, Font font, float mouseX, float mouseY) {
        MenuSkin.panel(g, X, Y, W, H);
        MenuSkin.title(g, font, I18n.get("gui.juke.playMenu.title"), X + W / 2, CARD_Y - 50);

        // NaN compares unequal to everything, so the explicit NaN test is what keeps the first
        // frame from reading as a move.
        boolean moved = !Float.isNaN(lastMouseX) && (mouseX != lastMouseX || mouseY != lastMouseY);
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        int hovered = at(mouseX, mouseY);
        // Moving off every card keeps the last selection rather than clearing it.
        if (moved && hovered >= 0) selected = hovered;

        for (int item = 0; item < KEYS.length; item++) {
            float x = left(item);
            float cx = x + CARD_W / 2;
            boolean focused = item == selected;

            MenuSkin.row(g, x, CARD_Y, CARD_W, CARD_H, focused);

            // Any index past DUEL draws the lobby group.
            switch (item) {
                case SOLO -> head(g, me, cx - 40, CARD_Y + 30, 80);
                case DUEL -> {
                    head(g, me, cx - 78, CARD_Y + 44, 56);
                    head(g, rival, cx + 22, CARD_Y + 44, 56);
                    MenuSkin.outlined(g, font, I18n.get("gui.juke.playMenu.versus"), cx, CARD_Y + 63, 1.1f,
                            focused ? MenuSkin.LIME : 0xFFFFFFFF, true);
                }
                default -> {
                    // A 2x2 group of four heads.
                    head(g, me, cx - 43, CARD_Y + 22, 40);
                    head(g, crowd[0], cx + 3, CARD_Y + 22, 40);
                    head(g, crowd[1], cx - 43, CARD_Y + 68, 40);
                    head(g, crowd[2], cx + 3, CARD_Y + 68, 40);
                }
            }

            MenuSkin.outlined(g, font, I18n.get("gui.juke.playMenu." + KEYS[item]), cx, CARD_Y + 146, 1.3f,
                    focused ? MenuSkin.LIME : 0xFFFFFFFF, true);
        }

        Ink.displayText(g, font, I18n.get("gui.juke.playMenu.help"),
                X + 26, CARD_Y + CARD_H + 22, 1.05f, MenuSkin.SOFT, false);
    }

    private static void head(GuiGraphicsExtractor g, Identifier skin, float x, float y, float size) {
        // A dark square 3 units wider on every side, drawn first so the head sits on it as a
        // border.
        Ink.rect(g, x - 3, y - 3, size + 6, size + 6, MenuSkin.EDGE);
        Ink.playerHead(g, skin, x, y, size);
    }

    /** Enter confirms, the arrows cycle the selection, Escape is left unhandled; every other key is consumed. */
    boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { if (selected >= 0) choose.accept(selected); }
            case GLFW.GLFW_KEY_ESCAPE -> { return false; }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> selected
                    = selected < 0 ? 0 : Math.floorMod(selected + 1, KEYS.length);
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> selected
                    = selected < 0 ? 0 : Math.floorMod(selected - 1, KEYS.length);
            default -> { }
        }
        return true;
    }

    private static int at(float x, float y) {
        // Edges are inclusive; with GAP 18 no point lies on two cards.
        if (y < CARD_Y || y > CARD_Y + CARD_H) return -1;
        for (int item = 0; item < KEYS.length; item++) {
            if (x >= left(item) && x <= left(item) + CARD_W) return item;
        }
        return -1;
    }

    /** A click on a card picks its mode at once. */
    boolean mouseClicked(float x, float y) {
        // Clicks inside the panel are consumed even when they miss every card.
        if (x < X || x > X + W || y < Y || y > Y + H) return false;
        int item = at(x, y);
        if (item >= 0) {
            selected = item;
            choose.accept(item);
        }
        return true;
    }
}
