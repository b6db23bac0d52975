// Stand-in for Brigadier's CommandSyntaxException, written from Juke's calls; not the library's code.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

/** A command that could not be parsed or run; its message is shown to the sender. */
public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        super(null, null, false, false);
        this.message = message;
    }

    /** A failure with a plain-text message. */
    public static CommandSyntaxException of(String text) {
        return new CommandSyntaxException(new LiteralMessage(text));
    }

    public Message getRawMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        return message.getString();
    }
}
