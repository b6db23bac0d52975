// Stand-in for Brigadier's SimpleCommandExceptionType, written from Juke's calls; not the library's code.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** Makes failures carrying one fixed message. */
public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
