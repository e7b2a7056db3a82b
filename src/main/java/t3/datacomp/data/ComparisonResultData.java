/*
 * Collects the outcome of one comparison run: timing, counts of documents read from each side and
 * found identical, the cancelled flag, and the documents that differ, exist on only one side, or
 * match several others. Setters fill it and getters read it back, while the ComparisonConfigData
 * it came from is fixed at construction. The list and set setters store unmodifiable copies of
 * their arguments, so later changes to the caller's collections do not show here and readers
 * cannot alter them. multiMatches, by contrast, is stored as passed.
 */
package t3.datacomp.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.Pair;
import org.joda.time.DateTime;

/**
 * Contains the results of a single comparison
 */
public class ComparisonResultData {
    /**
     * Apart from comparisonConfig, every field starts unset: the collections and timestamps stay
     * null and the counts stay zero until their setters run.
     */
    private DateTime startedAt;
    private DateTime finishedAt;
    private int numSourceDocsAnalyzed = 0;
    private int numTargetDocsAnalyzed = 0;
    /**
     * Held as a long, while the two analyzed-document counters are ints.
     */
    private long numIdenticalDocs = 0L;
    private boolean cancelled;

    private final ComparisonConfigData comparisonConfig;
    private List<Pair<Object,Object>> differingDocuments;
    private Set<Object> sourceOnlyDocuments;
    private Set<Object> targetOnlyDocuments;
    private Collection<MultiMatchSet> multiMatches;
    private int sourceDocsWithMissingMatchFields;
    private int targetDocsMissingMatchFields;

    /**
     * Constructor
     */
    public ComparisonResultData(ComparisonConfigData comparisonConfig) {
        this.comparisonConfig = comparisonConfig;
    }

    ///// Mutators /////

    public void setDifferingDocuments(List<Pair<Object, Object>> differingDocuments) {
        // Copies into a new ArrayList before wrapping, keeping the caller's order; a null argument
        // throws NullPointerException from the copy.
        this.differingDocuments = Collections.unmodifiableList(new ArrayList<>(differingDocuments));
    }

    public void setSourceOnlyDocuments(Set<Object> sourceOnlyDocuments) {
        // LinkedHashSet keeps the caller's iteration order and drops elements that are equal to an
        // earlier one.
        this.sourceOnlyDocuments = Collections.unmodifiableSet(new LinkedHashSet<>(sourceOnlyDocuments));
    }

    public void setMultiMatches(Collection<MultiMatchSet> multiMatches) {
        // Kept by reference, unlike the other collections, so getMultiMatches returns the caller's
        // own collection.
        this.multiMatches = multiMatches;
    }

    public Collection<MultiMatchSet> getMultiMatches() {
        return this.multiMatches;
    }

    public void setTargetOnlyDocuments(Set<Object> targetOnlyDocuments) {
        // Copied and wrapped the same way as the source-only set.
        this.targetOnlyDocuments = Collections.unmodifiableSet(new LinkedHashSet<>(targetOnlyDocuments));
    }

    ////// Accessors //////

    public ComparisonConfigData getComparisonConfig() {
        return comparisonConfig;
    }

    /**
     * @return A list of pairs where each corresponds to a source document and a target document that are
     * different.  The "left" element is the source document and the "right" element is the target document.
     */
    public List<Pair<Object,Object>> getDifferingDocuments() {
        return differingDocuments;
    }

    /**
     * @return Source documents that did not match any target document
     */
    public Set<Object> getSourceOnlyDocuments() {
        return sourceOnlyDocuments;
    }

    /**
     * @return Target documents that did not match any source document
     */
    public Set<Object> getTargetOnlyDocuments() {
        return targetOnlyDocuments;
    }

    public int getSourceDocsWithMissingMatchFields() {
        return sourceDocsWithMissingMatchFields;
    }

    public void setSourceDocsWithMissingMatchFields(int sourceDocsWithMissingMatchFields) {
        this.sourceDocsWithMissingMatchFields = sourceDocsWithMissingMatchFields;
    }

    public int getTargetDocsMissingMatchFields() {
        return targetDocsMissingMatchFields;
    }

    public void setTargetDocsMissingMatchFields(int targetDocsMissingMatchFields) {
        this.targetDocsMissingMatchFields = targetDocsMissingMatchFields;
    }

    ////// Statistics //////

    public DateTime getStartedAt() {
        return startedAt;
    }
    public void setStartedAt(DateTime startedAt) {
        this.startedAt = startedAt;
    }
    public DateTime getFinishedAt() {
        return finishedAt;
    }
    public void setFinishedAt(DateTime finishedAt) {
        this.finishedAt = finishedAt;
    }
    public int getNumSourceDocsAnalyzed() {
        return numSourceDocsAnalyzed;
    }
    public void setNumSourceDocsAnalyzed(int numSourceDocsAnalyzed) {
        this.numSourceDocsAnalyzed = numSourceDocsAnalyzed;
    }
    public int getNumTargetDocsAnalyzed() {
        return numTargetDocsAnalyzed;
    }
    public void setNumTargetDocsAnalyzed(int numTargetDocsAnalyzed) {
        this.numTargetDocsAnalyzed = numTargetDocsAnalyzed;
    }
    public boolean isCancelled() {
        return cancelled;
    }
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    public long getNumIdenticalDocs() {
        return this.numIdenticalDocs;
    }
    public void setNumIdenticalDocs(long numIdenticalDocs) {
        this.numIdenticalDocs = numIdenticalDocs;
    }
}
