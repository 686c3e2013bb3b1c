package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

/**
 * Lets a child schedule wait for its parent: pause waits until the next resume, and a resume that
 * came while nobody waited lets the next pause return at once.
 */
public class DependentSyncProcessor
{
	private boolean resumed = false;

	public synchronized void pauseQueueProcessor()
	{
		if (!resumed) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		resumed = false;
	}

	public synchronized void resumeQueueProcessor()
	{
		resumed = true;
		notifyAll();
	}
}
