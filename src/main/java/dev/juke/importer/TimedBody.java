package dev.juke.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads a response body with two limits: between two received chunks there is at most
 * {@code idle}, so a mirror that stalls mid-stream cannot hang an import, and the entire body
 * arrives within {@code overall}, which also bounds mirrors that keep sending. Without an
 * announced length the buffer grows by doubling instead of starting at the maximum size.
 */
final class TimedBody implements Flow.Subscriber<List<ByteBuffer>> {
	/**
	 * A sentinel in the same queue as the data, so completion is seen after every chunk before it.
	 */
	private static final Object END = new Object();
	private static final int INITIAL_BYTES = 64 * 1024;

	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private Flow.Subscription subscription;
	private boolean cancelled;

	private TimedBody() {}

	/** Consumes and closes {@code body}. */
	static byte[] read(
		Flow.Publisher<List<ByteBuffer>> body, long declaredLength, int maxBytes,
		Duration idle, Duration overall, OsuMirror.Bytes progress
	) throws IOException, InterruptedException {
		var reader = new TimedBody();
		body.subscribe(reader);
		try {
			return reader.collect(declaredLength, maxBytes, idle, overall, progress);
		} catch (IOException | InterruptedException | RuntimeException e) {
			// Stop the publisher so an abandoned body is not left open.
			reader.cancel();
			throw e;
		}
	}

	/** Closes {@code body} without storing bytes, for status and body-size rejections. */
	static void discard(Flow.Publisher<List<ByteBuffer>> body) {
		var reader = new TimedBody();
		reader.cancel();
		body.subscribe(reader);
	}

	private byte[] collect(
		long declaredLength, int maxBytes, Duration idle, Duration overall, OsuMirror.Bytes progress
	) throws IOException, InterruptedException {
		long deadline = System.nanoTime() + overall.toNanos();
		// For example, a declared 10 MB gives a 10 MB buffer; with no length it starts at 64 KiB;
		// it is never larger than maxBytes.
		byte[] buffer = new byte[(int) Math.min(maxBytes, declaredLength > 0 ? declaredLength : INITIAL_BYTES)];
		int size = 0;
		while (true) {
			long remainingNanos = deadline - System.nanoTime();
			if (remainingNanos <= 0) throw new IOException("the transfer took longer than " + describe(overall));
			// The wait is the shorter of the idle limit and what remains of the overall deadline.
			Object event = events.poll(Math.min(remainingNanos, idle.toNanos()), TimeUnit.NANOSECONDS);
			if (event == null) {
				// A queue timeout caused by the overall deadline is still the overall error.
				if (deadline - System.nanoTime() <= 0) {
					throw new IOException("the transfer took longer than " + describe(overall));
				}
				throw new IOException("the mirror sent nothing for " + describe(idle));
			}
			if (event == END) return size == buffer.length ? buffer : Arrays.copyOf(buffer, size);
			if (event instanceof IOException error) throw error;
			if (event instanceof Throwable error) throw new IOException(error);
			@SuppressWarnings("unchecked")
			var chunks = (List<ByteBuffer>) event;
			for (var chunk : chunks) {
				int length = chunk.remaining();
				// Checked before allocating: Content-Length is advisory and may understate.
				if ((long) size + length > maxBytes) {
					throw new IOException("the response exceeds " + maxBytes / 1_000_000 + " MB");
				}
				if (size + length > buffer.length) {
					// The buffer doubles, but by at least as much as needed and never beyond
					// maxBytes; for example, 64 KiB plus a 100 KiB chunk grows to 164 KiB.
					buffer = Arrays.copyOf(buffer, (int) Math.min(maxBytes, Math.max(size + length, 2L * buffer.length)));
				}
				chunk.get(buffer, size, length);
				size += length;
			}
			progress.received(size, declaredLength);
			// Exactly one item is requested after each item is consumed, so the queue holds at
			// most one batch of chunks.
			more();
		}
	}

	/** Whole seconds when the duration has no millisecond part, milliseconds otherwise. */
	static String describe(Duration duration) {
		return duration.toMillis() % 1_000 == 0 ? duration.toSeconds() + " s" : duration.toMillis() + " ms";
	}

	@Override
	public synchronized void onSubscribe(Flow.Subscription subscription) {
		// A subscriber accepts one subscription; a second one, or one that arrives after cancel,
		// is refused.
		if (this.subscription != null || cancelled) {
			subscription.cancel(); // Also closes a second already-open publisher.
			return;
		}
		this.subscription = subscription;
		subscription.request(1);
	}

	@Override
	public void onNext(List<ByteBuffer> chunks) {
		events.add(chunks);
	}

	@Override
	public void onError(Throwable failure) {
		events.add(failure);
	}

	@Override
	public void onComplete() {
		events.add(END);
	}

	/** Stops the publisher; a later subscription is cancelled at once. */
	private synchronized void cancel() {
		// Setting the flag first makes a subscription that arrives later cancel itself in
		// onSubscribe.
		cancelled = true;
		if (subscription != null) subscription.cancel();
	}

	/** Requests one more item at a time. */
	private synchronized void more() {
		// The cancelled check stops a request from going out after cancel.
		if (!cancelled) subscription.request(1);
	}
}
