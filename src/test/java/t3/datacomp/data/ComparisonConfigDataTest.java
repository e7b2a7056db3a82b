/*
 * Tests that a comparison configuration survives conversion to a map and through XML and back,
 * that a version 2.0.0 map resolves its connections by id through a connection manager installed
 * in a static provider, that malformed maps are refused with telling messages, and that field
 * lists are formatted for display. The shared fixture uses field names holding a quote and a tab,
 * so escaping is exercised on both the XML and the display paths.
 */
package t3.datacomp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField.MatchType;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

class ComparisonConfigDataTest
{
    /**
     * Used by every fixture. Its random id keeps it distinct, and the version 2.0.0 test registers
     * it so maps that carry only that id can find it.
     */
    private static final ConnectionInfo CONNECTION =
        new ConnectionInfo(UUID.randomUUID(), "local", "mongodb://127.0.0.1:27017");

    private static MatchFields fields(MatchField... fields)
    {
        return new MatchFields(List.of(fields));
    }

    private static ComparisonConfigData config()
    {
        // The source has a filter query but the target passes null. After the XML round trip the
        // target filter stays null, whereas a version 2.0.0 map with no filter key gets the
        // default.
        return new ComparisonConfigData(
            new CollectionConfigData(CONNECTION, "shop", "orders", "{status: \"x\"}"),
            new CollectionConfigData(CONNECTION, "shop", "orders_copy", null),
            false,
            fields(new MatchField("a\"b", MatchType.ABSOLUTE_PATH), new MatchField("c", MatchType.ABSOLUTE_PATH)),
            CompareMode.IGNORE_FIELDS,
            fields(new MatchField("tab\tname", MatchType.ABSOLUTE_PATH)),
            fields(new MatchField("x", MatchType.ANY_OCCURRENCE), new MatchField("y", MatchType.ABSOLUTE_PATH)));
    }

    /**
     * Holds VERSION, connection and names but no filter query key. Callers remove entries or pass
     * odd versions and connections to probe validation.
     */
    private static Map<String, Object> collectionMap(String version, Object connectionInfo)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("VERSION", version);
        map.put("connectionInfo", connectionInfo);
        map.put("databaseName", "shop");
        map.put("collectionName", "orders");
        return map;
    }

    @Test
    void savesAndRestoresThroughXml()
    {
        XStream xstream = new XStream();
        // allowTypes admits MatchField when reading the XML back. The two MatchField calls then
        // set how it is written, which the check for an MF element relies on.
        xstream.allowTypes(new Class[] { MatchField.class });
        MatchField.registerConverters(xstream);
        MatchField.activateSerializationObfuscation(xstream);
        ComparisonConfigData config = config();

        // The map from toMap goes through XML, so fromMap receives what a saved file would give
        // back.
        String xml = xstream.toXML(config.toMap());
        ComparisonConfigData restored = ComparisonConfigData.fromMap((Map<String, Object>) xstream.fromXML(xml));

        assertTrue(xml.contains("<MF>"));
        assertEquals(config, restored);
        assertEquals(List.of(new MatchField("x", MatchType.ANY_OCCURRENCE), new MatchField("y", MatchType.ABSOLUTE_PATH)),
            restored.getIgnoredFields().toList());
        assertNull(restored.getTargetConfig().getFilterQuery());
        // deepCopy must copy the MatchField objects too, so the copy is equal but holds different
        // instances. Changing matchOnId on the copy then makes it unequal, showing that equals
        // includes that flag.
        ComparisonConfigData copy = config.deepCopy();
        assertEquals(config, copy);
        assertNotSame(config.getRawMatchFields().get(0), copy.getRawMatchFields().get(0));
        copy.setMatchOnId(true);
        assertNotEquals(config, copy);
    }

    @Test
    void readsVersion2LayoutThroughConnectionManager()
    {
        ConnectionManager connectionManager = new ConnectionManager();
        connectionManager.addConnectionInfo(CONNECTION);
        ConnectionManagerProvider.setConnectionManager(connectionManager);
        Map<String, Object> map = new HashMap<>();
        map.put("VERSION", "2.0.0");
        // In this layout the connection is a map holding only the id, which fromMap resolves
        // through the manager just installed.
        map.put("sourceCollectionConfig", collectionMap("2.0.0", Map.of("id", CONNECTION.getId())));
        map.put("targetCollectionConfig", collectionMap("2.0.0", Map.of("id", CONNECTION.getId())));
        map.put("matchOnId", false);
        // Plain strings become ABSOLUTE_PATH fields. With no compare-mode keys the mode falls back
        // to ALL_FIELDS and the comparison fields are empty.
        map.put("matchFields", List.of("a.b"));

        ComparisonConfigData config = ComparisonConfigData.fromMap(map);

        assertEquals(CONNECTION, config.getSourceConfig().getConnectionInfo());
        assertEquals(CollectionConfigData.DEFAULT_FILTER_QUERY, config.getTargetConfig().getFilterQuery());
        assertEquals(new MatchField("a.b", MatchType.ABSOLUTE_PATH), config.getMatchFields().get(0));
        assertEquals(CompareMode.ALL_FIELDS, config.getCompareMode());
        assertTrue(config.getComparisonFields().isEmpty());
    }

    @Test
    void refusesMissingFieldsUnknownVersionsAndUnknownConnections()
    {
        // An empty manager makes the final version 2.0.0 id lookup find nothing, so it must throw.
        ConnectionManagerProvider.setConnectionManager(new ConnectionManager());
        Map<String, Object> incomplete = collectionMap("3.0.0", CONNECTION.toXMLString());
        incomplete.remove("databaseName");

        // A map holding only an unrecognised VERSION is refused.
        assertThrows(IllegalStateException.class, () -> ComparisonConfigData.fromMap(Map.of("VERSION", "3")));
        assertTrue(assertThrows(IllegalStateException.class, () -> CollectionConfigData.fromMap(incomplete))
            .getMessage().contains("databaseName"));
        // Messages must name the bad version, or mention connection details when the XML is not a
        // known connection.
        assertTrue(assertThrows(IllegalStateException.class,
            () -> CollectionConfigData.fromMap(collectionMap("9", CONNECTION.toXMLString()))).getMessage().contains("9"));
        assertTrue(assertThrows(IllegalStateException.class,
            () -> CollectionConfigData.fromMap(collectionMap("3.0.0", "<unknown/>"))).getMessage().contains("connection details"));
        assertThrows(IllegalStateException.class,
            () -> CollectionConfigData.fromMap(collectionMap("2.0.0", Map.of("id", CONNECTION.getId()))));
    }

    @Test
    void describesFieldsForDisplay()
    {
        ComparisonConfigData config = config();

        // Quotes and tabs are shown backslash-escaped, ANY_OCCURRENCE fields get an " (any)"
        // suffix and absolute paths appear bare. IGNORE_FIELDS prefixes the ignored list with "All
        // fields, except: ", SPECIFIC_FIELDS lists the comparison fields, ALL_FIELDS gives "All
        // Fields", and matchOnId replaces the match list with "_id".
        assertEquals("a\\\"b, c", config.getMatchFieldsToString());
        assertEquals("All fields, except: x (any), y", config.getComparisonFieldsToString());
        config.setCompareMode(CompareMode.SPECIFIC_FIELDS);
        assertEquals("tab\\tname", config.getComparisonFieldsToString());
        config.setCompareMode(CompareMode.ALL_FIELDS);
        assertEquals("All Fields", config.getComparisonFieldsToString());
        config.setMatchOnId(true);
        assertEquals("_id", config.getMatchFieldsToString());
    }
}
