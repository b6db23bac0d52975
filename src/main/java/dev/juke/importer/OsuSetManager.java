package dev.juke.importer;

import dev.juke.chart.AudioProbe;
import dev.juke.chart.Chart;
import dev.juke.chart.OsuBeatmap;
import dev.juke.chart.OsuBeatmap.Beatmap;
import dev.juke.chart.SongLibrary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs osu!mania 4K sets from the mirrors into the songs folder and removes them again.
 */
public final class OsuSetManager {
	/** Installation outcome, ready for the UI. */
	public record InstallResult(
		int setId,
		String output,
		String artist,
		String title,
		int difficulties
	) {}

	/** Outcome of removing a set's installed files. */
	public record RemovalResult(int setId, int files, Path trash) {}

	/** The importer's steps, for the UI. */
	interface Watcher {
		/** A blank watcher, so tests override only the callbacks they observe. */
		Watcher NONE = new Watcher() {};

		/** Received of total bytes (total is -1 when the mirror announces no length). */
		default void bytes(long received, long total) {}

		/** The mirror answered and the .osz is being unpacked. */
		default void reading() {}

		/** The set was validated; the first difficulty's artist and title and the number of difficulties. */
		default void metadata(String artist, String title, int difficulties) {}

		/** The files are being written to songs/. */
		default void saving() {}
	}

	/** Folder (inside the songs folder) where deleted sets' files go before expiring. */
	private static final String TRASH = "_trash";

	/** Prefix distinguishing staging directories from real songs. */
	private static final String STAGING = "_staging-";

	/** Grace period appended after the last note so it is not cut off instantly. */
	private static final int TAIL_MS = 1000;

	/** How long the trash keeps a removed set before its entry is deleted for good. */
	static final Duration TRASH_RETENTION = Duration.ofDays(7);

	private static final Logger LOG = LoggerFactory.getLogger("juke");

	/** Set IDs currently being installed or removed. */
	private final Set<Integer> installing = ConcurrentHashMap.newKeySet();

	/**
	 * Set once by the first purgeLeftovers call; it is never reset.
	 */
	private final AtomicBoolean purged = new AtomicBoolean();
	private final Path songs;
	private final OsuMirror mirror;

	public OsuSetManager() {
		this(null, new OsuMirror());
	}

	public OsuSetManager(Path songs) {
		this(songs, new OsuMirror());
	}

	OsuSetManager(Path songs, OsuMirror mirror) {
		this.songs = songs;
		this.mirror = mirror;
	}

	/** artist/title of a set, or empty when no metadata mirror knows it or responds. */
	Optional<OsuMirror.Info> metadata(int setId) {
		return mirror.metadata(setId);
	}

	/**
	 * Downloads set {@code setId}, converts its 4K charts and installs them.
	 */
	public InstallResult install(int setId) throws IOException, InterruptedException {
		return install(setId, Watcher.NONE);
	}

	InstallResult install(int setId, Watcher watcher) throws IOException, InterruptedException {
		if (setId < 1) throw new IllegalArgumentException("The set ID must be positive");
		// Runs before the set is claimed, so this install's own staging directory does not exist
		// yet and cannot be purged.
		purgeLeftovers();
		// Only one install or removal of a set runs at a time.
		if (!installing.add(setId)) {
			throw new ImportFailure(ImportFailure.Reason.BUSY, "Set " + setId + " is already being installed");
		}
		try {
			byte[] archive = mirror.download(setId, watcher::bytes);
			watcher.reading();
			Map<String, byte[]> files = OsuArchive.unpack(archive);
			List<Beatmap> charts = maniaCharts(files, setId);
			// maniaCharts throws when it finds no chart, so index 0 always exists and is the
			// easiest difficulty.
			Beatmap info = charts.get(0);
			watcher.metadata(info.artist(), info.title(), charts.size());
			Path songsDirectory = songsDirectory();
			Files.createDirectories(songsDirectory);
			// Staging on the destination file system makes the saving phase atomic.
			Path staging = Files.createTempDirectory(songsDirectory, STAGING + setId + "-");
			try {
				var staged = new ArrayList<Path>();
				// Audio arrays shared by several difficulties are probed once.
				var probedTracks = new IdentityHashMap<byte[], Probed>();
				var sharedAudio = new SharedAudio();
				// order starts at 1 because it becomes part of the chart ID and is the lowest star
				// count in stars().
				for (int order = 1; order <= charts.size(); order++) {
					staged.addAll(stage(
						staging,
						files,
						charts.get(order - 1),
						setId,
						order,
						probedTracks,
						sharedAudio
					));
				}
				watcher.saving();
				publish(staged, songsDirectory, setId);
			} finally {
				// Runs on success too; after publish the staging directory only holds what was not
				// moved.
				deleteTree(staging);
			}
			return new InstallResult(
				setId,
				info.artist() + " — " + info.title() + " · " + charts.size() +
					(charts.size() == 1 ? " difficulty" : " difficulties") +
					" · " + info.bpm() + " BPM",
				info.artist(),
				info.title(),
				charts.size()
			);
		} finally {
			installing.remove(setId);
		}
	}

	/** Moves all installed files of {@code setId} into the trash; throws if the set is not installed. */
	public RemovalResult remove(int setId) throws IOException {
		if (setId < 1) throw new IllegalArgumentException("The set ID must be positive");
		purgeLeftovers();
		// Shares the installing set with install, so a set is never removed and installed at the
		// same time.
		if (!installing.add(setId)) {
			throw new IllegalStateException("The set is being installed; wait until it finishes");
		}
		try {
			Path songsDirectory = songsDirectory();
			// The trailing "_" and "." keep, for example, set 12 from matching set 123's files.
			String prefix = SongLibrary.osuSetName(setId) + "_";
			String sharedAudio = SongLibrary.osuSetName(setId) + ".";
			List<Path> files = List.of();
			if (Files.exists(songsDirectory)) {
				try (Stream<Path> list = Files.list(songsDirectory)) {
					files = list.filter(file -> {
							String name = file.getFileName().toString();
							return (name.startsWith(prefix) && (name.endsWith(".json") || OsuArchive.isAudio(name)))
								|| (name.startsWith(sharedAudio) && OsuArchive.isAudio(name));
						})
						.sorted(Comparator.comparing(Path::toString))
						.toList();
				}
			}
			if (files.isEmpty()) {
				throw new IllegalArgumentException("There is no installation of set " + setId);
			}
			// The millisecond prefix keeps repeated removals of the same set in separate trash
			// entries.
			Path trash = songsDirectory.resolve(TRASH)
				.resolve(Instant.now().toEpochMilli() + "-osu-set-" + setId);
			Files.createDirectories(trash);
			for (Path file : files) {
				// ATOMIC_MOVE stays within songs/, so a file is either fully in the trash or still
				// installed.
				Files.move(file, trash.resolve(file.getFileName()), StandardCopyOption.ATOMIC_MOVE);
			}
			return new RemovalResult(setId, files.size(), trash);
		} finally {
			installing.remove(setId);
		}
	}

	/**
	 * Empties the temporary directories this importer owns: staging directories left
	 * by a killed install, and trash entries older than {@link #TRASH_RETENTION}.
	 */
	public void purgeLeftovers() {
		// Runs once per manager.
		if (!purged.compareAndSet(false, true)) return;
		Path songsDirectory = songsDirectory();
		if (!Files.isDirectory(songsDirectory)) return;
		try (Stream<Path> list = Files.list(songsDirectory)) {
			// toList() takes a snapshot, so deleting directories does not disturb the directory
			// stream.
			for (Path directory : list.toList()) {
				String name = directory.getFileName().toString();
				// Never delete staging files of an install running in THIS instance.
				if (name.startsWith(STAGING) && Files.isDirectory(directory) &&
					!installing.contains(stagedSet(name))) {
					discard(directory, "an unfinished import");
				}
			}
		} catch (IOException e) {
			LOG.warn("Could not look for unfinished imports in {}", songsDirectory, e);
		}
		Path trash = songsDirectory.resolve(TRASH);
		if (!Files.isDirectory(trash)) return;
		Instant cutoff = Instant.now().minus(TRASH_RETENTION);
		try (Stream<Path> list = Files.list(trash)) {
			for (Path entry : list.toList()) {
				// The age is measured by the entry's last-modified time, which is normally the
				// time of its removal.
				if (Files.getLastModifiedTime(entry).toInstant().isBefore(cutoff)) {
					discard(entry, "a set removed over " + TRASH_RETENTION.toDays() + " days ago");
				}
			}
		} catch (IOException e) {
			LOG.warn("Could not empty the old entries of {}", trash, e);
		}
	}

	/** The set ID in a staging directory name, or {@code -1} for a name this importer did not create. */
	private static int stagedSet(String name) {
		// Callers have already checked the STAGING prefix; for "_staging-42-123" this parses 42.
		String rest = name.substring(STAGING.length());
		int dash = rest.indexOf('-');
		try {
			return Integer.parseInt(dash < 0 ? rest : rest.substring(0, dash));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void discard(Path path, String what) {
		try {
			deleteTree(path);
			LOG.info("Deleted {} left in {}", what, path);
		} catch (IOException e) {
			LOG.warn("Could not delete {} in {}", what, path, e);
		}
	}

	/**
	 * Every 4K .osu of the archive that passes validation, easiest → hardest; throws when not one does.
	 * Unusable difficulties are skipped and logged; when none is usable, the failure lists why.
	 */
	private static List<Beatmap> maniaCharts(Map<String, byte[]> files, int setId) throws IOException {
		var charts = new ArrayList<Beatmap>();
		var rejected = new ArrayList<String>();
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			if (!file.getKey().toLowerCase(Locale.ROOT).endsWith(".osu")) continue;
			try {
				OsuBeatmap.parseMania4K(new String(file.getValue(), StandardCharsets.UTF_8))
					.ifPresent(charts::add);
			} catch (RuntimeException e) {
				rejected.add(file.getKey() + ": " + e.getMessage());
			}
		}
		if (charts.isEmpty()) {
			throw new ImportFailure(ImportFailure.Reason.NOT_4K, rejected.isEmpty()
				? "Set " + setId + " has no osu!mania 4K difficulties"
				: "No 4K difficulty from set " + setId + " is usable — " + String.join("; ", rejected));
		}
		if (!rejected.isEmpty()) {
			LOG.info("Set {}: skipped unusable difficulties — {}", setId, String.join("; ", rejected));
		}
		// The difficulty guessed from the name decides the order first, and the note count breaks
		// ties.
		charts.sort(Comparator.comparingInt((Beatmap c) -> OsuBeatmap.guessDifficulty(c.version()))
			.thenComparingInt(c -> c.notes().size()));
		return charts;
	}

	/** The audio format and length of one unique byte array. */
	private record Probed(AudioProbe.Format format, int durationMs) {}

	/** The first difficulty's audio, written once under the set's name. */
	private static final class SharedAudio {
		byte[] audio;
		boolean written;
	}

	/** Validates one difficulty completely and stages either its JSON alone or JSON plus its audio. */
	private List<Path> stage(
		Path staging,
		Map<String, byte[]> files,
		Beatmap beatmap,
		int setId,
		int order,
		Map<byte[], Probed> probedTracks,
		SharedAudio sharedAudio
	) throws IOException {
		byte[] audio = audioOf(files, beatmap);
		Probed probed = probedTracks.get(audio);
		if (probed == null) {
			// Each distinct audio array is probed once.
			probed = probe(audio, beatmap);
			probedTracks.put(audio, probed);
		}
		AudioProbe.Format format = probed.format();
		int audioMs = probed.durationMs();
		// Every chart in the set must have audio at least as long as its notes, or the whole
		// install fails.
		if (audioMs < beatmap.endMs()) throw new ImportFailure(ImportFailure.Reason.AUDIO,
			"The audio ends before the notes (" + audioMs + " ms < " + beatmap.endMs() + " ms)");
		// For example, notes ending at 60000 ms with 59500 ms of audio cannot happen (rejected
		// above); with 90000 ms of audio the duration is 90000, and with 60500 ms it is 61000.
		int durationMs = Math.max(beatmap.endMs() + TAIL_MS, audioMs);
		if (durationMs > 15 * 60 * 1000) {
			throw new ImportFailure(ImportFailure.Reason.TOO_LONG, "The song is longer than 15 minutes");
		}

		String songId = SongLibrary.osuChartId(setId, order);
		String credit = "Audio: " + beatmap.artist() + " - " + beatmap.title() + "; Chart: osu! set " + setId + ", " + beatmap.version() + "; Personal use";
		Chart chart = new Chart(songId, beatmap.title(), beatmap.artist(), credit, beatmap.bpm(), durationMs, stars(beatmap, order), beatmap.notes());
		Path chartFile = staging.resolve(songId + ".json");
		Files.writeString(chartFile, SongLibrary.JSON.toJson(chart) + "\n", StandardCharsets.UTF_8);

		// A set may give different difficulties different audio; those get a file of their own.
		if (sharedAudio.audio == null) sharedAudio.audio = audio;
		if (sharedAudio.audio != audio) {
			Path audioFile = staging.resolve(songId + "." + format.extension);
			Files.write(audioFile, audio);
			return List.of(chartFile, audioFile);
		}
		// Difficulties that reuse the shared audio stage only their JSON, so the shared file is
		// written just once.
		if (sharedAudio.written) return List.of(chartFile);

		Path audioFile = staging.resolve(SongLibrary.osuSetName(setId) + "." + format.extension);
		Files.write(audioFile, audio);
		sharedAudio.written = true;
		return List.of(chartFile, audioFile);
	}

	/** Validates an audio encoding and playable duration before it is shared by any chart. */
	private static Probed probe(byte[] audio, Beatmap beatmap) throws IOException {
		// The format is detected from the content, not the extension.
		AudioProbe.Format format = AudioProbe.formatOf(audio);
		if (format == null) throw new ImportFailure(ImportFailure.Reason.AUDIO,
			"The set's audio is not Ogg Vorbis or MP3: " + beatmap.audioFile());
		if (audio.length > 16_000_000) throw new ImportFailure(ImportFailure.Reason.AUDIO,
			"The audio is " + audio.length / 1_000_000 + " MB; the maximum is 16 MB");
		try {
			return new Probed(format, AudioProbe.durationMs(audio));
		} catch (IOException | RuntimeException e) {
			throw new ImportFailure(ImportFailure.Reason.AUDIO, "The set's audio could not be read: " + e.getMessage(), e);
		}
	}

	/** The card's stars: guessed from the difficulty name, at least {@code fallback}, at most 5. */
	private static int stars(Beatmap beatmap, int fallback) {
		// For example, the third chart with a name guessed as 1 still gets 3 stars; a guess of 7
		// becomes 5.
		return Math.min(5, Math.max(fallback, OsuBeatmap.guessDifficulty(beatmap.version())));
	}

	/** The audio of {@code beatmap} inside the archive; set archives sometimes alter letter case. */
	private static byte[] audioOf(Map<String, byte[]> files, Beatmap beatmap) throws IOException {
		byte[] exact = files.get(beatmap.audioFile());
		if (exact != null) return exact;
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			if (file.getKey().equalsIgnoreCase(beatmap.audioFile())) return file.getValue();
		}
		throw new ImportFailure(ImportFailure.Reason.ARCHIVE, "The .osz does not include the audio " + beatmap.audioFile());
	}

	/** Moves the staged files into songs/; checks every name up front and undoes them if a move fails. */
	private static void publish(List<Path> staged, Path songsDirectory, int setId) throws IOException {
		List<Path> targets = staged.stream().map(file -> songsDirectory.resolve(file.getFileName())).toList();
		// Every target is checked before any move, so an existing install is never partly
		// overwritten.
		for (Path target : targets) {
			if (Files.exists(target)) throw new FileAlreadyExistsException("Set " + setId + " is already installed");
		}
		var moved = new ArrayList<Path>();
		try {
			for (int i = 0; i < staged.size(); i++) {
				Files.move(staged.get(i), targets.get(i), StandardCopyOption.ATOMIC_MOVE);
				moved.add(targets.get(i));
			}
		} catch (IOException | RuntimeException failure) {
			// Only files this call moved are deleted, and files already installed are never
			// touched; a failure during this cleanup replaces the original exception.
			for (Path file : moved) Files.deleteIfExists(file);
			throw failure;
		}
	}

	private static void deleteTree(Path directory) throws IOException {
		if (!Files.exists(directory)) return;
		try (Stream<Path> tree = Files.walk(directory)) {
			// Reverse order visits children before their parent, so each directory is already
			// empty when it is deleted.
			for (Path entry : tree.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(entry);
			}
		}
	}

	/** The configured songs directory, or the game's active one when none was set. */
	private Path songsDirectory() {
		return songs != null ? songs : SongLibrary.defaultDirectory();
	}
}
