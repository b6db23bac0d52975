package dev.juke.importer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.juke.chart.SongLibrary;
import dev.juke.platform.Platform;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Flow;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Metadata and archives from the configurable public osu! mirror list. */
final class OsuMirror {
	/** Largest .osz accepted. */
	private static final int MAX_BYTES = 128_000_000;

	/** Smallest plausible .osz — a ZIP holds at least its end record (22 bytes). */
	private static final int MIN_BYTES = 22;

	/** Metadata is a JSON object; reject anything bigger. */
	private static final int MAX_METADATA_BYTES = 256 * 1024;

	private static final int HTTP_OK = 200;

	private static final String PROJECT_URL = "https://juke.example/project";

	private static final Logger LOG = LoggerFactory.getLogger("juke");

	/** Sent on every request. */
	static final String USER_AGENT = "Juke!/" + modVersion() + " (+" + PROJECT_URL + ")";

	/** artist/title of a set, as the beatmap listing reports them. */
	record Info(String artist, String title) {}

	/** Progress of a download, for the UI; {@code total} is -1 when the mirror sends no length. */
	interface Bytes {
		void received(long received, long total);
	}

	private final Supplier<ImporterConfig> source;
	private ImporterConfig config;
	private HttpClient client;

	OsuMirror() {
		this(ImporterConfig::load);
	}

	/** Tests: the download mirrors, without metadata mirrors. */
	OsuMirror(List<String> templates) {
		this(templates, List.of());
	}

	/** Tests: both mirror lists, with valid default timeouts. */
	OsuMirror(List<String> templates, List<String> metadataTemplates) {
		this(new ImporterConfig(templates, metadataTemplates, ImporterConfig.Timeouts.DEFAULT));
	}

	/** Tests: an exact configuration, without reading any file. */
	OsuMirror(ImporterConfig config) {
		this(() -> config);
	}

	private OsuMirror(Supplier<ImporterConfig> source) {
		this.source = source;
	}

	/**
	 * The configuration and the client are built together on first use, so the client's connect
	 * timeout always comes from the loaded configuration; synchronized keeps two threads from
	 * loading it twice.
	 */
	private synchronized ImporterConfig config() {
		if (config == null) {
			config = source.get();
			client = HttpClient.newBuilder()
				.followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(config.timeouts().connect())
				.build();
		}
		return config;
	}

	/**
	 * Goes through config() so the client is never read before it has been built.
	 */
	private synchronized HttpClient client() {
		config();
		return client;
	}

	/** artist/title of a set, or empty when no metadata mirror knows the ID or responds. */
	Optional<Info> metadata(int setId) {
		for (String template : config().metadataMirrors()) {
			String url = ImporterConfig.url(template, setId);
			try {
				Optional<Info> found = askForName(url);
				if (found.isPresent()) return found;
				LOG.debug("{} has no usable metadata for set {}", host(url), setId);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return Optional.empty();
			} catch (IOException | RuntimeException e) {
				// Timeout, malformed JSON, wrong address, … Try the following metadata mirror.
				LOG.debug("{} did not name set {}: {}", host(url), setId, e.toString());
			}
		}
		return Optional.empty();
	}

	/** One metadata mirror's answer; empty when it knows nothing about the ID. */
	private Optional<Info> askForName(String url) throws IOException, InterruptedException {
		// One budget covers both waiting for the headers and reading the body.
		Duration timeout = config().timeouts().metadata();
		long started = System.nanoTime();
		var response = send(url, "application/json", timeout);
		if (response.statusCode() != HTTP_OK) {
			TimedBody.discard(response.body());
			return Optional.empty();
		}
		// The body only gets what is left of the budget; with 5 s in total and 2 s spent on the
		// headers, it has 3 s for idle time and 3 s overall.
		Duration remaining = timeout.minusNanos(System.nanoTime() - started);
		byte[] body = TimedBody.read(
			response.body(), length(response), MAX_METADATA_BYTES, remaining, remaining, (r, t) -> {});
		JsonObject json = SongLibrary.JSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
		// Gson returns null for an empty or whitespace-only body.
		if (json == null) return Optional.empty();
		String artist = string(json, "artist");
		String title = string(json, "title");
		return artist.isBlank() || title.isBlank() ? Optional.empty() : Optional.of(new Info(artist, title));
	}

	private static String string(JsonObject json, String field) {
		JsonElement value = json.get(field);
		// Arrays and objects count as missing rather than being turned into text.
		return value != null && value.isJsonPrimitive() ? value.getAsString().strip() : "";
	}

	/** Downloads set {@code setId}'s .osz; throws after the last mirror fails. */
	byte[] download(int setId, Bytes progress) throws IOException, InterruptedException {
		// Collects each mirror's reason so the final error explains every attempt.
		var failures = new ArrayList<String>();
		for (String template : config().downloadMirrors()) {
			String url = ImporterConfig.url(template, setId);
			try {
				return fetch(url, progress);
			} catch (IOException | IllegalArgumentException e) {
				failures.add(host(url) + ": " + e.getMessage());
			}
		}
		throw new ImportFailure(ImportFailure.Reason.MIRROR,
			"No mirror delivered set " + setId + " — " + String.join("; ", failures));
	}

	private byte[] fetch(String url, Bytes progress) throws IOException, InterruptedException {
		var timeouts = config().timeouts();
		var response = send(url, "*/*", timeouts.response());
		long length = length(response);
		// A Content-Length above the cap is refused before any byte is read; a missing length is
		// -1 and passes this check.
		if (response.statusCode() != HTTP_OK || length > MAX_BYTES) {
			TimedBody.discard(response.body());
			throw new IOException(response.statusCode() != HTTP_OK
				? "HTTP " + response.statusCode() : tooLarge());
		}
		byte[] bytes = TimedBody.read(
			response.body(), length, MAX_BYTES, timeouts.response(), timeouts.download(), progress);
		// Because MIN_BYTES is 22, the two-byte signature check below cannot index past the array.
		if (bytes.length < MIN_BYTES) throw new IOException("empty response (" + bytes.length + " bytes)");
		// Every ZIP local header starts with "PK", so this rejects HTML error pages that were sent
		// with status 200.
		if (bytes[0] != 'P' || bytes[1] != 'K') throw new IOException("the response is not a .osz");
		return bytes;
	}

	/** Sends the request, leaving the response with a streaming body. */
	private HttpResponse<Flow.Publisher<List<ByteBuffer>>> send(String url, String accept, Duration timeout)
		throws IOException, InterruptedException {
		var request = HttpRequest.newBuilder(URI.create(url))
			.header("User-Agent", USER_AGENT)
			.header("Accept", accept)
			.timeout(timeout)
			.GET()
			.build();
		// A publisher body lets TimedBody enforce the idle and overall limits itself, instead of
		// buffering the whole body first.
		return client().send(request, HttpResponse.BodyHandlers.ofPublisher());
	}

	/** The announced length is advisory: a mirror may understate it (TimedBody caps it) or omit it. */
	private static long length(HttpResponse<?> response) {
		return response.headers().firstValueAsLong("Content-Length").orElse(-1);
	}

	private static String tooLarge() {
		return "the .osz exceeds " + MAX_BYTES / 1_000_000 + " MB";
	}

	/**
	 * A malformed URL is logged as it is rather than being lost while reporting an error.
	 */
	private static String host(String url) {
		try {
			return URI.create(url).getHost();
		} catch (RuntimeException e) {
			return url;
		}
	}

	/** The mod version, or "dev" when the mod metadata is not available. */
	private static String modVersion() {
		try {
			Optional<String> version = Platform.modVersion();
			if (version.isPresent()) return version.get();
			LOG.info("The Juke! mod metadata is not available; the importer reports version dev");
		} catch (RuntimeException | LinkageError e) {
			LOG.info("The Juke! mod metadata is not available; the importer reports version dev ({})", e.toString());
		}
		return "dev";
	}
}
