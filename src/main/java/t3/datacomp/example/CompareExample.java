/*
 * Builds a comparison configuration from name=value arguments, runs MongoDataComparator over two
 * clients opened on the same connection string, and prints what it reports. A listener prints each
 * event while the run goes. Afterwards the result's counts, id sets and multi-match groups are
 * printed. For each pair of differing documents, both documents are fetched again by _id, marked
 * by DocumentComparator with the run's ignored fields, and every marked field is printed by a
 * depth-first walk. The clients stay open until that last loop ends, since it still reads through
 * them.
 */
package t3.datacomp.example;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;

import t3.datacomp.DataComparatorListener;
import t3.datacomp.DocumentComparator;
import t3.datacomp.MongoDataComparator;
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.ComparisonResultData;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.datacomp.data.MultiMatchSet;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * Runs one comparison the way the calling program does, and prints its events and result.
 * Arguments are name=value pairs: uri (default mongodb://127.0.0.1:27017), db, source, target, and
 * optionally match (comma-separated fields, else _id), mode (ALL_FIELDS, SPECIFIC_FIELDS or
 * IGNORE_FIELDS) with fields, source-filter and target-filter.
 */
public class CompareExample
{
    public static void main(String[] args)
    {
        Map<String, String> options = new HashMap<>();
        for (String arg : args)
        {
            // Splits at the first '=', so a value such as a filter may itself hold '='. An
            // argument without '=' makes indexOf return -1 and substring(0, -1) throw, and a
            // repeated name keeps its last value.
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }

        // One ConnectionInfo, with a fresh random id, serves both sides, so source and target are
        // read from the same server and differ only in collection name and filter.
        ConnectionInfo connection = new ConnectionInfo(UUID.randomUUID(), "example",
            options.getOrDefault("uri", "mongodb://127.0.0.1:27017"));
        String database = options.get("db");
        CollectionConfigData sourceConfig = new CollectionConfigData(connection, database, options.get("source"),
            options.getOrDefault("source-filter", CollectionConfigData.DEFAULT_FILTER_QUERY));
        CollectionConfigData targetConfig = new CollectionConfigData(connection, database, options.get("target"),
            options.getOrDefault("target-filter", CollectionConfigData.DEFAULT_FILTER_QUERY));
        // Without a match option this is an empty MatchFields, and isEmpty() below passes true as
        // the constructor's third argument. With match=a,b it holds two absolute-path fields and
        // passes false.
        MatchFields matchFields = fields(options.get("match"));
        CompareMode mode = CompareMode.fromString(options.get("mode"));
        MatchFields modeFields = fields(options.get("fields"));
        // The fields option fills at most one slot: the compared fields for SPECIFIC_FIELDS, the
        // ignored fields for IGNORE_FIELDS, and neither otherwise. For example, mode=IGNORE_FIELDS
        // fields=meta.t gives null, then {meta.t}.
        ComparisonConfigData config = new ComparisonConfigData(sourceConfig, targetConfig, matchFields.isEmpty(),
            matchFields, mode, mode == CompareMode.SPECIFIC_FIELDS ? modeFields : null,
            mode == CompareMode.IGNORE_FIELDS ? modeFields : null);

        try (MongoClient sourceClient = new MongoClient(new MongoClientURI(connection.getConnectionString()));
             MongoClient targetClient = new MongoClient(new MongoClientURI(connection.getConnectionString())))
        {
            MongoDataComparator comparator = new MongoDataComparator(null);
            comparator.addDataComparatorListener(new DataComparatorListener()
            {
                public void comparisonStarted()
                {
                    System.out.println("Started: match on " + config.getMatchFieldsToString() + ", compare "
                        + config.getComparisonFieldsToString());
                }

                public void comparisonProgressed(int comparisonNumber, int totalNumberOfComparisons)
                {
                    System.out.println("Progress: " + comparisonNumber + " of " + totalNumberOfComparisons);
                }

                public void comparisonFinished(ComparisonResultData resultData, boolean cancelled)
                {
                    System.out.println("Finished" + (cancelled ? " (cancelled)" : ""));
                }

                public void setComparisonDescription(String description)
                {
                    System.out.println(description);
                }

                public void setComparisonDocsCount(int nSourceDocs, int nTargetDocs)
                {
                    System.out.println("Documents: " + nSourceDocs + " source, " + nTargetDocs + " target");
                }
            });

            // Returns the result that every line below reads; the listener's events arrive during
            // this call.
            ComparisonResultData result = comparator.compare(config, sourceClient, targetClient);

            System.out.println("Analysed: " + result.getNumSourceDocsAnalyzed() + " source, "
                + result.getNumTargetDocsAnalyzed() + " target; identical: " + result.getNumIdenticalDocs()
                + "; missing a match field: " + result.getSourceDocsWithMissingMatchFields() + " source, "
                + result.getTargetDocsMissingMatchFields() + " target");
            System.out.println("Source-only: " + result.getSourceOnlyDocuments());
            System.out.println("Target-only: " + result.getTargetOnlyDocuments());
            for (MultiMatchSet multiMatch : result.getMultiMatches())
            {
                Pair<String, String> values = multiMatch.matchValuesToString();
                System.out.println("Multiple match on " + values.getFirst() + " = " + values.getSecond() + ": source "
                    + multiMatch.getSourceRawIds() + ", target " + multiMatch.getTargetRawIds());
            }
            Pair<Integer, Integer> stats = MultiMatchSet.calcMultiMatchStats(result.getMultiMatches());
            System.out.println("With multiple matches: " + stats.getFirst() + " source, " + stats.getSecond() + " target");

            DBCollection source = sourceClient.getDB(database).getCollection(sourceConfig.getCollectionName());
            DBCollection target = targetClient.getDB(database).getCollection(targetConfig.getCollectionName());
            // Each pair holds the source _id first and the target _id second, and each id is
            // looked up in its own collection to rebuild the whole document.
            for (Pair<Object, Object> pair : result.getDifferingDocuments())
            {
                System.out.println("Differing: source " + pair.getFirst() + ", target " + pair.getSecond());
                Document sourceDocument = new Document(source.findOne(new BasicDBObject("_id", pair.getFirst())));
                Document targetDocument = new Document(target.findOne(new BasicDBObject("_id", pair.getSecond())));
                // Marks sync types on both Document trees, skipping the same paths the run
                // ignored. The returned flag is not needed, because the marks themselves are what
                // gets printed.
                DocumentComparator.compare(sourceDocument, targetDocument, config.getIgnoredFields());
                printMarkedFields(sourceDocument);
                printMarkedFields(targetDocument);
            }
        }
    }

    /**
     * Turns a comma-separated list into absolute-path fields: null gives an empty set and "a,b"
     * gives a and b. Names are not trimmed, so "a, b" yields " b", and an empty string yields one
     * field with an empty name.
     */
    private static MatchFields fields(String names)
    {
        MatchFields fields = new MatchFields();
        if (names != null)
        {
            for (String name : names.split(","))
            {
                fields.add(new MatchField(name, MatchField.MatchType.ABSOLUTE_PATH));
            }
        }
        return fields;
    }

    /**
     * Prints each field that carries a sync type, a parent before its children, in key order for
     * objects and index order for arrays. The root Document has an empty path and prints as
     * (document).
     */
    private static void printMarkedFields(Field field)
    {
        if (field.getSyncType() != null)
            System.out.println("    " + (field.getPathName().isEmpty() ? "(document)" : field.getPathName()) + ": "
                + field.getSyncType());
        if (field instanceof ObjectField)
        {
            for (Field child : ((ObjectField) field).getFields())
            {
                printMarkedFields(child);
            }
        }
        else if (field instanceof ArrayField)
        {
            for (int i = 0; i < ((ArrayField) field).getNumChildren(); i++)
            {
                printMarkedFields(((ArrayField) field).getElement(i));
            }
        }
    }
}
