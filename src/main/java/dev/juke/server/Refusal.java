package dev.juke.server;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/**
 * An action refused by the server. The key refers to a translatable component,
 * and the arguments fill in its placeholders ({@code %1$s}, {@code %2$s}, …).
 */
final class Refusal extends IllegalArgumentException {

    /** Key for a failure that was not a refusal. */
    private static final String UNEXPECTED = "session.juke.refuse.unexpected";

    final String key;
    final List<String> args;

    Refusal(String key, String... args) {
        // The message holds key and arguments for logs; clients see the translated component.
        super(key + " " + List.of(args));
        this.key = key;
        this.args = List.of(args);
    }

    /**
     * Returns the failure itself if it is a refusal; any other failure is
     * logged and turned into the generic unexpected refusal.
     */
    static Refusal of(RuntimeException failure) {
        if (failure instanceof Refusal refusal) return refusal;
        // An unexpected failure is logged here because callers show only the generic key.
        LoggerFactory.getLogger("juke").warn("Request failed", failure);
        return new Refusal(UNEXPECTED);
    }

    /** The translatable component for this refusal. */
    Component component() {
        return Component.translatable(key, args.toArray());
    }
}
