/*
 * Draws a leaderboard panel whose boards each carry a star level and ranked rows. At most three
 * board tabs are shown at a time; the top three rows of the selected board go on a podium and
 * ranks four and five go in list lines below it. The only changing state is the selected board
 * index: `move` and `click` update it, and `render` clamps it to the current board count. `first`
 * picks the three-tab window around the selection, and both drawing and hit testing use it.
 */
package dev.juke.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Renders the local or global leaderboard view. */
final class LeaderboardPanel {
    /**
     * Panel bounds in GUI coordinates; the arrow hit areas in `click` are measured from them.
     */
    private static final int X = 18, Y = 58, W = 440, H = 424;
    private static final int TAB_X = 60, TAB_Y = 115, TAB_W = 116;
    /**
     * Podium block item per rank: gold for first, iron for second, unweathered copper for third.
     */
    private static final ItemStack[] BLOCKS = {
            new ItemStack(Items.GOLD_BLOCK),
            new ItemStack(Items.IRON_BLOCK),
            new ItemStack(Items.COPPER_BLOCK.weathering().unaffected())
    };
    /**
     * One formatter per displayed rank 0 to 4, indexed by rank in both `podium` and `row`.
     */
    private final NumberText[] points = NumberText.row(5);
    private final NumberText[] accuracy = NumberText.row(5);
    private int selected;

    void reset() { selected = 0; }
    /**
     * `floorMod` wraps both ways: with 4 boards and selection 0, a delta of -1 gives 3.
     */
    void move(int delta, int count) { if (count > 0) selected = Math.floorMod(selected + delta, count); }
    /**
     * Keeps the selection in the middle tab where possible. With 5 boards and selection 4, min(3,
     * 2) gives 2, so tabs 2 to 4 show; with selection 0, the result is clamped to 0.
     */
    private int first(int count) { return Math.max(0, Math.min(selected - 1, count - 3)); }

    /**
     * Only the tab strip band from `TAB_Y` to `TAB_Y + 30` reacts. The left and right ends act as
     * arrows, and anything else picks a tab. For example, mx 200 gives slot (200 - 60) / 116 = 1.
     */
    void click(float mx, float my, int count) {
        if (count == 0 || my < TAB_Y || my > TAB_Y + 30) return;
        if (mx >= X + 12 && mx < X + 42) { move(-1, count); return; }
        if (mx >= X + W - 50 && mx < X + W - 10) { move(1, count); return; }
        // The int cast truncates toward zero, so a point just left of `TAB_X` would give slot 0;
        // the `mx >= TAB_X` test excludes it.
        int slot = (int) ((mx - TAB_X) / TAB_W);
        if (mx >= TAB_X && slot >= 0 && slot < Math.min(3, count)) selected = first(count) + slot;
    }

    void render(GuiGraphicsExtractor g, Font font, JsonArray boards, boolean loading, boolean local) {
        MenuSkin.panel(g, X, Y, W, H);
        Ink.text(g, font, I18n.get(local ? "gui.juke.local.records" : "gui.juke.leaderboard"),
                X + 22, 84, 1.3f, 0xffffffff, false);
        Ink.text(g, font, I18n.get("gui.juke.escOrEnterClose"),
                X + 22, Y + 400, 0.8f, MenuSkin.SOFT, false);
        if (loading || boards.isEmpty()) {
            Ink.text(g, font, I18n.get(loading ? "gui.juke.loading" : "gui.juke.noRecordsYet"),
                    X + 22, Y + 100, 0.9f, MenuSkin.SOFT, false);
            return;
        }
        // The board list can shrink between frames. The empty case returned above, so `size() - 1`
        // is at least 0 here.
        selected = Math.min(selected, boards.size() - 1);
        tabs(g, font, boards);
        JsonArray rows = boards.get(selected).getAsJsonObject().getAsJsonArray("rows");
        if (rows.isEmpty()) {
            Ink.text(g, font, I18n.get("gui.juke.noRecordsYet"), X + W / 2f, Y + 190, 1, MenuSkin.SOFT, true);
            return;
        }
        // Rows after the fifth are not drawn.
        for (int i = 0; i < Math.min(3, rows.size()); i++) podium(g, font, rows.get(i).getAsJsonObject(), i);
        for (int i = 3; i < Math.min(5, rows.size()); i++) row(g, font, rows.get(i).getAsJsonObject(), i);
    }

    private void tabs(GuiGraphicsExtractor g, Font font, JsonArray boards) {
        Ink.text(g, font, "←", X + 23, TAB_Y + 10, 1.2f, 0xffffffff, true);
        Ink.text(g, font, "→", X + W - 23, TAB_Y + 10, 1.2f, 0xffffffff, true);
        int start = first(boards.size());
        for (int slot = 0; slot < Math.min(3, boards.size()); slot++) {
            int index = start + slot;
            int stars = boards.get(index).getAsJsonObject().get("stars").getAsInt();
            float x = TAB_X + slot * TAB_W;
            boolean active = selected == index;
            Ink.rect(g, x, TAB_Y, TAB_W - 4, 30, active ? MenuSkin.DEEP : MenuSkin.GREEN);
            if (active) Ink.rect(g, x, TAB_Y + 28, TAB_W - 4, 2, MenuSkin.LIME);
            TextFit.fitted(g, font, index + 1 + "  " + SelectorRenderer.levelName(stars),
                    x + (TAB_W - 4) / 2f, TAB_Y + 10, TAB_W - 12, 0.85f, active ? 0xffffffff : MenuSkin.SOFT);
        }
    }

    private void podium(GuiGraphicsExtractor g, Font font, JsonObject row, int rank) {
        // Rank 0 stands in the middle on 3 blocks, rank 1 on the left on 2, and rank 2 on the
        // right on 1. Blocks are 24 high, so the top for rank 0 is 352 - 72 = 280.
        float center = X + (rank == 0 ? 220 : rank == 1 ? 85 : 355);
        int height = 3 - rank;
        float top = 352 - height * 24;
        for (int block = 0; block < height; block++) {
            Ink.push(g);
            // A 16-pixel item scaled by 2 is 32 wide, so `center - 16` centers it; blocks stack
            // upward from y 352.
            Ink.translate(g, center - 16, 352 - (block + 1) * 24 - 8);
            Ink.scale(g, 2);
            Ink.item(g, BLOCKS[rank], 0, 0);
            Ink.pop(g);
        }
        Ink.playerHead(g, PlayerHeads.skin(row), center - 15, top - 36, 30);
        Ink.text(g, font, "#" + (rank + 1), center, top - 103, 0.85f, MenuSkin.SOFT, true);
        TextFit.fitted(g, font, row.get("playerName").getAsString(), center, top - 88, 124, 1, 0xffffffff);
        TextFit.fitted(g, font, points[rank].grouped(row.get("points").getAsLong()),
                center, top - 71, 124, 1, MenuSkin.LIME);
        Ink.text(g, font, accuracy[rank].percentage(row.get("accuracy").getAsDouble()), center, top - 56, 0.8f, 0xffffffff, true);
        Ink.text(g, font, row.get("maxCombo").getAsInt() + "x", center, 360, 0.85f, 0xffffffff, true);
        TextFit.fitted(g, font, I18n.get("gui.juke.maxCombo"), center, 373, 124, 0.65f, MenuSkin.SOFT);
    }

    private void row(GuiGraphicsExtractor g, Font font, JsonObject row, int rank) {
        // Rank 3 sits at y 393 and rank 4 at 421, 28 pixels apart.
        float y = 393 + (rank - 3) * 28;
        Ink.text(g, font, "#" + (rank + 1), X + 22, y + 5, 0.8f, MenuSkin.SOFT, false);
        Ink.playerHead(g, PlayerHeads.skin(row), X + 47, y, 18);
        TextFit.fitted(g, font, row.get("playerName").getAsString(), X + 126, y + 5, 110, 0.85f, 0xffffffff);
        TextFit.fitted(g, font, points[rank].grouped(row.get("points").getAsLong()), X + 233, y + 5, 95, 0.85f, MenuSkin.LIME);
        Ink.text(g, font, accuracy[rank].percentage(row.get("accuracy").getAsDouble()), X + 315, y + 5, 0.8f, 0xffffffff, true);
        Ink.text(g, font, row.get("maxCombo").getAsInt() + "x", X + 386, y + 5, 0.8f, 0xffffffff, true);
    }
}
