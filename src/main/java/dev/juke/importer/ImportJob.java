package dev.juke.importer;

import com.google.gson.JsonObject;

import dev.juke.chart.SongLibrary;

import java.nio.file.FileAlreadyExistsException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

/**
 * One set install for the menu: runs off the calling thread and reports each stage as a JSON
 * object (looking, downloading, converting, saving, then done or failed) on the owner's thread.
 */
public final class ImportJob {
	/** Rescans the songs once the set is installed. */
	@FunctionalInterface
	public interface Reload {
		void run() throws Exception;
	}

	/** Download updates go out at most this often, unless the percentage changes. */
	private static final long PROGRESS_INTERVAL_NANOS = 100_000_000L;

	private final Executor mainThread;
	private final OsuSetManager importer;
	private final Consumer<JsonObject> progress;
	private final Reload reload;
	/** artist, title and difficulties once known; repeated in every later update. */
	private final JsonObject known = new JsonObject();

	public ImportJob(Executor mainThread, OsuSetManager importer, Consumer<JsonObject> progress, Reload reload) {
		this.mainThread = mainThread;
		this.importer = importer;
		this.progress = progress;
		this.reload = reload;
	}

	/** Starts the install on its own thread and returns at once. */
	public void start(int setId) {
		Thread.ofPlatform().daemon().name("juke-import-" + setId).start(() -> run(setId));
	}

	private void run(int setId) {
		try {
			post(stage("looking", -1));
			importer.metadata(setId).ifPresent(info -> {
				known.addProperty("artist", info.artist());
				known.addProperty("title", info.title());
				post(stage("looking", -1));
			});
			OsuSetManager.InstallResult result = importer.install(setId, new OsuSetManager.Watcher() {
				private long lastSent;
				private long lastPercent = Long.MIN_VALUE;

				@Override
				public void bytes(long received, long total) {
					long percent = total > 0 ? received * 100 / total : -1;
					long now = System.nanoTime();
					if (percent == lastPercent && now - lastSent < PROGRESS_INTERVAL_NANOS) return;
					lastSent = now;
					lastPercent = percent;
					JsonObject message = stage("downloading", (int) percent);
					message.addProperty("received", received);
					message.addProperty("total", total);
					post(message);
				}

				@Override
				public void reading() {
					post(stage("converting", -1));
				}

				@Override
				public void metadata(String artist, String title, int difficulties) {
					known.addProperty("artist", artist);
					known.addProperty("title", title);
					known.addProperty("difficulties", difficulties);
					post(stage("converting", -1));
				}

				@Override
				public void saving() {
					post(stage("saving", -1));
				}
			});
			// The reload and the final update run together on the owner's thread, so the songs
			// are listed by the time "done" arrives.
			mainThread.execute(() -> {
				JsonObject end;
				try {
					reload.run();
					end = stage("done", 100);
					end.addProperty("summary", result.output());
					end.addProperty("artist", result.artist());
					end.addProperty("title", result.title());
					end.addProperty("difficulties", result.difficulties());
					end.addProperty("focus", SongLibrary.osuChartId(setId, 1));
				} catch (Exception e) {
					end = failed("reload", e);
				}
				progress.accept(end);
			});
		} catch (Throwable e) {
			String reason = e instanceof ImportFailure failure ? failure.reason().name().toLowerCase(Locale.ROOT)
				: e instanceof FileAlreadyExistsException ? "already_installed" : "unknown";
			post(failed(reason, e));
		}
	}

	private JsonObject stage(String stage, int percent) {
		JsonObject message = known.deepCopy();
		message.addProperty("stage", stage);
		message.addProperty("percent", percent);
		return message;
	}

	private JsonObject failed(String reason, Throwable e) {
		// Only an unexpected failure gets its stack trace in the log.
		if (reason.equals("unknown")) LoggerFactory.getLogger("juke").warn("Import failed", e);
		else LoggerFactory.getLogger("juke").warn("Import failed ({}): {}", reason, e.getMessage());
		JsonObject message = stage("failed", -1);
		message.addProperty("reason", reason);
		message.addProperty("detail", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
		return message;
	}

	private void post(JsonObject message) {
		mainThread.execute(() -> progress.accept(message));
	}
}
