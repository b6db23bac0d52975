/*
 * Runs the mod's menu screen: a main list of four items plus five sub-panels, with one step value
 * deciding which view draws and gets input. Each frame maps the mouse into artboard units, updates
 * the hovered item, eases the per-item focus values, draws the menu and then the open panel on
 * top. Key presses and clicks go first to the open panel, and a panel that returns false is
 * closed. The play panel then returns to the main menu, while the duel and lobby panels return to
 * the play choices. Scroll goes to the duel panel or steps the main selection.
 */
package dev.juke.client;

import dev.juke.render.ArtboardViewport;
import dev.juke.render.MenuLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** In-game menu screen: input routing, the focus glide of the menu items, and the sub-panels. */
public final class MainMenuScreen extends JukeScreen {

    /**
     * Which view is active; MAIN means no sub-panel, and every other value needs its panel field
     * set before the step switches to it, since render and input use that field by step.
     */
    private enum Step { MAIN, CONFIG, IMPORT, PLAY, DUEL, LOBBY }

    public final MenuSession session;
    private final MainMenuRenderer renderer = new MainMenuRenderer();
    /**
     * Eased highlight of each of the four items, from 0 to 1, handed to the renderer every frame.
     */
    private final float[] focus = new float[4];
    /**
     * Start time for the seconds value given to the import and lobby panels.
     */
    private final long openedAt = System.nanoTime();
    private Step step = Step.MAIN;
    private ConfigPanel configPanel;
    private ImportPanel importPanel;
    private PlayPanel playPanel;
    private DuelPanel duelPanel;
    private LobbyPanel lobbyPanel;
    /**
     * Index of the selected item; keyboard and wheel stepping wrap it within 0..3.
     */
    private int selected;
    private boolean logoFocused;
    /**
     * Time of the previous animate call; zero before the first, which makes the first frame jump
     * straight to the targets.
     */
    private long lastNanos;
    // Last pointer position; the highlight follows the mouse only once the pointer has moved.
    private float armedX = Float.NaN;
    private float armedY = Float.NaN;

    MainMenuScreen(MenuSession session) {
        super(Component.translatable("gui.juke.menu.title"));
        this.session = session;
    }

    /** Opens the import panel directly, without going through the main menu. */
    void openImport() {
        // The panel is built before the step points at it, so render never finds the field unset.
        importPanel = new ImportPanel(session);
        step = Step.IMPORT;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Ink.newFrame();
        // Rebuilt each frame from the current window size, so resizing is followed; the mouse is
        // mapped into the artboard units that MenuLayout and the panels use.
        ArtboardViewport stage = ArtboardViewport.fill(width, height, MainMenuRenderer.ART_W, MainMenuRenderer.ART_H);
        float mx = stage.artX(mouseX);
        float my = stage.artY(mouseY);
        float seconds = (System.nanoTime() - openedAt) / 1e9f;
        // Moved is false on the first frame, while armedX is still NaN, and whenever the pointer
        // is still, so a mouse resting over one item does not undo a keyboard selection.
        boolean moved = !Float.isNaN(armedX) && (mx != armedX || my != armedY);
        armedX = mx;
        armedY = my;
        // Hover only counts on the main menu; -1 means no item.
        int hit = step == Step.MAIN ? MenuLayout.at(mx, my) : -1;
        if (moved && hit >= 0) selected = hit;
        logoFocused = step == Step.MAIN && MenuLayout.onLogo(mx, my);
        // Easing runs after the selection update, so this frame's target is used.
        animate();

        // The scale sits between push and pop, so it applies only to this menu's drawing.
        Ink.push(g);
        Ink.scale(g, stage.scaleX(), stage.scaleY());
        // The last flag is off while the play, duel or lobby panel is open.
        renderer.render(g, font, session, focus, logoFocused,
            step != Step.PLAY && step != Step.DUEL && step != Step.LOBBY);
        // Panels draw after the renderer, over the menu.
        if (step == Step.CONFIG) configPanel.render(g, font);
        if (step == Step.IMPORT) importPanel.render(g, font, seconds);
        if (step == Step.PLAY) playPanel.render(g, font, mx, my);
        if (step == Step.DUEL) duelPanel.render(g, font, mx, my);
        if (step == Step.LOBBY) lobbyPanel.render(g, font, seconds, mx, my);
        Ink.pop(g);
    }

    private void animate() {
        long now = System.nanoTime();
        // The easing fraction is 9 times the elapsed seconds, capped at 1: at 60 fps, 0.0167 s
        // gives 0.15, so each frame closes 15% of the remaining gap; a gap of a ninth of a second
        // or more snaps straight to the target.
        float step = lastNanos == 0 ? 1f
            : Math.clamp((now - lastNanos) / 1e9f * 9.0f, 0f, 1f);
        lastNanos = now;
        for (int i = 0; i < focus.length; i++) {
            // Off MAIN every target is 0, so all highlights fade out while a panel is open.
            float target = this.step == Step.MAIN && i == selected ? 1f : 0f;
            focus[i] += (target - focus[i]) * step;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // The open panel sees the key first; false from it closes that panel.
        if (step == Step.CONFIG && !configPanel.keyPressed(e)) {
            step = Step.MAIN;
            return true;
        }
        if (step == Step.IMPORT && !importPanel.keyPressed(e)) {
            step = Step.MAIN;
            return true;
        }
        // The Enter that opens the duel or lobby panel is not passed on to it as well.
        if (step == Step.PLAY) {
            if (!playPanel.keyPressed(e)) step = Step.MAIN;
            return true;
        }
        if (step == Step.DUEL && !duelPanel.keyPressed(e)) {
            step = Step.PLAY;
            return true;
        }
        if (step == Step.LOBBY && !lobbyPanel.keyPressed(e)) {
            // A closed lobby returns to the play choices.
            step = Step.PLAY;
            return true;
        }
        // A panel that kept the key swallows it here, so it never reaches the main menu keys.
        if (step != Step.MAIN) return true;
        switch (e.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> choose(selected);
            case GLFW.GLFW_KEY_UP ->
                selected = Math.floorMod(selected - 1, 4);
            case GLFW.GLFW_KEY_DOWN ->
                selected = Math.floorMod(selected + 1, 4);
            case GLFW.GLFW_KEY_ESCAPE -> leave();
            default -> {}
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        // Only a *sub*-panel types; the main menu has no field to receive characters.
        if (step == Step.IMPORT) return importPanel.charTyped(e);
        if (step == Step.LOBBY) return lobbyPanel.charTyped(e);
        // Characters on every other step are consumed without effect.
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Only the left button acts; other buttons are consumed.
        if (e.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;
        // Mapped with the same viewport as rendering, so hit tests match what was drawn.
        float mx = artX(e.x());
        float my = artY(e.y());
        if (step == Step.CONFIG) {
            if (!configPanel.mouseClicked(mx, my)) step = Step.MAIN;
            return true;
        }
        if (step == Step.IMPORT) {
            // A click the panel does not take closes it.
            if (!importPanel.mouseClicked(mx, my)) step = Step.MAIN;
            return true;
        }
        if (step == Step.PLAY) {
            if (!playPanel.mouseClicked(mx, my)) step = Step.MAIN;
            return true;
        }
        if (step == Step.DUEL) {
            if (!duelPanel.mouseClicked(mx, my)) step = Step.PLAY;
            return true;
        }
        if (step == Step.LOBBY) {
            if (!lobbyPanel.mouseClicked(mx, my)) step = Step.PLAY;
            return true;
        }
        // No panel is open here, so the click is tested against the items first, then the logo.
        int hit = MenuLayout.at(mx, my);
        if (hit >= 0) {
            selected = hit;
            choose(hit);
        } else if (MenuLayout.onLogo(mx, my)) {
            selected = MainMenuRenderer.PLAY;
            choose(MainMenuRenderer.PLAY); // the logo acts as the first item
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Only the config panel follows drags, and it takes just the artboard x.
        if (step == Step.CONFIG) configPanel.mouseDragged(artX(e.x()));
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (step == Step.CONFIG) configPanel.mouseReleased();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The duel panel gets the raw vertical amount; on the main menu below, positive dy (wheel
        // up) moves to the previous item, like the Up key.
        if (step == Step.DUEL) {
            duelPanel.scroll(dy);
            return true;
        }
        // On the main menu the wheel steps the selection.
        if (step == Step.MAIN && dy != 0)
            selected = Math.floorMod(selected + (dy > 0 ? -1 : 1), 4);
        return true;
    }

    /**
     * Takes an item index matching the renderer's constants; any index other than play, config or
     * import reaches the default and closes the menu.
     */
    private void choose(int item) {
        switch (item) {
            case MainMenuRenderer.PLAY -> {
                if (session.songs <= 0) return; // nothing to play yet
                if (session.local()) session.play(); // standalone: start directly
                else {
                    // The play panel reports the picked choice back through playChoice.
                    playPanel = new PlayPanel(this::playChoice);
                    step = Step.PLAY;
                }
            }
            case MainMenuRenderer.CONFIG -> { configPanel = new ConfigPanel(); step = Step.CONFIG; }
            // When import is not allowed, the choice does nothing and the main menu stays.
            case MainMenuRenderer.IMPORT -> { if (session.canImport) { importPanel = new ImportPanel(session); step = Step.IMPORT; } }
            default -> leave(); // the last item leaves the menu
        }
    }

    /** 0 = play alone, 1 = open the duel panel, anything else = open the lobby panel. */
    private void playChoice(int choice) {
        switch (choice) {
            case 0 -> session.play();
            // Duel and lobby panels are built fresh on each choice; closing either goes back to
            // PLAY with the existing play panel.
            case 1 -> { duelPanel = new DuelPanel(session); step = Step.DUEL; }
            default -> { lobbyPanel = new LobbyPanel(session); step = Step.LOBBY; }
        }
    }

    private void leave() {
        JukeClient.closeMenu();
    }

    /** Whether a sub-panel is open over the main menu. */
    public boolean showsPanel() { return step != Step.MAIN; }

    /** Which of the 4 items is the selection. */
    public int selectedItem() { return selected; }

    private float artX(double screenX) {
        // Built from the current size on each call, matching the viewport used while rendering.
        return ArtboardViewport.fill(width, height, MainMenuRenderer.ART_W, MainMenuRenderer.ART_H).artX(screenX);
    }

    private float artY(double screenY) {
        return ArtboardViewport.fill(width, height, MainMenuRenderer.ART_W, MainMenuRenderer.ART_H).artY(screenY);
    }

    @Override
    public void onClose() {
        // The screen's own close path goes through the same call as leaving from the menu.
        JukeClient.closeMenu();
    }
}
