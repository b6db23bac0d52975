package dev.juke.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;
import org.junit.jupiter.api.Test;

class LobbyCodesTest {
    @Test
    void typedCodesNormaliseToTheGeneratedForm() {
        String code = LobbyCodes.generate(new Random(7), taken -> false);
        assertEquals(code, LobbyCodes.normalize(" " + code.toLowerCase() + " "));
        assertEquals("AB12CD", LobbyCodes.normalize("ab-12 cd"));
    }
}
