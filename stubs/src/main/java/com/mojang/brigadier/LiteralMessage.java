// Stand-in for Brigadier's LiteralMessage, written from Juke's calls; not the library's code.
package com.mojang.brigadier;

/** A plain-text message. */
public record LiteralMessage(String getString) implements Message {
}
