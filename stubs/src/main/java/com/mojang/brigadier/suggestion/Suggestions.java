// Stand-in for Brigadier's Suggestions, written from Juke's calls; not the library's code.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for an argument. */
public record Suggestions(List<String> getList) {
}
