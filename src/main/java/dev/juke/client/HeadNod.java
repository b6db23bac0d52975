package dev.juke.client;

/** Accessor for the current head-nod amount. */
public interface HeadNod {

    /** Head nod for this frame. */
    float juke$headNod();
}
