package dev.juke.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

/** Duel challenge board: a scrollable list of online players, challenged by
 * click or by keyboard selection. */
final class DuelPanel {
    private static final float X = 150;
    private static final float Y = 96;
    private static final float W = 660;
    private static final float H = 320;
    private static final float ROW_H = 34;
    /** Top of the first row, relative to the panel top. */
    private static final float LIST_Y = 76;
    private static final int ROWS = 6;
    /** The player list is refreshed at most twice a second, not every
     * render frame. */
    private static final long REFRESH_NANOS = 500_000_000L;

    private record Candidate(UUID id, String name) {}

    private final MenuSession session;
    /** Cached "n / N" read-out text. */
    private final NumberText position = NumberText.create();
    private List<Candidate> players = List.of();
    private long refreshedAt;
    /** Follows the selected player by identity across list refreshes,
     * so the listed selection does not jump when someone joins. */
    private UUID selectedId;
    /** Selection into {@link #players}, always a valid index. */
    private int selected;
    /** First row of the scrolled view, so any selection stays on screen. */
    private int top;

    DuelPanel(MenuSession session) {
        this.session = session;
    }

    private static List<Candidate> candidates() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        LocalPlayer self = Minecraft.getInstance().player;
        // Without a connection there is no roster, so the list is empty.
        if (connection == null) return List.of();
        var list = new ArrayList<Candidate>();
        for (PlayerInfo entry : connection.getOnlinePlayers()) {
            var id = entry.getProfile().id();
            var name = entry.getProfile().name();
            // Dueling oneself is meaningless.
            if (self != null && id.equals(self.getUUID())) continue;
            list.add(new Candidate(id, name));
        }
        list.sort(BY_NAME);
        return list;
    }

    /** Case-insensitive name order. */
    private static final Comparator<Candidate> BY_NAME =
            Comparator.comparing((Candidate c) -> c.name().toLowerCase(Locale.ROOT));

    /** Returns the player list, refreshing the cache at most twice a
     * second. Selection follows its player: when the refresh changes indices,
     * the same player is found again by id. */
    private List<Candidate> players() {
        long now = System.nanoTime();
        // refreshedAt == 0 forces a build on the first call.
        if (refreshedAt == 0 || now - refreshedAt >= REFRESH_NANOS) {
            refreshedAt = now;
            players = candidates();
            for (int i = 0; i < players.size(); i++) {
                // If the selected player has left, selected keeps its old index and clamp bounds
                // it.
                if (players.get(i).id().equals(selectedId)) selected = i;
            }

            clamp();
        }

        return players;
    }

    /** Draws the roster panel for the current frame.
     * @param mouseX pointer x
     * @param mouseY pointer y */
    void render(GuiGraphicsExtractor g, Font font, float mouseX, float mouseY) {
        List<Candidate> players = players();
        MenuSkin.panel(g, X, Y, W, H);
        MenuSkin.title(
                g,
                font,
                I18n.get("gui.juke.duelMenu.title"),
                X + W / 2f,
                Y + 30f
        );
        // The empty notice is drawn, then the row loop draws nothing.
        if (players.isEmpty()) {
            Ink.text(
                    g,
                    font,
                    I18n.get("gui.juke.duelMenu.nobody"),
                    X + W / 2f,
                    Y + 150f,
                    0.95f,
                    MenuSkin.SOFT,
                    true
            );
        }
        String challenge = I18n.get("gui.juke.duelMenu.challenge");
        float challengeW = Ink.textWidth(font, challenge, 0.85f);
        float rowX = X + 12f;
        float rowW = W - 24f;
        // Draws at most six rows, starting at the scroll top.
        for (int row = 0; row < ROWS && top + row < players.size(); row++) {
            Candidate player = players.get(top + row);
            float ry = Y + LIST_Y + row * ROW_H;
            boolean focused = top + row == selected;
            boolean hover = mouseX >= rowX && mouseX <= rowX + rowW
                    && mouseY >= ry && mouseY <= ry + ROW_H - 4f;
            MenuSkin.row(g, rowX, ry, rowW, ROW_H - 4f, focused || hover);
            Ink.playerHead(
                    g,
                    PlayerHeads.skin(player.id()),
                    rowX + 12f,
                    ry + 3f,
                    24f
            );
            Ink.text(g, font, player.name(), rowX + 48f, ry + 10f, 0.95f, -1, false);
            // The action is named only on the focused or hovered row.
            if (focused || hover) {
                Ink.text(g, font, challenge, rowX + rowW - 16f - challengeW,
                        ry + 10f, 0.85f, MenuSkin.LIME, false);
            }
        }
        // The count only appears once the list is longer than the visible rows.
        if (players.size() > ROWS) {
            // "n / N" in its own corner: without it the list's length is a
            // matter of scrolling and counting.
            String count = position.fraction(selected + 1, players.size());
            Ink.text(g, font, count, X + W - 26f - Ink.textWidth(font, count, 0.75f),
                    Y + 38f, 0.75f, MenuSkin.SOFT, false);
        }
        Ink.displayText(
                g,
                font,
                I18n.get("gui.juke.duelMenu.help"),
                X + 26f,
                Y + LIST_Y + ROWS * ROW_H + 12f,
                1.05f,
                MenuSkin.SOFT,
                false
        );
    }

    /** Keyboard handling: discrete selection and challenge activation.
     * @return false when Escape should leave the screen */
    boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_UP -> move(-1);
            case GLFW.GLFW_KEY_DOWN -> move(1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> challenge(selected);
            case GLFW.GLFW_KEY_ESCAPE -> {
                return false;
            }
            default -> {
            }
        }
        return true;
    }

    /** Scrolling moves the selection one row per event. */
    void scroll(double vertical) {
        // Positive vertical scroll moves up the list, one row per event whatever the size.
        if (vertical != 0) move(vertical > 0 ? -1 : 1);
    }

    /** Mouse handling; a click on a row challenges that player.
     * @return whether the panel consumed the click */
    boolean mouseClicked(float x, float y) {
        if (x < X || x > X + W || y < Y || y > Y + H) return false;
        float rowX = X + 12f;
        float rowW = W - 24f;
        // Clicks in the side gutters are consumed but select nothing.
        if (x < rowX || x > rowX + rowW) return true;
        int row = (int) Math.floor((y - Y - LIST_Y) / ROW_H);
        // The last 4 units of each 34-unit row are a gap; a click there challenges nobody.
        if (row >= 0 && row < ROWS && y - Y - LIST_Y - row * ROW_H <= ROW_H - 4f) {
            // A row past the list's end is dropped by challenge's bounds check.
            challenge(top + row);
        }
        return true;
    }

    /** Challenges the player at {@code index} of the refreshed list, if
     * there is one. */
    private void challenge(int index) {
        List<Candidate> players = players();
        // Index may be stale after the refresh inside players(), so it is checked against the
        // fresh list.
        if (index < 0 || index >= players.size()) return;
        session.duel(players.get(index).id());
    }

    /** Moves the selection, wrapping at both ends. */
    private void move(int direction) {
        int count = players().size();
        if (count == 0) return;
        selected = Math.floorMod(selected + direction, count);
        clamp();
    }

    /** Keeps the selection and scroll window valid after the list changed. */
    private void clamp() {
        int count = players.size();
        selected = count == 0 ? 0 : Math.clamp(selected, 0, count - 1);
        // Identities survive any refresh, so the listed selection does not
        // jump when someone joins above it.
        selectedId = count == 0 ? null : players.get(selected).id();
        // Keep the selection inside the six-row window, then bound top to 0..count-6.
        if (selected < top) top = selected;
        if (selected >= top + ROWS) top = selected - ROWS + 1;
        top = Math.max(0, Math.min(top, Math.max(0, count - ROWS)));
    }
}
