/*
 * Checks that DocumentComparator.compare returns true only when it finds a difference and marks
 * sync types on the fields of both trees. It also checks that byte arrays and patterns are
 * compared by content and that ignored paths are skipped, whether given as absolute paths or as
 * any occurrence of a name. Lastly, it checks that DocumentComparisonResult.Builder builds results
 * whose lists are unmodifiable and unaffected by later additions.
 */
package t3.datacomp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.utils.document.SyncType.DIFFERING_SOURCE_SIDE;
import static t3.utils.document.SyncType.DIFFERING_TARGET_SIDE;
import static t3.utils.document.SyncType.SOURCE_ONLY_SOURCE_SIDE;
import static t3.utils.document.SyncType.TARGET_ONLY_TARGET_SIDE;

import com.mongodb.BasicDBObject;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.ObjectField;

class DocumentComparatorTest
{
    /**
     * BasicDBObject.parse accepts MongoDB's relaxed JSON, with unquoted keys and single-quoted
     * strings.
     */
    private static Document document(String json)
    {
        return new Document(BasicDBObject.parse(json));
    }

    @Test
    void marksDifferingSourceOnlyAndTargetOnlyFields()
    {
        Document source = document("{_id: 1, name: 'a', nested: {x: 1, y: {deep: [1]}}, tags: ['a', 'b', 'c'], same: 5}");
        Document target = document("{_id: 1, name: 'b', nested: {x: 1, z: 3}, tags: ['a', 'b'], same: 5}");

        assertTrue(DocumentComparator.compare(source, target));

        assertEquals(DIFFERING_SOURCE_SIDE, source.getField("name").getSyncType());
        assertEquals(DIFFERING_TARGET_SIDE, target.getField("name").getSyncType());
        ObjectField nested = (ObjectField) source.getField("nested");
        // nested differs only below itself (y exists only in the source, z only in the target),
        // yet the object itself is marked, while its equal child x stays unmarked.
        assertEquals(DIFFERING_SOURCE_SIDE, nested.getSyncType());
        assertNull(nested.getField("x").getSyncType());
        ArrayField deep = (ArrayField) ((ObjectField) nested.getField("y")).getField("deep");
        assertEquals("nested.y.deep.0", deep.getElement(0).getPathName());
        // The mark reaches every level of the source-only subtree y, down to the array element.
        assertEquals(SOURCE_ONLY_SOURCE_SIDE, deep.getElement(0).getSyncType());
        assertEquals(TARGET_ONLY_TARGET_SIDE, ((ObjectField) target.getField("nested")).getField("z").getSyncType());

        ArrayField tags = (ArrayField) source.getField("tags");
        // Arrays are compared element by element by index: tags.0 and tags.1 match and stay
        // unmarked, tags.2 exists only in the source, and the array itself is marked as differing.
        assertEquals(DIFFERING_SOURCE_SIDE, tags.getSyncType());
        assertNull(tags.getElement(1).getSyncType());
        assertEquals(SOURCE_ONLY_SOURCE_SIDE, tags.getElement(2).getSyncType());

        assertNull(source.getField("same").getSyncType());
        // Equal fields are still linked to their counterpart in the other document.
        assertSame(target.getField("same"), source.getField("same").getCorrespondingField());
        // Equal nested objects and arrays give false.
        assertFalse(DocumentComparator.compare(document("{a: {b: [1, {c: 2}]}}"), document("{a: {b: [1, {c: 2}]}}")));
    }

    @Test
    void comparesByteArraysAndPatternsByContent()
    {
        // byte[] equality is identity and Pattern does not override equals, so these cases show
        // that contents are compared. Equal bytes, and equal pattern text with equal flags, count
        // as equal, while a changed byte or an added flag differs.
        BasicDBObject source = new BasicDBObject("bytes", new byte[] { 1, 2 }).append("regex", Pattern.compile("a+"));
        BasicDBObject equal = new BasicDBObject("bytes", new byte[] { 1, 2 }).append("regex", Pattern.compile("a+"));
        BasicDBObject other = new BasicDBObject("bytes", new byte[] { 1, 3 })
            .append("regex", Pattern.compile("a+", Pattern.CASE_INSENSITIVE));

        assertFalse(DocumentComparator.compare(new Document(source), new Document(equal)));
        Document target = new Document(other);
        assertTrue(DocumentComparator.compare(new Document(source), target));
        // On the target side the differing fields carry DIFFERING_TARGET_SIDE.
        assertEquals(DIFFERING_TARGET_SIDE, target.getField("bytes").getSyncType());
        assertEquals(DIFFERING_TARGET_SIDE, target.getField("regex").getSyncType());
    }

    @Test
    void skipsIgnoredPaths()
    {
        MatchFields ignored = new MatchFields();
        // The absolute path skips only meta.updated. The any-occurrence name skips tmp both at the
        // top level and at list.1.tmp inside the array.
        ignored.add(new MatchField("meta.updated", MatchField.MatchType.ABSOLUTE_PATH));
        ignored.add(new MatchField("tmp", MatchField.MatchType.ANY_OCCURRENCE));
        Document source = document("{meta: {updated: 1, v: 1}, tmp: 1, list: [1, {tmp: 1}]}");
        Document target = document("{meta: {updated: 2, v: 1}, list: [1, {tmp: 2}]}");

        // Every difference lies in an ignored field, so the result is false. With null ignored
        // fields, as on the next line, every field counts.
        assertFalse(DocumentComparator.compare(source, target, ignored));
        assertTrue(DocumentComparator.compare(document("{a: {b: 1}}"), document("{a: {b: 2}}"), null));
        ObjectField meta = (ObjectField) source.getField("meta");
        // meta stays unmarked because its only differing child is ignored.
        assertNull(meta.getSyncType());
        assertNull(meta.getField("updated").getSyncType());
        assertNull(source.getField("tmp").getSyncType());
        assertNull(((ArrayField) source.getField("list")).getElement(1).getSyncType());
    }

    @Test
    void collectsComparisonIntoResult()
    {
        Document source = document("{a: 1, c: 1}");
        Document target = document("{b: 1, c: 2}");
        DocumentComparator.compare(source, target);
        SourceTargetFieldPair pair = SourceTargetFieldPair.of(source.getField("c"), target.getField("c"));

        DocumentComparisonResult.Builder builder = DocumentComparisonResult.builder()
            .setSourceDocument(source)
            .setTargetDocument(target)
            .addSourceOnlyField(source.getField("a"))
            .addTargetOnlyField(target.getField("b"))
            .addFieldsWithDifferingValues(pair);
        DocumentComparisonResult result = builder.build();
        // Added after build(), so the result built above keeps only a, while a second build() sees
        // both source-only fields.
        builder.addSourceOnlyField(source.getField("c"));

        assertEquals(List.of(source.getField("a")), result.getSourceOnlyFields());
        assertEquals(List.of(target.getField("b")), result.getTargetOnlyFields());
        assertEquals(List.of(pair), result.getFieldsWithDifferingValues());
        assertSame(source, result.getSourceDocument());
        assertEquals(2, builder.build().getSourceOnlyFields().size());
        // Returned lists are unmodifiable, and the builder rejects a null field with a
        // NullPointerException.
        assertThrows(UnsupportedOperationException.class, () -> result.getSourceOnlyFields().clear());
        assertThrows(NullPointerException.class, () -> builder.addTargetOnlyField(null));
    }
}
