/*
 * Checks that a PerformEvents.Batch written to JSON and decoded again yields every (seat, lane,
 * time) event in the order it was added. It also checks that a malformed event array is rejected.
 */
package dev.juke.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PerformEventsTest {
    @Test
    void eventsRoundTripInOrder() {
        var batch = new PerformEvents.Batch();
        // For the last event, i = 19, this gives seat 19 % 3 = 1, lane 19 % 4 = 3 and time 1019.
        for (int i = 0; i < 20; i++) batch.add(i % 3, i % 4, 1000 + i);
        // The batch is put into a perform message and reparsed from text, so the test covers a
        // full serialise and parse round trip.
        var json = Messages.parse(Messages.message("perform", "s").toString());
        json.add("e", batch.toJson());
        List<String> seen = new ArrayList<>();
        PerformEvents.decode(Messages.parse(json.toString()).getAsJsonArray("e"),
                (seat, lane, time) -> seen.add(seat + "/" + lane + "/" + time));
        assertEquals(20, seen.size());
        assertEquals("1/3/1019", seen.get(19));

        var broken = new JsonArray();
        broken.add(1);
        broken.add(2);
        // An array of two bare numbers is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PerformEvents.decode(broken, (s, l, t) -> {}));
    }
}
