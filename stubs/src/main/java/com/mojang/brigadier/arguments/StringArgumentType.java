// Stand-in for Brigadier's StringArgumentType, written from Juke's calls; not the library's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single unquoted word. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        // An empty word fails here in this stub, unlike Brigadier, whose single-word type returns
        // the empty string.
        if (word.isEmpty()) {
            throw CommandSyntaxException.of("Expected a word");
        }
        return word;
    }
}
