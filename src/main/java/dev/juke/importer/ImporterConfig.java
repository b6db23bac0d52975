package dev.juke.importer;

import com.google.gson.GsonBuilder;

import dev.juke.io.AtomicFiles;
import dev.juke.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Where the importer downloads from: URL templates in which {@value #PLACEHOLDER} becomes the set
 * ID, and the network timeouts. Read from config/juke/importer.json, written with the defaults
 * when missing.
 */
record ImporterConfig(List<String> downloadMirrors, List<String> metadataMirrors, Timeouts timeouts) {
	/** Replaced by the set ID in every template. */
	static final String PLACEHOLDER = "{id}";

	/** The defaults name a mirror on this machine, as served by {@code jwebserver -b 127.0.0.1}. */
	static final List<String> DEFAULT_DOWNLOADS = List.of("http://127.0.0.1:8000/{id}.osz");
	static final List<String> DEFAULT_METADATA = List.of("http://127.0.0.1:8000/{id}.json");

	/** The config file, relative to the config directory. */
	private static final String FILE = "juke/importer.json";

	/**
	 * connect: the connection; metadata: a whole metadata answer; response: waiting for headers
	 * and between chunks; download: a whole .osz body.
	 */
	record Timeouts(Duration connect, Duration metadata, Duration response, Duration download) {
		static final Timeouts DEFAULT = new Timeouts(
			Duration.ofSeconds(10), Duration.ofSeconds(5), Duration.ofSeconds(30), Duration.ofMinutes(5));
	}

	/** The file's shape: the timeouts are whole seconds. */
	private record Stored(List<String> downloadMirrors, List<String> metadataMirrors, StoredTimeouts timeouts) {}

	private record StoredTimeouts(long connectSeconds, long metadataSeconds, long responseSeconds, long downloadSeconds) {}

	/** The configuration on disk; never throws, a missing or unreadable file gives the defaults. */
	static ImporterConfig load() {
		Path file = Platform.configDir().resolve(FILE);
		var log = LoggerFactory.getLogger("juke");
		try {
			if (!Files.exists(file)) {
				Timeouts d = Timeouts.DEFAULT;
				var defaults = new StoredTimeouts(d.connect().toSeconds(), d.metadata().toSeconds(),
					d.response().toSeconds(), d.download().toSeconds());
				String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
					.toJson(new Stored(DEFAULT_DOWNLOADS, DEFAULT_METADATA, defaults));
				AtomicFiles.writeString(file, json + "\n");
				log.info("Wrote the default importer settings to {}", file);
				return new ImporterConfig(DEFAULT_DOWNLOADS, DEFAULT_METADATA, Timeouts.DEFAULT);
			}
			Stored stored = new GsonBuilder().create().fromJson(Files.readString(file), Stored.class);
			if (stored == null) throw new IllegalArgumentException("the file is empty");
			StoredTimeouts t = stored.timeouts();
			Timeouts d = Timeouts.DEFAULT;
			return new ImporterConfig(
				templates(stored.downloadMirrors(), DEFAULT_DOWNLOADS),
				templates(stored.metadataMirrors(), DEFAULT_METADATA),
				t == null ? d : new Timeouts(
					duration(t.connectSeconds(), d.connect()), duration(t.metadataSeconds(), d.metadata()),
					duration(t.responseSeconds(), d.response()), duration(t.downloadSeconds(), d.download())));
		} catch (Exception e) {
			log.warn("Could not read the importer settings in {}; using the defaults: {}", file, e.toString());
			return new ImporterConfig(DEFAULT_DOWNLOADS, DEFAULT_METADATA, Timeouts.DEFAULT);
		}
	}

	/** The template with the set ID filled in; never throws. */
	static String url(String template, int setId) {
		return String.valueOf(template).replace(PLACEHOLDER, Integer.toString(setId));
	}

	/** The usable templates: http(s) URLs holding the placeholder; a missing list gives the defaults. */
	private static List<String> templates(List<String> listed, List<String> defaults) {
		if (listed == null) return defaults;
		return listed.stream().filter(t -> {
			boolean usable = t != null && t.contains(PLACEHOLDER) && (t.startsWith("http://") || t.startsWith("https://"));
			if (!usable) LoggerFactory.getLogger("juke").warn("Ignoring the mirror template {}: it needs http(s):// and {}", t, PLACEHOLDER);
			return usable;
		}).toList();
	}

	/** A positive number of seconds, else the default. */
	private static Duration duration(long seconds, Duration fallback) {
		return seconds > 0 ? Duration.ofSeconds(seconds) : fallback;
	}
}
