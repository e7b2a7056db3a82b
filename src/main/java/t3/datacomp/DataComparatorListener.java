/*
 * Callbacks a comparator sends during a run: start, progress counts, finish with result and cancel
 * flag, a description and document counts.
 */
package t3.datacomp;

import t3.datacomp.data.ComparisonResultData;

public interface DataComparatorListener
{
    public void comparisonStarted();

    public void comparisonProgressed(int comparisonNumber, int totalNumberOfComparisons);

    public void comparisonFinished(ComparisonResultData resultData, boolean cancelled);

    public void setComparisonDescription(String description);

    public void setComparisonDocsCount(int nSourceDocs, int nTargetDocs);
}
