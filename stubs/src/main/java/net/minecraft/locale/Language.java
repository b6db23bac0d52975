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

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    /** The key's text with its arguments filled in. */
    public String translate(String key, Object... args) {
        return format(getOrDefault(key), args);
    }

    /**
     * Fills {@code %s} (in turn), {@code %N$s} (the N-th argument) and {@code %%}; {@code %d} is
     * taken like {@code %s}. A missing argument leaves the placeholder as written.
     */
    public static String format(String template, Object... args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < template.length() && Character.isDigit(template.charAt(end))) {
                end++;
            }
            int index = next;
            boolean positional = end > i + 1 && end < template.length() && template.charAt(end) == '$';
            if (positional) {
                index = Integer.parseInt(template.substring(i + 1, end)) - 1;
                end++;
            } else if (end > i + 1) {
                out.append(c);
                continue;
            }
            char conversion = end < template.length() ? template.charAt(end) : 0;
            if (conversion == '%' && !positional) {
                out.append('%');
            } else if ((conversion == 's' || conversion == 'd') && index >= 0 && index < args.length) {
                out.append(text(args[index]));
                if (!positional) {
                    next++;
                }
            } else {
                out.append(template, i, Math.min(end + 1, template.length()));
            }
            i = end;
        }
        return out.toString();
    }

    private static String text(Object arg) {
        return arg instanceof net.minecraft.network.chat.FormattedText text ? text.getString() : String.valueOf(arg);
    }
}
