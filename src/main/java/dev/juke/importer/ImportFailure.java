package dev.juke.importer;

import java.io.IOException;

/** A failed import, with the reason the UI names and the detail as message. */
final class ImportFailure extends IOException {
	/** What went wrong; the lowercase names are the UI's reason keys. */
	enum Reason { MIRROR, ARCHIVE, NOT_4K, AUDIO, TOO_LONG, BUSY }

	private final Reason reason;

	ImportFailure(Reason reason, String message) {
		this(reason, message, null);
	}

	ImportFailure(Reason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	Reason reason() {
		return reason;
	}
}
