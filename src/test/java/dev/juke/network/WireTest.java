/*
 * Tests Wire: split cuts a long JSON string into frames, and Wire.Assembler joins them back.
 * Frames must arrive in sequence, and reset clears any partial message.
 */
package dev.juke.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class WireTest {
    @Test
    void longMessageIsSplitAndRebuilt() {
        // A surrogate pair straddles the first frame boundary.
        String json = "{\"t\":\"" + "x".repeat(Wire.FRAME_CHARS - 7) + "\uD83C\uDFB8" + "y".repeat(2 * Wire.FRAME_CHARS) + "\"}";
        // The string is 6 + (F - 7) + 2 + 2F + 2 = 3F + 3 characters long, where F is FRAME_CHARS.
        // That is more than three frames' worth, hence 4. The pair sits at indices F - 1 and F.
        var frames = Wire.split(json);
        assertEquals(4, frames.size());
        var inbox = new Wire.Assembler();
        String rebuilt = null;
        for (var frame : frames) {
            // accept returns null until the final frame, so only the last frame may produce the
            // string.
            assertNull(rebuilt);
            rebuilt = inbox.accept(Wire.Down.decode(frame.encode()));
        }
        assertEquals(json, rebuilt);
    }

    @Test
    void frameOutOfOrderIsRefused() {
        var frames = Wire.split("z".repeat(3 * Wire.FRAME_CHARS));
        var inbox = new Wire.Assembler();
        inbox.accept(frames.get(0));
        // Skipping frame 1 is refused.
        assertThrows(IllegalArgumentException.class, () -> inbox.accept(frames.get(2)));
        inbox.reset();
        // After reset, a middle frame with no first frame before it is also refused.
        assertThrows(IllegalArgumentException.class, () -> inbox.accept(frames.get(1)));
    }
}
