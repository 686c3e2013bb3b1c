package com.calvodex.ads.fw.adsync.syncstatusupdater;

import com.calvodex.ads.fw.adsync.AsynchronousADSyncThreadHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one sync run: how many threads each phase has (1 non-ranged view, 2 async view,
 * 3 ranged attributes, 4 total), the threads queued so far, and a flag per phase that is set once
 * every thread of that phase has ended.
 */
public class ADSyncStatusObject
{
	public volatile boolean isNonRangedSyncCompleted = false;
	public volatile boolean isASyncCompleted = false;
	public volatile boolean isRangedSyncCompleted = false;
	public volatile boolean isTotalSyncCompleted = false;
	private final int[] expectedThreads = new int[5];
	private final int[] endedThreads = new int[5];
	private final List<AsynchronousADSyncThreadHandler> syncThreads = new ArrayList<>();

	public ADSyncStatusObject(int nonRangedThreads, int aSyncThreads, int rangedThreads, int totalThreads)
	{
		expectedThreads[1] = nonRangedThreads;
		expectedThreads[2] = aSyncThreads;
		expectedThreads[3] = rangedThreads;
		expectedThreads[4] = totalThreads;
	}

	public synchronized void addTotalSyncThread(Long objectId, AsynchronousADSyncThreadHandler syncThread)
	{
		syncThreads.add(syncThread);
	}

	public synchronized List<AsynchronousADSyncThreadHandler> getSyncThreads()
	{
		return new ArrayList<>(syncThreads);
	}

	/** Called by each sync thread when it ends, whether it succeeded or not. */
	public synchronized void syncThreadEnded(int syncPhase)
	{
		endedThreads[syncPhase]++;
		boolean phaseDone = endedThreads[syncPhase] >= expectedThreads[syncPhase];
		switch (syncPhase) {
			case 1:
				isNonRangedSyncCompleted = phaseDone;
				break;
			case 2:
				isASyncCompleted = phaseDone;
				break;
			case 3:
				isRangedSyncCompleted = phaseDone;
				break;
			default:
				isTotalSyncCompleted = phaseDone;
		}
	}

	/** Waits until every thread of the run has ended, at most the given time. */
	public void awaitCompletion(long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!isCompleted() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	public boolean isCompleted()
	{
		for (int phase = 1; phase <= 4; phase++) {
			if (endedThreads[phase] < expectedThreads[phase]) {
				return false;
			}
		}
		return true;
	}
}
