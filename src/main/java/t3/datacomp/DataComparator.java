/*
 * Contract for comparing a source and a target object under a ComparisonConfigData and returning a
 * ComparisonResultData, with listener registration and a cancel request that getCancelled reports.
 */
package t3.datacomp;

import java.util.List;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonResultData;

public interface DataComparator
{
    public List<DataComparatorListener> getDataComparatorListeners();

    public void addDataComparatorListener(DataComparatorListener dataComparatorListener);

    public void removeDataComparatorListener(DataComparatorListener dataComparatorListener);

    public void removeAllDataComparatorListeners();

    public ComparisonResultData compare(ComparisonConfigData comparisonConfigData, Object source, Object target);

    public void cancel();

    public boolean getCancelled();
}
