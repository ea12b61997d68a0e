/*
 * Checks that JsonParser reads newline-separated JSON objects into FeedItem2 one per readItem,
 * returning null after the last. Fields are filled by name: long numbers, a number into a string
 * field, nested objects, escapes and unknown keys all parse. It also checks a round trip through
 * JsonSerializer, dotted-path lookups on EventParams, and an IOException on a missing value.
 */
package flipboard.json;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import flipboard.model.FeedItem2;

import static org.junit.Assert.*;

public class JsonParserTest {
    @Test
    public void linesFillTheModelsByFieldName() throws Exception {
        // 4294967295 is 2^32 - 1, past the int range, so sortKey must be read as a long. The
        // number 5067 must land in a string field, and the "unknown" key is skipped.
        JsonParser p = new JsonParser("{\"id\":\"a\",\"sortKey\":4294967295,\"authorUserId\":5067,\"unknown\":[1],"
                + "\"userMeta\":{\"userId\":7,\"serviceId\":{\"value\":\"3\"}},\"replies\":[{\"id\":\"r\",\"text\":\"caf\\u00e9\\n\"}]}\n{\"id\":\"b\"}\n");
        FeedItem2 a = p.readItem();
        // Equal ids come back as the same interned instance, so assertSame holds.
        assertSame(InternedString.of("a"), a.id);
        assertEquals(4294967295L, a.sortKey);
        assertEquals("5067", a.authorUserId.toString());
        assertEquals(7, a.userMeta.userId);
        assertEquals("3", a.userMeta.serviceId.value);
        assertEquals("caf\u00e9\n", a.replies.get(0).text.toString());
        assertEquals("b", p.readItem().id.toString());
        assertNull(p.readItem());
        String json = JsonSerializer.toJson(a);
        // Compares the JSON text of the re-parsed item, since the item objects themselves differ.
        assertEquals(json, JsonSerializer.toJson(new JsonParser(JsonSerializer.serialize(a)).readItem()));
        EventParams e = new JsonParser("{\"state\":{\"data\":{\"x\":[1]}},\"success\":true}").parseMap();
        // A dotted key walks the nested maps, so "state.data.x" reaches the inner list.
        assertEquals(List.of(1), e.get("state.data.x"));
        assertTrue(e.getBoolean("success"));
        assertEquals(e, new JsonParser(e.toString()).parseMap());
        try {
            // A key with no value must raise IOException, not return a half-filled item.
            new JsonParser("{\"id\":}").readItem();
            fail();
        } catch (IOException expected) {
        }
    }
}
