package dev.juke.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArtboardViewportTest {
    @Test
    void screenPointsMapOntoTheArtboard() {
        // A 960x540 GUI screen is the artboard one to one.
        ArtboardViewport same = ArtboardViewport.fill(960, 540, 960, 540);
        assertEquals(1f, same.scaleX());
        assertEquals(1f, same.scaleY());
        assertEquals(123.5f, same.artX(123.5));
        assertEquals(539f, same.artY(539));

        // Other windows stretch each axis on its own: the far corner is always the artboard's.
        ArtboardViewport wide = ArtboardViewport.fill(1280, 540, 960, 540);
        assertEquals(960f, wide.artX(1280), 1e-3);
        assertEquals(270f, wide.artY(270), 1e-3);
        ArtboardViewport small = ArtboardViewport.fill(480, 270, 960, 540);
        assertEquals(2f, small.artX(1), 1e-6);
        assertEquals(540f, small.artY(270), 1e-3);
    }

    @Test
    void minimisedWindowStaysFinite() {
        ArtboardViewport none = ArtboardViewport.fill(0, 0, 960, 540);
        assertTrue(Float.isFinite(none.artX(10)) && Float.isFinite(none.artY(10)));
    }
}
