// Stand-in for Forge's ModList, written from Juke's calls; not Forge's code.
package net.minecraftforge.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

/**
 * The mods described by the {@code META-INF/mods.toml} files on the classpath: each
 * {@code [[mods]]} table's {@code modId="..."} and {@code version="..."} lines.
 */
public final class ModList {
    private static ModList instance;

    private final Map<String, ModContainer> mods;

    private ModList(Map<String, ModContainer> mods) {
        this.mods = mods;
    }

    /**
     * Builds the list lazily on the first call by scanning the classpath, whereas in Forge the
     * loader fills the list from the mod files it discovers.
     */
    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList(read());
        }
        return instance;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    private record Info(String getVersion) implements IModInfo {
    }

    private static Map<String, ModContainer> read() {
        Map<String, ModContainer> mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    String modId = null;
                    String version = "0";
                    boolean inMods = false;
                    // Reads line by line rather than with a TOML parser: only the modId and
                    // version keys inside [[mods]] tables count, and a placeholder such as
                    // ${file.jarVersion} is kept as written, which Forge would substitute.
                    for (String line = in.readLine(); ; line = in.readLine()) {
                        String trimmed = line == null ? "[end]" : line.trim();
                        if (trimmed.startsWith("[")) {
                            if (modId != null) {
                                mods.put(modId, new ModContainer(new Info(version)));
                            }
                            modId = null;
                            version = "0";
                            inMods = trimmed.equals("[[mods]]");
                            if (line == null) {
                                break;
                            }
                        } else if (inMods && trimmed.matches("modId\\s*=.*")) {
                            modId = value(trimmed);
                        } else if (inMods && trimmed.matches("version\\s*=.*")) {
                            version = value(trimmed);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read META-INF/mods.toml", e);
        }
        return mods;
    }

    /** The value of a {@code key="value"} line (quoted, or bare up to a comment). */
    private static String value(String line) {
        String value = line.substring(line.indexOf('=') + 1).trim();
        if (value.startsWith("\"")) {
            int end = value.indexOf('"', 1);
            return value.substring(1, end < 0 ? value.length() : end);
        }
        int hash = value.indexOf('#');
        return (hash < 0 ? value : value.substring(0, hash)).trim();
    }
}
