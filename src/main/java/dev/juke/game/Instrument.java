package dev.juke.game;

/** What a player performs with in a band; GUITAR is the default. */
public enum Instrument {
    GUITAR, ELECTRIC_PIANO, VOICE, DRUMS
}
