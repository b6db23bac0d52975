// Stand-in sound device for machines without a sound card; written for Juke's runs, not a real driver.
package juke.host.sound;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one mixer whose source lines take signed 16-bit PCM at the real-time rate of their
 * format and discard it, so code that paces itself on the line behaves as on a sound card.
 */
public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "Juke host", "Discards PCM in real time", "1") { };
    private static final SilentMixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("Unknown mixer " + info);
    }

    /** Signed 16-bit little-endian PCM (what Juke plays), at any rate and with any number of channels. */
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

    private static final class SilentMixer implements Mixer {
        private boolean open;

        @Override public Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Unsupported line " + info);
            AudioFormat format = info instanceof DataLine.Info data && data.getFormats().length > 0
                    ? data.getFormats()[0] : new AudioFormat(44_100, 16, 2, true, false);
            return new SilentLine(format);
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Open lines are not tracked, so this returns an empty array even while lines from this
         * mixer are open. The Java Sound Mixer contract instead lists the source lines currently
         * open on the mixer.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Registered listeners are dropped here. The mixer never reports OPEN or CLOSE events,
         * unlike Java Sound lines, which notify their listeners of these changes.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /**
     * A line with a buffer that drains at the format's frame rate while started. Frame positions
     * count the frames played since the line was opened.
     */
    static final class SilentLine implements SourceDataLine {
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition changed = lock.newCondition();
        private AudioFormat format;
        private int bufferFrames;
        private boolean open;
        private boolean running;
        /** Frames written since open, and frames played as of {@link #mark}. */
        private long written;
        private long played;
        private long mark;
        /** Bumped by stop, flush and close, so a blocked write or drain returns early. */
        private long interruptions;

        SilentLine(AudioFormat format) {
            this.format = format;
        }

        /** Moves the play position on by the time passed since the last mark, up to what was written. */
        private void advance() {
            long now = System.nanoTime();
            if (running) {
                long frames = (long) ((now - mark) * (double) format.getFrameRate() / 1e9);
                if (frames <= 0) return;
                if (played + frames >= written) {
                    played = written;
                    mark = now;
                } else {
                    played += frames;
                    mark += (long) (frames * 1e9 / format.getFrameRate());
                }
            } else {
                mark = now;
            }
        }

        /** Nanoseconds until at least one more frame has played. */
        private long frameNanos() {
            return Math.max(100_000L, (long) (1e9 / format.getFrameRate()));
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            lock.lock();
            try {
                if (open) return;
                if (format.getFrameRate() <= 0 || format.getFrameSize() <= 0)
                    throw new IllegalArgumentException("Unsupported format " + format);
                this.format = format;
                bufferFrames = bufferSize > 0 ? Math.max(1, bufferSize / format.getFrameSize())
                        : (int) (format.getFrameRate() / 2);
                written = played = 0;
                mark = System.nanoTime();
                open = true;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(format);
        }

        @Override
        public int write(byte[] bytes, int offset, int length) {
            int frameSize = format.getFrameSize();
            if (length % frameSize != 0) throw new IllegalArgumentException("Not a whole number of frames: " + length);
            if (offset < 0 || length < 0 || offset + length > bytes.length) throw new ArrayIndexOutOfBoundsException();
            lock.lock();
            try {
                long calls = interruptions;
                int done = 0;
                while (done < length && open && calls == interruptions) {
                    advance();
                    long free = bufferFrames - (written - played);
                    if (free > 0) {
                        long frames = Math.min(free, (length - done) / frameSize);
                        written += frames;
                        done += (int) frames * frameSize;
                    } else {
                        changed.awaitNanos(frameNanos());
                    }
                }
                return done;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return 0;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void drain() {
            lock.lock();
            try {
                long calls = interruptions;
                while (open && running && calls == interruptions) {
                    advance();
                    long left = written - played;
                    if (left <= 0) return;
                    changed.await(Math.max(frameNanos(), (long) (left * 1e9 / format.getFrameRate())), TimeUnit.NANOSECONDS);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void flush() {
            change(() -> written = played);
        }

        @Override
        public void start() {
            change(() -> running = open);
        }

        @Override
        public void stop() {
            change(() -> running = false);
        }

        @Override
        public void close() {
            change(() -> {
                running = false;
                open = false;
            });
        }

        /** Brings the position up to now, applies a state change and wakes any waiting write or drain. */
        private void change(Runnable action) {
            lock.lock();
            try {
                advance();
                action.run();
                mark = System.nanoTime();
                interruptions++;
                changed.signalAll();
            } finally {
                lock.unlock();
            }
        }

        private <T> T read(java.util.function.Supplier<T> value) {
            lock.lock();
            try {
                advance();
                return value.get();
            } finally {
                lock.unlock();
            }
        }

        @Override public boolean isOpen() { return read(() -> open); }
        @Override public boolean isRunning() { return read(() -> running); }
        @Override public boolean isActive() { return read(() -> running && written > played); }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return read(() -> bufferFrames * format.getFrameSize()); }
        @Override public int available() { return read(() -> (int) (bufferFrames - (written - played)) * format.getFrameSize()); }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { return read(() -> played); }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return LINE_INFO; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are ignored, so open, start, stop and close never deliver a LineEvent. A Java
         * Sound data line sends OPEN, START, STOP and CLOSE events to the listeners registered on
         * it.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
