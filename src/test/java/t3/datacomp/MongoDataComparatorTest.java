/*
 * Runs MongoDataComparator against an in-memory MongoDB server reached through a real driver
 * client, with one client serving as both source and target. Each test seeds collections named
 * source and target in database shop, which is dropped before every test, and builds a
 * configuration through the helpers. It then checks pairing by match fields, multiple matches,
 * documents lacking a match field, the three compare modes, filter queries, cancellation and a
 * failing run. A recording listener checks the order of listener calls.
 */
package t3.datacomp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.ComparisonResultData;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.datacomp.data.MultiMatchSet;
import t3.utils.connman.ConnectionInfo;

class MongoDataComparatorTest
{
    /**
     * Shared by all tests: started once before them and stopped after them.
     */
    private static MongoServer server;
    private static MongoClient client;
    private static ConnectionInfo connection;

    /** Records every listener call but progress, which comes from the updater thread. */
    private static class RecordingListener implements DataComparatorListener
    {
        /**
         * Wrapped with Collections.synchronizedList so each add runs under one lock, whichever
         * thread calls the listener.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void comparisonStarted()
        {
            events.add("started");
        }

        public void comparisonProgressed(int comparisonNumber, int totalNumberOfComparisons)
        {
        }

        public void comparisonFinished(ComparisonResultData resultData, boolean cancelled)
        {
            events.add("finished " + cancelled);
        }

        public void setComparisonDescription(String description)
        {
            // Keeps the first five characters, enough for a step prefix such as (1/2). A
            // description shorter than five characters would make substring throw.
            events.add(description.substring(0, 5));
        }

        public void setComparisonDocsCount(int nSourceDocs, int nTargetDocs)
        {
            events.add(nSourceDocs + "/" + nTargetDocs);
        }
    }

    @BeforeAll
    static void startServer()
    {
        server = new MongoServer(new MemoryBackend());
        // bind() listens on a free local port and returns its address, whose host:port form also
        // builds the connection string.
        ServerAddress address = new ServerAddress(server.bind());
        client = new MongoClient(address);
        connection = new ConnectionInfo(UUID.randomUUID(), "stand-in", "mongodb://" + address);
    }

    @AfterAll
    static void stopServer()
    {
        client.close();
        server.shutdownNow();
    }

    @BeforeEach
    void dropDatabase()
    {
        // Every test inserts into the same two collections, so dropping the database first makes
        // each one start from empty collections.
        client.dropDatabase("shop");
    }

    private static void insert(String collection, String... documents)
    {
        DBCollection dbCollection = client.getDB("shop").getCollection(collection);
        for (String document : documents)
        {
            dbCollection.insert(BasicDBObject.parse(document));
        }
    }

    private static MatchFields fields(String... names)
    {
        MatchFields fields = new MatchFields();
        for (String name : names)
        {
            fields.add(new MatchField(name, MatchField.MatchType.ABSOLUTE_PATH));
        }
        return fields;
    }

    private static ComparisonConfigData config(String sourceFilter, String targetFilter, MatchFields matchFields,
                                               CompareMode mode, MatchFields compared, MatchFields ignored)
    {
        // The third argument is true exactly when matchFields is null. Tests that pass null expect
        // documents paired by _id, as in the filter test, where target _id 3 ends up target-only.
        return new ComparisonConfigData(
            new CollectionConfigData(connection, "shop", "source", sourceFilter),
            new CollectionConfigData(connection, "shop", "target", targetFilter),
            matchFields == null, matchFields, mode, compared, ignored);
    }

    private static ComparisonResultData compare(ComparisonConfigData config)
    {
        // Uses a fresh comparator per call, with the same client for both sides.
        return new MongoDataComparator(null).compare(config, client, client);
    }

    @Test
    void comparesTwoCollections()
    {
        // Matching on code: code 1 is equal (identical) and code 2 differs in v (differing, ids 2
        // and 2). Code 3 and code 4 have no counterpart. Source code 5 matches target _ids 15 and
        // 16, a multi-match counted neither identical nor differing. _id 7 and _id 17 lack code.
        // The analysed counts, 5 and 6, include every document.
        insert("source", "{_id: 1, code: 1, v: 'a'}", "{_id: 2, code: 2, v: 'a'}", "{_id: 3, code: 3}",
            "{_id: 5, code: 5}", "{_id: 7}");
        insert("target", "{_id: 1, code: 1, v: 'a'}", "{_id: 2, code: 2, v: 'b'}", "{_id: 4, code: 4}",
            "{_id: 15, code: 5}", "{_id: 16, code: 5}", "{_id: 17}");

        ComparisonResultData result = compare(config("{}", "{}", fields("code"), CompareMode.ALL_FIELDS, null, null));

        assertEquals(Set.of(3), result.getSourceOnlyDocuments());
        assertEquals(Set.of(4), result.getTargetOnlyDocuments());
        assertEquals(List.of(new Pair<Object, Object>(2, 2)), result.getDifferingDocuments());
        assertEquals(1, result.getNumIdenticalDocs());
        MultiMatchSet multiMatch = result.getMultiMatches().iterator().next();
        assertEquals(1, result.getMultiMatches().size());
        assertEquals(Set.of(5), multiMatch.getSourceRawIds());
        assertEquals(Set.of(15, 16), multiMatch.getTargetRawIds());
        assertEquals(1, result.getSourceDocsWithMissingMatchFields());
        assertEquals(1, result.getTargetDocsMissingMatchFields());
        assertEquals(5, result.getNumSourceDocsAnalyzed());
        assertEquals(6, result.getNumTargetDocsAnalyzed());
        assertNotNull(result.getStartedAt());
        assertFalse(result.getFinishedAt().isBefore(result.getStartedAt()));
        assertFalse(result.isCancelled());
    }

    @Test
    void countsPairsAsTheCompareModeSays()
    {
        // Pairs by the nested path key.id: source 1 with target 11, where b differs, and source 2
        // with target 12, where meta.t differs.
        insert("source", "{_id: 1, key: {id: 1}, a: 1, b: 1, meta: {t: 1}}",
            "{_id: 2, key: {id: 2}, a: 1, b: 1, meta: {t: 1}}");
        insert("target", "{_id: 11, key: {id: 1}, a: 1, b: 2, meta: {t: 1}}",
            "{_id: 12, key: {id: 2}, a: 1, b: 1, meta: {t: 2}}");
        MatchFields match = fields("key.id");

        ComparisonResultData all = compare(config("{}", "{}", match, CompareMode.ALL_FIELDS, null, null));
        ComparisonResultData specific = compare(config("{}", "{}", match, CompareMode.SPECIFIC_FIELDS, fields("b"), null));
        ComparisonResultData ignoring = compare(config("{}", "{}", match, CompareMode.IGNORE_FIELDS, null, fields("_id", "meta.t")));

        // ALL_FIELDS finds both pairs differing, so none is identical.
        assertEquals(2, all.getDifferingDocuments().size());
        assertEquals(0, all.getNumIdenticalDocs());
        // Comparing only b leaves pair 2 identical, and so does ignoring _id and meta.t. Both
        // leave only source 1 and target 11 differing.
        assertEquals(List.of(new Pair<Object, Object>(1, 11)), specific.getDifferingDocuments());
        assertEquals(1, specific.getNumIdenticalDocs());
        assertEquals(List.of(new Pair<Object, Object>(1, 11)), ignoring.getDifferingDocuments());
        assertEquals(1, ignoring.getNumIdenticalDocs());
        assertTrue(ignoring.getSourceOnlyDocuments().isEmpty());
    }

    @Test
    void appliesFilterQueriesAndFailsOnBadOnes()
    {
        insert("source", "{_id: 1, s: 'x'}", "{_id: 2, s: 'y'}");
        insert("target", "{_id: 1, s: 'x'}", "{_id: 2, s: 'y'}", "{_id: 3, s: 'x'}");

        // The source filter uses double quotes and the target filter single quotes, and both
        // parse. The source keeps _id 1 and the target keeps _ids 1 and 3, so 1 is identical and 3
        // is target-only.
        ComparisonResultData filtered = compare(config("{s: \"x\"}", "{s: 'x'}", null, CompareMode.ALL_FIELDS, null, null));
        // A null source filter keeps both source documents, and _id 2 has no counterpart in the
        // filtered target.
        ComparisonResultData unfiltered = compare(config(null, "{s: 'x'}", null, CompareMode.ALL_FIELDS, null, null));
        // The target filter cannot be parsed, so the run ends cancelled with no target documents
        // counted.
        ComparisonResultData unparsed = compare(config("{s: 'x'}", "{s: ", null, CompareMode.ALL_FIELDS, null, null));

        assertEquals(1, filtered.getNumSourceDocsAnalyzed());
        assertEquals(2, filtered.getNumTargetDocsAnalyzed());
        assertEquals(Set.of(3), filtered.getTargetOnlyDocuments());
        assertEquals(1, filtered.getNumIdenticalDocs());
        assertEquals(2, unfiltered.getNumSourceDocsAnalyzed());
        assertEquals(Set.of(2), unfiltered.getSourceOnlyDocuments());
        assertTrue(unparsed.isCancelled());
        assertEquals(0, unparsed.getNumTargetDocsAnalyzed());
    }

    @Test
    void reportsEventsAndStopsOnCancel()
    {
        // Two source documents and one target document give the counts 2/1 and two descriptions
        // whose prefixes are (1/2) and (2/2).
        insert("source", "{_id: 1}", "{_id: 2}");
        insert("target", "{_id: 1}");
        ComparisonConfigData config = config("{}", "{}", null, CompareMode.ALL_FIELDS, null, null);
        MongoDataComparator comparator = new MongoDataComparator(null);
        RecordingListener listener = new RecordingListener();
        comparator.addDataComparatorListener(listener);

        comparator.compare(config, client, client);
        assertEquals(List.of("started", "2/1", "(1/2)", "(2/2)", "finished false"), listener.events);

        listener.events.clear();
        // This second listener cancels on every description while the first keeps recording. The
        // recorded events then match the first run except for finished true, and both analysed
        // counts are 0.
        comparator.addDataComparatorListener(new RecordingListener()
        {
            @Override
            public void setComparisonDescription(String description)
            {
                comparator.cancel();
            }
        });
        ComparisonResultData cancelled = comparator.compare(config, client, client);

        assertEquals(List.of("started", "2/1", "(1/2)", "(2/2)", "finished true"), listener.events);
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.getNumTargetDocsAnalyzed());
        assertEquals(0, cancelled.getNumSourceDocsAnalyzed());
        assertNotNull(cancelled.getFinishedAt());
    }

    @Test
    void returnsResultMarkedCancelledWhenRunFails()
    {
        RecordingListener listener = new RecordingListener();
        MongoDataComparator comparator = new MongoDataComparator(null);
        comparator.addDataComparatorListener(listener);

        // A plain string in place of a source client makes the run fail. The comparator still
        // returns a cancelled result with a finish time and no differences, and the listener sees
        // only started and finished true.
        ComparisonResultData result = comparator.compare(
            config("{}", "{}", null, CompareMode.ALL_FIELDS, null, null), "not a client", client);

        assertTrue(result.isCancelled());
        assertNotNull(result.getFinishedAt());
        assertTrue(result.getDifferingDocuments().isEmpty());
        assertEquals(List.of("started", "finished true"), listener.events);
    }
}
