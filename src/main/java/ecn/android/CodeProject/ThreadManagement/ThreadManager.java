/*
 * Keeps the pool's settings so that submit() can build a new executor once the old one is shut
 * down. Both methods are synchronized on the manager, so a submit never runs while the pool is
 * being shut down or replaced.
 */
package ecn.android.CodeProject.ThreadManagement;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the processors' work on a thread pool. After shutdown() the next submit() starts a fresh
 * pool with the same settings, as the activity goes on working when it resumes.
 */
public class ThreadManager
{
	private final int CorePoolSize;
	private final int MaximumPoolSize;
	private final long KeepAliveTime;
	private final TimeUnit Unit;
	private final int QueueCapacity;
	private ThreadPoolExecutor Pool;

	public ThreadManager(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, ArrayBlockingQueue<Runnable> workQueue)
	{
		CorePoolSize = corePoolSize;
		MaximumPoolSize = maximumPoolSize;
		KeepAliveTime = keepAliveTime;
		Unit = unit;
		// The full capacity of the queue given, whatever it already holds, e.g. 0 items plus 10
		// free gives 10.
		QueueCapacity = workQueue.size() + workQueue.remainingCapacity();
		Pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public synchronized Future<?> submit(Runnable Task)
	{
		if (Pool.isShutdown())
			Pool = new ThreadPoolExecutor(CorePoolSize, MaximumPoolSize, KeepAliveTime, Unit, new ArrayBlockingQueue<Runnable>(QueueCapacity, true));
		return Pool.submit(Task);
	}

	public synchronized void shutdown()
	{
		Pool.shutdown();
	}
}
