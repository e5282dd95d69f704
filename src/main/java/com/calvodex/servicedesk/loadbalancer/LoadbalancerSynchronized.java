/*
 * Holds a process-wide ReentrantLock from construction until close, so try-with-resources blocks
 * using it run one at a time. The same thread may nest them, and each close releases one hold.
 */
package com.calvodex.servicedesk.loadbalancer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock held, from its creation to close(), against every other holder of it in the program:
 * one server (no load balancer here) makes it one lock of this process.
 */
public class LoadbalancerSynchronized implements AutoCloseable
{
	private static final ReentrantLock LOCK = new ReentrantLock();

	public LoadbalancerSynchronized()
	{
		LOCK.lock();
	}

	@Override
	public void close()
	{
		LOCK.unlock();
	}
}
