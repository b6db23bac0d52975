package dev.juke.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The main menu's hit tests, through the viewport the screen maps clicks with. */
class MenuLayoutTest {
    /** A 960x540 GUI screen, as MainMenuScreen maps it. */
    private static final ArtboardViewport SCREEN = ArtboardViewport.fill(960, 540, 960, 540);

    @Test
    void clickOnEachDrawnButtonChoosesIt() {
        for (int item = 0; item < 4; item++) {
            // The centre and the corners of the rectangle MainMenuRenderer draws the button in.
            float left = MenuLayout.left(), top = MenuLayout.top(item);
            float right = left + MenuLayout.width(), bottom = top + MenuLayout.height();
            assertEquals(item, MenuLayout.at(SCREEN.artX((left + right) / 2), SCREEN.artY((top + bottom) / 2)));
            assertEquals(item, MenuLayout.at(left, top));
            assertEquals(item, MenuLayout.at(right, bottom));
        }
    }

    @Test
    void clicksBesideAndBetweenButtonsMiss() {
        float x = MenuLayout.left() + MenuLayout.width() / 2;
        float gap = (MenuLayout.top(0) + MenuLayout.height() + MenuLayout.top(1)) / 2;
        assertEquals(-1, MenuLayout.at(x, gap));
        assertEquals(-1, MenuLayout.at(x, MenuLayout.top(0) - 1));
        assertEquals(-1, MenuLayout.at(x, MenuLayout.top(3) + MenuLayout.height() + 1));
        assertEquals(-1, MenuLayout.at(MenuLayout.left() - 1, MenuLayout.top(0) + 10));
        // The column stays clear of the logo (x up to 514), the header and the notice bar at 456.
        assertTrue(MenuLayout.left() > 514 && MenuLayout.left() + MenuLayout.width() < 960);
        assertTrue(MenuLayout.top(0) >= 50 && MenuLayout.top(3) + MenuLayout.height() <= 456);
    }

    @Test
    void logoIsItsOwnTarget() {
        // The logo's 268 px square at (246, 136).
        assertTrue(MenuLayout.onLogo(SCREEN.artX(380), SCREEN.artY(270)));
        assertTrue(MenuLayout.onLogo(246, 404));
        assertEquals(-1, MenuLayout.at(380, 270));
        assertFalse(MenuLayout.onLogo(240, 270));
        assertFalse(MenuLayout.onLogo(MenuLayout.left() + 10, MenuLayout.top(1) + 10));
    }
}
