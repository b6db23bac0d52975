// Stand-in for Minecraft's Language, written from Juke's calls; not the game's code.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The English texts of translation keys, read from {@code assets/juke/lang/en_us.json} on the
 * classpath (none when it is absent); a missing key reads as the key itself.
 */
public final class Language {
    private static final String FILE = "assets/juke/lang/en_us.json";
    private static volatile Language instance;

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
            }
        }
        return instance;
    }

    private static Language load() {
        Map<String, String> texts = new HashMap<>();
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources(FILE))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        texts.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + FILE, e);
        }
        return new Language(texts);
    }

    /** The key's text (the key itself when unknown) with its arguments filled in. */
    public String translate(String key, Object... args) {
        return format(texts.getOrDefault(key, key), args);
    }

    /** Fills each {@code %s} with the next argument (left as written when none is left) and {@code %%} with {@code %}. */
    private static String format(String template, Object... args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            char conversion = i + 1 < template.length() ? template.charAt(i + 1) : 0;
            if (c == '%' && conversion == '%') {
                out.append('%');
                i++;
            } else if (c == '%' && conversion == 's' && next < args.length) {
                out.append(text(args[next++]));
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String text(Object arg) {
        return arg instanceof net.minecraft.network.chat.FormattedText text ? text.getString() : String.valueOf(arg);
    }
}
