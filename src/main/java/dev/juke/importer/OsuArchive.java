package dev.juke.importer;

import dev.juke.chart.AudioProbe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The files of a .osz, which is a plain ZIP. */
final class OsuArchive {
	/** Largest single file kept; audio above 16 MB is refused later anyway. */
	private static final int MAX_ENTRY_BYTES = 32_000_000;

	/** Largest unpacked total, so a small archive cannot unpack into gigabytes. */
	private static final long MAX_TOTAL_BYTES = 256_000_000L;

	private OsuArchive() {}

	/** Every file by its name as stored, in archive order; throws ARCHIVE for a bad ZIP or one without a .osu. */
	static Map<String, byte[]> unpack(byte[] osz) throws IOException {
		// Archive order keeps the chart numbering stable between installs.
		var files = new LinkedHashMap<String, byte[]>();
		long total = 0;
		boolean charts = false;
		try (var zip = new ZipInputStream(new ByteArrayInputStream(osz))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.isDirectory()) continue;
				byte[] bytes = zip.readNBytes(MAX_ENTRY_BYTES + 1);
				if (bytes.length > MAX_ENTRY_BYTES || (total += bytes.length) > MAX_TOTAL_BYTES) {
					throw new ImportFailure(ImportFailure.Reason.ARCHIVE, "The .osz holds a file too large to import: " + entry.getName());
				}
				files.putIfAbsent(entry.getName(), bytes);
				charts |= entry.getName().toLowerCase(Locale.ROOT).endsWith(".osu");
			}
		} catch (ImportFailure e) {
			throw e;
		} catch (IOException | IllegalArgumentException e) {
			throw new ImportFailure(ImportFailure.Reason.ARCHIVE, "The .osz is not a readable ZIP: " + e.getMessage(), e);
		}
		if (!charts) throw new ImportFailure(ImportFailure.Reason.ARCHIVE, "The .osz holds no .osu difficulty");
		return files;
	}

	/** Whether the file name ends in a supported audio extension. */
	static boolean isAudio(String fileName) {
		String name = fileName.toLowerCase(Locale.ROOT);
		for (AudioProbe.Format format : AudioProbe.Format.values()) {
			if (name.endsWith("." + format.extension)) return true;
		}
		return false;
	}
}
