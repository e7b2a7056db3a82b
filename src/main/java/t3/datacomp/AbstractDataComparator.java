/*
 * Keeps a list of comparison listeners and relays one comparison run's life cycle to them. A
 * subclass calls comparisonStarted, then comparisonProgressed any number of times, then
 * comparisonFinished. comparisonProgressed only stores the counts. A ProgressUpdater thread,
 * created for each run, reads those counts and pushes them to the listeners every 500 ms until the
 * run finishes or a new run starts.
 */
package t3.datacomp;

import java.util.ArrayList;
import java.util.List;

import t3.datacomp.data.ComparisonResultData;
import t3.utils.Daemon3TThread;

public abstract class AbstractDataComparator implements DataComparator
{
    // Reports the latest progress to the listeners every half second until finished.
    private class ProgressUpdater implements Runnable
    {
        /**
         * Volatile so the updater thread sees a stop request made from the comparison thread.
         */
        public volatile boolean isFinished = false;

        public void run()
        {
            while (!isFinished)
            {
                // A total of -1 means the run has recorded no progress yet, so nothing is sent.
                if (totalNumberOfComparisons != -1)
                {
                    for (DataComparatorListener listener : listeners)
                    {
                        // The latest values are resent on every tick, even when they have not
                        // changed.
                        listener.comparisonProgressed(comparisonNumber, totalNumberOfComparisons);
                    }
                }

                try
                {
                    // An interrupt is swallowed; the loop simply rechecks isFinished.
                    Thread.sleep(500);
                } catch (InterruptedException e)
                {
                }
            }
        }
    }

    private List<DataComparatorListener> listeners = new ArrayList<DataComparatorListener>();
    /**
     * Null until the first comparisonStarted, so comparisonFinished must not be called before it.
     */
    private ProgressUpdater progressUpdater = null;
    /**
     * Both counts are written by the comparison thread and read by the updater thread, hence
     * volatile.
     */
    private volatile int comparisonNumber = 0;
    private volatile int totalNumberOfComparisons = -1;

    public List<DataComparatorListener> getDataComparatorListeners()
    {
        return listeners;
    }

    public void addDataComparatorListener(DataComparatorListener dataComparatorListener)
    {
        listeners.add(dataComparatorListener);
    }

    public void removeDataComparatorListener(DataComparatorListener dataComparatorListener)
    {
        listeners.remove(dataComparatorListener);
    }

    public void removeAllDataComparatorListeners()
    {
        listeners.clear();
    }

    protected void comparisonStarted()
    {
        for (DataComparatorListener listener : listeners)
        {
            listener.comparisonStarted();
        }

        if (progressUpdater != null)
        {
            // Stops the previous run's updater, which exits after its current sleep.
            progressUpdater.isFinished = true;
        }

        // A new run reports nothing until it records its own progress.
        comparisonNumber = 0;
        totalNumberOfComparisons = -1;
        progressUpdater = new ProgressUpdater();
        new Daemon3TThread(progressUpdater, "progressUpdater").start();
    }

    protected void comparisonProgressed(int comparisonNumber, int totalNumberOfComparisons)
    {
        // Listeners get these values only on the updater's next tick, so they see at most two
        // updates per second.
        this.comparisonNumber = comparisonNumber;
        this.totalNumberOfComparisons = totalNumberOfComparisons;
    }

    protected void comparisonFinished(ComparisonResultData resultData, boolean cancelled)
    {
        // The updater is stopped before listeners are told, so no progress tick follows the finish
        // event.
        progressUpdater.isFinished = true;

        for (DataComparatorListener listener : listeners)
        {
            listener.comparisonFinished(resultData, cancelled);
        }
    }

    protected void setComparisonDescription(String description)
    {
        for (DataComparatorListener listener : listeners)
        {
            listener.setComparisonDescription(description);
        }
    }

    protected void setComparisonDocsCount(int nSourceDocs, int nTargetDocs)
    {
        for (DataComparatorListener listener : listeners)
        {
            listener.setComparisonDocsCount(nSourceDocs, nTargetDocs);
        }
    }
}
