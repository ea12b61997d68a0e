package flipboard.json;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import flipboard.model.FeedItem2;

import static org.junit.Assert.*;

public class IdListParserTest {
    @Test
    public void linesFillTheModelsByFieldName() throws Exception {
        IdListParser p = new IdListParser("{\"id\":\"a\",\"sortKey\":4294967295,\"authorUserId\":5067,\"unknown\":[1],"
                + "\"userMeta\":{\"userId\":7,\"serviceId\":{\"value\":\"3\"}},\"replies\":[{\"id\":\"r\",\"text\":\"caf\\u00e9\\n\"}]}\n{\"id\":\"b\"}\n");
        FeedItem2 a = p.readList();
        assertSame(InternedString.of("a"), a.id);
        assertEquals(4294967295L, a.sortKey);
        assertEquals("5067", a.authorUserId.toString());
        assertEquals(7, a.userMeta.userId);
        assertEquals("3", a.userMeta.serviceId.value);
        assertEquals("caf\u00e9\n", a.replies.get(0).text.toString());
        assertEquals("b", p.readList().id.toString());
        assertNull(p.readList());
        String json = IdListSerializer.toJson(a);
        assertEquals(json, IdListSerializer.toJson(new IdListParser(IdListSerializer.serialize(a)).readList()));
        EventParams e = new IdListParser("{\"state\":{\"data\":{\"x\":[1]}},\"success\":true}").parseMap();
        assertEquals(List.of(1), e.get("state.data.x"));
        assertTrue(e.getBoolean("success"));
        assertEquals(e, new IdListParser(e.toString()).parseMap());
        try {
            new IdListParser("{\"id\":}").readList();
            fail();
        } catch (IOException expected) {
        }
    }
}
