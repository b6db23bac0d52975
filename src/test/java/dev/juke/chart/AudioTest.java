/*
 * Tests audio format detection, length measurement and MP3 decoding against two bundled tones,
 * tone.ogg and tone.mp3, loaded from resources beside this class. The probe test checks which
 * format each header gives, that a WAV header gives no format and a blank buffer is refused, and
 * the measured lengths. The decode test checks the PCM shape, windowed decoding and failure on
 * non-MP3 data.
 */
package dev.juke.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class AudioTest {
    private byte[] resource(String name) throws IOException {
        // The name is relative, so it resolves in this class's package; a missing resource
        // surfaces as a NullPointerException.
        return getClass().getResourceAsStream(name).readAllBytes();
    }

    @Test
    void probeTellsFormatsApartAndTimesThem() throws IOException {
        byte[] ogg = resource("tone.ogg"), mp3 = resource("tone.mp3");
        assertEquals(AudioProbe.Format.OGG, AudioProbe.formatOf(ogg));
        assertEquals(AudioProbe.Format.MP3, AudioProbe.formatOf(mp3));
        // A WAV header matches neither format, so formatOf returns null rather than throwing.
        assertNull(AudioProbe.formatOf("RIFF....WAVEfmt ".getBytes()));
        assertThrows(IllegalArgumentException.class, () -> AudioProbe.require(new byte[64], "song"));
        assertEquals(1500, AudioProbe.durationMs(ogg));
        // 1.5 s of sound plus the encoder's padding frames, in 36 ms frames.
        assertTrue(Math.abs(AudioProbe.durationMs(mp3) - 1584) <= 36, "mp3 " + AudioProbe.durationMs(mp3));
    }

    @Test
    void mp3DecodesToPcm() throws IOException {
        byte[] mp3 = resource("tone.mp3");
        var pcm = Mp3Audio.decode(mp3);
        assertEquals(16000, pcm.sampleRate());
        assertEquals(1, pcm.channels());
        // Two array entries per mono sample at 16 kHz, so 48,000 entries would be 24,000 samples,
        // or 1500 ms.
        int ms = pcm.samples().length / 2 * 1000 / 16000;
        assertEquals(AudioProbe.durationMs(mp3), ms, 36);

        var clip = Mp3Audio.decodeWindow(mp3, 1000, 200);
        // 200 ms at 16 samples per millisecond is 3200 samples, two entries each, 6400 in all.
        assertEquals(200 * 16 * 2, clip.samples().length);
        // A start past the end plays from the top.
        assertEquals(pcm.samples().length, Mp3Audio.decodeWindow(mp3, 60_000, 60_000).samples().length);
        // Data that is not an MP3 stream must raise IOException.
        assertThrows(IOException.class, () -> Mp3Audio.decode(new byte[4096]));
    }
}
