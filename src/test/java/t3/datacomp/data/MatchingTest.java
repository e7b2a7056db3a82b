/*
 * Checks how MatchFields decides whether a dotted path or a document field is selected, and how
 * MultiMatchSet describes documents that share the same match values.
 */
package t3.datacomp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import t3.datacomp.data.MatchField.MatchType;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

class MatchingTest
{
    @Test
    void selectsFieldsByPath()
    {
        MatchFields absolute = new MatchFields(List.of(new MatchField("a.b", MatchType.ABSOLUTE_PATH)));
        MatchFields any = new MatchFields(List.of(new MatchField("b.c", MatchType.ANY_OCCURRENCE)));
        // The nested field comes from a parsed document, so contains(Field) is checked against a
        // real field whose path is a.b.
        Field nested = ((ObjectField) new Document(BasicDBObject.parse("{a: {b: 1}}")).getField("a")).getField("b");

        // ABSOLUTE_PATH matches only the whole path from the root, so x.a.b fails, and a null
        // field is never contained.
        assertTrue(absolute.contains("a.b"));
        assertFalse(absolute.contains("x.a.b"));
        assertTrue(absolute.contains(nested));
        assertFalse(absolute.contains((Field) null));
        // ANY_OCCURRENCE matches b.c as whole dot-separated segments anywhere. a.b.c.d and
        // ab.c.b.c contain it, but ab.c and a.b.cd only match parts of segments.
        assertTrue(any.contains("b.c"));
        assertTrue(any.contains("a.b.c.d"));
        assertTrue(any.contains("ab.c.b.c"));
        assertFalse(any.contains("ab.c"));
        assertFalse(any.contains("a.b.cd"));
        MatchFields empty = new MatchFields(List.of(new MatchField("", MatchType.ANY_OCCURRENCE)));
        // An empty name must return false instead of looping, which the preemptive five-second
        // timeout enforces.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> empty.contains("a.b")));
    }

    @Test
    void summarisesMultipleMatches()
    {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", "say \"hi\"");
        values.put("ref", new ObjectId("5f1d7a2b9c1e4a3b2c1d0e9f"));
        values.put("n", 5);
        MultiMatchSet twoToThree = new MultiMatchSet(values);
        twoToThree.getSourceRawIds().addAll(List.of(1, 2));
        twoToThree.getTargetRawIds().addAll(List.of(11, 12, 13));
        MultiMatchSet oneToTwo = new MultiMatchSet(Map.of("n", 6));
        oneToTwo.getSourceRawIds().add(3);
        oneToTwo.getTargetRawIds().addAll(List.of(14, 15));

        // Keys come in the map's insertion order. Values are escaped, with the ObjectId shown as
        // extended JSON.
        Pair<String, String> strings = twoToThree.matchValuesToString();

        assertEquals("name, ref, n", strings.getFirst());
        assertEquals("say \\\"hi\\\", { \\\"$oid\\\" : \\\"5f1d7a2b9c1e4a3b2c1d0e9f\\\"}, 5", strings.getSecond());
        // Two sets pairing 2 with 3 ids and 1 with 2 ids give (3, 3).
        assertEquals(new Pair<>(3, 3), MultiMatchSet.calcMultiMatchStats(List.of(twoToThree, oneToTwo)));
    }
}
