/*
 * Checks the codes Strings.format adds to String.format, plus Strings.join. %,d and %% behave as
 * in String.format, and a spec with no argument left stays in the text as written. %E writes a
 * throwable with its frames and its cause: %-E gives only the class and message, and %3E limits
 * the frames. %T writes the current stack, with its argument skipping frames from the caller.
 */
package flipboard.util;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.*;

public class StringsTest {
    @Test
    public void theLogFormatCodes() {
        assertEquals("received: " + String.format("%,d", 14183), Strings.format("received: %,d", 14183));
        // Two arguments feed four specs: %% becomes %, and the last %s has no argument, so it is
        // kept literally.
        assertEquals("a 5 % %s", Strings.format("%s %d %% %s", "a", 5));
        IOException e = new IOException("boom", new RuntimeException("inner"));
        assertEquals("java.io.IOException: boom", Strings.format("%-E", e));
        String three = Strings.format("%3E", e);
        assertTrue(three.startsWith("java.io.IOException: boom\n    at flipboard.util.StringsTest.theLogFormatCodes"));
        assertTrue(three.contains("\ncaused by: java.lang.RuntimeException: inner\n"));
        // %3E yields exactly six frame lines across the exception and its "caused by" section,
        // while plain %E, checked next, gives more than seven.
        assertEquals(6, three.split("\n    at ").length - 1);
        assertTrue(Strings.format("%E", e).split("\n    at ").length > 7);
        // With 0 the stack starts at this test method; with 1 that frame is skipped, so its name
        // is absent.
        assertTrue(Strings.format("here:%T", 0).startsWith("here:\n    at flipboard.util.StringsTest.theLogFormatCodes"));
        assertFalse(Strings.format("%T", 1).contains("theLogFormatCodes"));
        assertEquals("x,y", Strings.join(",", List.of("x", "y")));
    }
}
