// Stand-in for Brigadier's Message, written from Juke's calls; not the library's code.
package com.mojang.brigadier;

/** A text shown to the command's sender, e.g. an error. */
public interface Message {
    String getString();
}
