/*
 * Compares the documents of two MongoDB collections, pairing them by the configured match fields.
 * The first pass walks the filtered target collection and queries the source for each document,
 * which finds target-only documents and target documents that match several source documents. The
 * second pass walks the filtered source collection in the same way to find source-only documents
 * and more multiple matches. When exactly one target matches, it decides whether the pair is
 * identical or differing. Both passes share one map of multiple matches keyed by match values,
 * poll a volatile cancel flag, and report progress against one combined total.
 */
package t3.datacomp;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.pmw.tinylog.Logger;

import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonResultData;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.datacomp.data.MultiMatchSet;
import t3.utils.MongoUtils;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class MongoDataComparator extends AbstractDataComparator
{

   /**
    * Volatile because cancel() may set it while compare() is running its loops; each loop checks
    * it once per document, so a cancel stops the scan after the current document.
    */
   private volatile boolean isCancelled;
   /**
    * May be null, in which case a failure is only logged and no error dialog is shown.
    */
   private Shell            shell;

   public MongoDataComparator(Shell shell)
   {
      this.shell = shell;
   }


   @Override
   public ComparisonResultData compare(ComparisonConfigData comparisonConfigData, Object sourceClient, Object targetClient)
   {
      // Reset on entry so the comparator can be run again, which also means a cancel issued before
      // this call is discarded.
      isCancelled = false;
      final ComparisonResultData result = new ComparisonResultData(comparisonConfigData);
      result.setStartedAt(new DateTime());

      final Set<Object> sourceOnlyDocs = new HashSet<>();
      // Keyed by the map of match values, so every document with equal values in both passes lands
      // in the same MultiMatchSet; insertion order is kept so the result lists groups in the order
      // they were found.
      final Map<Map<String, Object>, MultiMatchSet> multiMatches = new LinkedHashMap<>();
      final Set<Object> targetOnlyDocs = new HashSet<>();
      // Pair(source row_id, target row_id)
      final List<Pair<Object, Object>> differingDocs = new ArrayList<>();

      int sourceDocsWithMissingMatchFields = 0;
      int targetDocsMissingMatchFields = 0;

      int nSourceDocsRead = 0;
      int nTargetDocsRead = 0;

      long nIdenticalDocs = 0;

      DBCursor sourceCursor = null;
      DBCursor targetCursor = null;
      DBCursor cursor = null;

      try
      {
         comparisonStarted();
         MongoClient     sourceMongoClient = (MongoClient) sourceClient;
         MongoClient     targetMongoClient = (MongoClient) targetClient;
         CollectionConfigData sourceCollectionConfigData = comparisonConfigData.getSourceConfig();
         CollectionConfigData targetCollectionConfigData = comparisonConfigData.getTargetConfig();
         int comparisonNumber = 0;
         int totalComparisons = 0;

         DB sourceDb = sourceMongoClient.getDB(sourceCollectionConfigData.getDatabaseName());
         DBCollection sourceCollection = sourceDb.getCollection(sourceCollectionConfigData.getCollectionName());
         BasicDBObject sourceFilterQuery = parseFilterQuery(sourceCollectionConfigData.getFilterQuery());
         DB targetDb = targetMongoClient.getDB(targetCollectionConfigData.getDatabaseName());
         DBCollection targetCollection = targetDb.getCollection(targetCollectionConfigData.getCollectionName());
         BasicDBObject targetFilterQuery = parseFilterQuery(targetCollectionConfigData.getFilterQuery());

         // Determine total number of comparisons
         sourceCursor = sourceCollection.find(sourceFilterQuery, new BasicDBObject());
         // The total is the count of both filtered collections, since every document is visited
         // once in one pass; with 100 source and 80 target documents it is 180, and progress
         // stands at 80/180 when the first pass ends.
         int nSourceDocs = sourceCursor.count();
         totalComparisons += nSourceDocs;
         targetCursor = targetCollection.find(targetFilterQuery, new BasicDBObject());
         int nTargetDocs = targetCursor.count();
         totalComparisons += nTargetDocs;
         setComparisonDocsCount(nSourceDocs, nTargetDocs);

         // Scan for target-only documents
         setComparisonDescription("(1/2) Scanning target collection for target-only documents and multiple matches");
         cursor = targetCollection.find(targetFilterQuery, new BasicDBObject());
         // The scan can outlast the server's idle cursor timeout. A no-timeout cursor is not
         // reaped by the server, so it must be closed explicitly once the loop ends, or in the
         // finally block when the run fails.
         cursor.addOption(Bytes.QUERYOPTION_NOTIMEOUT);
         while (cursor.hasNext() && !isCancelled)
         {
            DBObject targetDoc = cursor.next();
            nTargetDocsRead++;
            Object targetId = targetDoc.get("_id");
            Map<String, Object> matchValues = getMatchValues(targetDoc, comparisonConfigData.getMatchFields());
            // A null map means at least one match field is missing or null, so the document cannot
            // be paired and is only counted.
            if (matchValues == null)
            {
               targetDocsMissingMatchFields++;
            } else
            {
               // The target's own match values are combined with the source filter, so only source
               // documents that the comparison covers can match.
               DBObject query = createMatchQuery(targetDoc, sourceFilterQuery, comparisonConfigData.getMatchFields());
               sourceCursor = sourceCollection.find(query, new BasicDBObject());
               if (!sourceCursor.hasNext())
               {
                  targetOnlyDocs.add(targetId);
               } else
               {
                  // Reading at most two documents is enough to tell none, exactly one, and several
                  // matches apart without draining the cursor.
                  DBObject sourceDoc = sourceCursor.next();
                  if (sourceCursor.hasNext())
                  {
                     // Two or more source documents match
                     MultiMatchSet matchingDocs = multiMatches.get(matchValues);
                     if (matchingDocs == null)
                     {
                        matchingDocs = new MultiMatchSet(matchValues);
                        // The target id is recorded only when the group is first created for these
                        // match values.
                        matchingDocs.getTargetRawIds().add(targetId);
                        multiMatches.put(matchValues, matchingDocs);
                     }
                     if (!matchingDocs.getSourceRawIds().contains(sourceDoc.get("_id")))
                        matchingDocs.getSourceRawIds().add(sourceDoc.get("_id"));
                     // The earlier hasNext was true, so the first next() here is safe; the loop
                     // collects every further matching source id, skipping duplicates, and stops
                     // early on cancel.
                     while (!isCancelled)
                     {
                        sourceDoc = sourceCursor.next();
                        if (!matchingDocs.getSourceRawIds().contains(sourceDoc.get("_id")))
                           matchingDocs.getSourceRawIds().add(sourceDoc.get("_id"));
                        if (!sourceCursor.hasNext())
                           break;
                     }
                  }
               }
               // The variable is reused for each per-document query, so each one is closed here
               // and only the last one can still be open when the finally block runs.
               sourceCursor.close();
            }
            comparisonNumber++;
            comparisonProgressed(comparisonNumber, totalComparisons);
         }
         cursor.close();

         // Scan source for source-only and differing documents
         setComparisonDescription("(2/2) Comparing source and target documents");
         // No projection is given, so whole documents are loaded; the whole-document comparison
         // below needs every field.
         sourceCursor = sourceCollection.find(sourceFilterQuery);
         sourceCursor.addOption(Bytes.QUERYOPTION_NOTIMEOUT);

         while (sourceCursor.hasNext() && !isCancelled)
         {
            DBObject sourceDoc = sourceCursor.next();
            nSourceDocsRead++;
            Object sourceId = sourceDoc.get("_id");
            Map<String, Object> matchValues = getMatchValues(sourceDoc, comparisonConfigData.getMatchFields());
            if (matchValues == null)
            {
               sourceDocsWithMissingMatchFields++;
            } else
            {
               // Same pairing as the first pass with the roles swapped: source match values are
               // combined with the target filter.
               DBObject query = createMatchQuery(sourceDoc, targetFilterQuery, comparisonConfigData.getMatchFields());
               targetCursor = targetCollection.find(query);
               if (!targetCursor.hasNext())
               {
                  sourceOnlyDocs.add(sourceId);
               } else
               {
                  DBObject targetDoc = targetCursor.next();
                  if (targetCursor.hasNext())
                  {
                     // Two or more target documents match
                     MultiMatchSet matchingDocs = multiMatches.get(matchValues);
                     if (matchingDocs == null)
                     {
                        matchingDocs = new MultiMatchSet(matchValues);
                        matchingDocs.getSourceRawIds().add(sourceId);
                        multiMatches.put(matchValues, matchingDocs);
                     }
                     // If the first pass already created this group, the source id is not added
                     // again; only target ids that are new to it are appended.
                     if (!matchingDocs.getTargetRawIds().contains(targetDoc.get("_id")))
                        matchingDocs.getTargetRawIds().add(targetDoc.get("_id"));
                     while (!isCancelled)
                     {
                        targetDoc = targetCursor.next();
                        if (!matchingDocs.getTargetRawIds().contains(targetDoc.get("_id")))
                           matchingDocs.getTargetRawIds().add(targetDoc.get("_id"));
                        if (!targetCursor.hasNext())
                           break;
                     }
                  } else
                  {
                     // Only a one-to-one match reaches the field comparison; source-only and
                     // multiply matched documents never count as identical or differing.
                     if (comparisonConfigData.getCompareMode() == ComparisonConfigData.CompareMode.SPECIFIC_FIELDS)
                     {
                        if (!compareFields(sourceDoc, targetDoc, comparisonConfigData))
                           differingDocs.add(new Pair<Object, Object>(sourceId, targetDoc.get("_id")));
                        else
                           nIdenticalDocs++;
                     } else
                     {
                        // The id is taken before ignored fields are removed, because removal
                        // changes the documents in place and may strip _id itself.
                        Object targetDocId = targetDoc.get("_id");
                        // Remove ignored fields
                        if (comparisonConfigData.getCompareMode() == ComparisonConfigData.CompareMode.IGNORE_FIELDS)
                        {
                           for (MatchField ignoredField : comparisonConfigData.getIgnoredFields())
                           {
                              MongoUtils.removeEmbeddedField(sourceDoc, ignoredField.fieldName);
                              MongoUtils.removeEmbeddedField(targetDoc, ignoredField.fieldName);
                           }
                        }
                        // Whole-document equality covers every field left in both documents, _id
                        // included unless it is ignored, so equal content under different ids
                        // still counts as differing.
                        if (!sourceDoc.equals(targetDoc))
                        {
                           differingDocs.add(new Pair<Object, Object>(sourceId, targetDocId));
                        } else
                        {
                           nIdenticalDocs++;
                        }
                     }
                  }
               }
               targetCursor.close();
            }
            comparisonNumber++;
            comparisonProgressed(comparisonNumber, totalComparisons);
         }
         sourceCursor.close();


      } catch (Exception ex)
      {
         // Marking the run cancelled makes the partial result report itself as cancelled rather
         // than complete.
         isCancelled = true;
         Logger.error(ex, "Analysis failed");
         // asyncExec queues the dialog on the display's user-interface thread; the shell is
         // checked again inside because it may be disposed before the runnable runs.
         if (shell != null && !shell.isDisposed() && !shell.getDisplay().isDisposed())
            shell.getDisplay().asyncExec(() -> {
               if (shell.isDisposed())
                  return;
               MessageDialog.openError(shell, "Comparison", "Comparison failed:\n\n" + ex.getMessage());
            });
      } finally
      {
         // Closing a cursor again does nothing, so this only releases what a failure left open.
         for (DBCursor openCursor : new DBCursor[] {cursor, sourceCursor, targetCursor})
            if (openCursor != null)
               openCursor.close();
         // Filled in the finally block, so a cancelled or failed run still returns and reports
         // whatever had been gathered up to that point.
         result.setDifferingDocuments(differingDocs);
         result.setSourceOnlyDocuments(sourceOnlyDocs);
         result.setTargetOnlyDocuments(targetOnlyDocs);
         result.setMultiMatches(multiMatches.values());
         result.setSourceDocsWithMissingMatchFields(sourceDocsWithMissingMatchFields);
         result.setTargetDocsMissingMatchFields(targetDocsMissingMatchFields);
         result.setNumSourceDocsAnalyzed(nSourceDocsRead);
         result.setNumTargetDocsAnalyzed(nTargetDocsRead);
         result.setNumIdenticalDocs(nIdenticalDocs);
         result.setFinishedAt(new DateTime());
         result.setCancelled(isCancelled);

         comparisonFinished(result, isCancelled);
      }
      return result;
   }

   /**
    * Returns whether or not the source and target docs are identical for the comparison fields
    *
    * @param sourceDoc            The source document
    * @param targetDoc            The target document
    * @param comparisonConfigData The comparison config data
    * @return true if all comparison fields are equal in both documents
    */
   private boolean compareFields(DBObject sourceDoc, DBObject targetDoc, ComparisonConfigData comparisonConfigData)
   {
      // Field values are read through dotted embedded paths. A field missing or null in both
      // documents counts as equal, so a pair where neither has the field passes. A null on only
      // one side makes the pair differ.
      for (MatchField compareField : comparisonConfigData.getComparisonFields())
      {
         Object sourceVal = MongoUtils.getEmbeddedField(sourceDoc, compareField.fieldName);
         Object targetVal = MongoUtils.getEmbeddedField(targetDoc, compareField.fieldName);
         if (sourceVal == null)
         {
            if (targetVal != null)
               return false;
         } else
         {
            if (!sourceVal.equals(targetVal))
               return false;
         }
      }
      return true;
   }


   /**
    * Builds an equality condition on each match field, using the value it has in the given
    * document, and ANDs it with the other collection's filter. For match fields a and b.c with
    * values 1 and "x", the result is {$and: [{a: 1, "b.c": "x"}, filter]}. With no match fields
    * the first clause is empty, so every filtered document matches.
    */
   private BasicDBObject createMatchQuery(DBObject document, DBObject filterQuery, MatchFields matchFields)
   {
      BasicDBObject query = new BasicDBObject();
      for (int i = 0; i < matchFields.size(); i++)
      {
         query.append(matchFields.get(i).fieldName, MongoUtils.getEmbeddedField(document, matchFields.get(i).fieldName));
      }

      BasicDBList andOps = new BasicDBList();
      andOps.add(query);
      andOps.add(filterQuery);
      return new BasicDBObject("$and", andOps);
   }

   private BasicDBObject parseFilterQuery(String filterQuery) throws JsonParseException
   {
      // No filter, or a blank one, gives this empty query, which matches every document. A filter
      // that fails to parse is rethrown, so the comparison fails instead of running unfiltered.
      BasicDBObject result = new BasicDBObject();
      if (filterQuery == null || filterQuery.trim().isEmpty())
         return result;
      try
      {
         result = new JsonParserMongoDB().parse(filterQuery);
      } catch (JsonParseException e)
      {
         Logger.warn(e, "Unable to parse filter query '" + filterQuery + "'.");
         throw e;
      }
      return result;
   }


   /**
    * Only sets the flag; the running comparison notices it at its next loop check and still builds
    * and reports its partial result.
    */
   @Override
   public void cancel()
   {
      isCancelled = true;
   }

   @Override
   public boolean getCancelled()
   {
      return isCancelled;
   }

   /**
    * Returns null as soon as any match field is absent or null. A document is therefore paired
    * only when it has every match field. With no match fields configured the map is empty rather
    * than null, so every document qualifies.
    */
   protected static Map<String, Object> getMatchValues(DBObject dbObject, MatchFields matchFields)
   {
      Map<String, Object> values = new HashMap<>();
      for (MatchField matchField : matchFields)
      {
         Object value = MongoUtils.getEmbeddedField(dbObject, matchField.fieldName);
         if (value == null)
            return null;
         values.put(matchField.fieldName, value);
      }
      return values;
   }
}
