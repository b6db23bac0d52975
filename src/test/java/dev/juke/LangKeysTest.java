/*
 * Checks that each whole translation key written as a string literal in the main Java sources has
 * an entry in the English language file. It loads en_us.json from the classpath and walks
 * src/main/java for .java files. It runs the key pattern over each file's text and gathers every
 * key the JSON object lacks into a sorted set, so a failure lists them alphabetically.
 */
package dev.juke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every whole translation key written as a literal in the mod's code has an English text. */
class LangKeysTest {
    /** A key literal not followed by {@code +}, so prefixes such as "key.juke.lane" + n are skipped. */
    private static final Pattern KEY = Pattern.compile(
            "\"((?:gui|key|options|command|session|judgement)\\.juke\\.[A-Za-z0-9_.]*[A-Za-z0-9_])\"(?!\\s*\\+)");

    @Test
    void everyLiteralKeyHasEnglishText() throws IOException {
        JsonObject lang;
        // The leading slash makes the lookup absolute from the classpath root, and a missing file
        // gives null.
        try (InputStream in = LangKeysTest.class.getResourceAsStream("/assets/juke/lang/en_us.json")) {
            assertNotNull(in, "assets/juke/lang/en_us.json is not on the classpath");
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        TreeSet<String> missing = new TreeSet<>();
        List<Path> sources;
        // The path is relative to the working directory, so the test must run from the project
        // root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path source : sources) {
            Matcher m = KEY.matcher(Files.readString(source));
            while (m.find()) if (!lang.has(m.group(1))) missing.add(m.group(1));
        }
        // Comparing with an empty set rather than asserting emptiness makes the failure print the
        // missing keys themselves.
        assertEquals(new TreeSet<String>(), missing, "keys used by the code but missing from en_us.json");
    }
}
