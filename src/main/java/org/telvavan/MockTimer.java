package org.telvavan;

/**
 * MockTimer is a special subclass of Timer for testing purposes.  The purpose is to give the ability to
 * set the clock forward.  Thus, if the user wants to stop the clock in order to test how parents and children
 * behave in certain instances, it makes it possible.
 *
 */
public class MockTimer extends Timer {
	
	/**
	 * Current mock time in milliseconds.
	 */
	private long time;
	
	/**
	 * Number of waiters who are waiting on the time change.
	 */
	private volatile int waiters;

	@Override
	public synchronized boolean delay(long ms) {
		// Counted before blocking, so waitForAtLeastWaiters sees this thread as soon as it waits.
		waiters++;
		// E.g. at time 500 with ms 200, this waits until time is at least 700. A ms of 0 or less
		// returns at once.
		long wakeupTime = time+ms;
		// The loop re-checks after every wakeup, including notifyAll from resetWaiters, which does
		// not advance time.
		while (this.time < wakeupTime)
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted waiter is no longer counted and returns false.
				waiters--;
				return false;
			}
		
		waiters--;
		return true;
	}


	/**
	 * Sets time forward the number of specified milliseconds.  
	 * 
	 * @param ms number of ms.
	 * @throws InterruptedException If the thread is interrupted.
	 */
	public static void setTimeForward(long ms) throws InterruptedException {
		if (ms < 0)
			throw new IllegalArgumentException();
		// Only valid when getTimer returns a MockTimer; otherwise the cast throws
		// ClassCastException.
		MockTimer mt = (MockTimer)getTimer();
		
		synchronized(mt) {
			mt.time += ms;
                        // The 100 ms sleep holds the monitor, so no delay call can enter or resume
                        // during it.
                        Thread.sleep(100);
			mt.notifyAll();					
		}
	}
	
	/**
	 * @return The number of milliseconds the MockTimer has traveled forward in time.
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * @return The number of waiters waiting on a time change.
	 */
	public static synchronized int getWaiters() {
		return ((MockTimer)getTimer()).waiters;
	}
	
	/**
	 * Resets the waiter count to zero and wakes up all threads waiting on the timer.
	 * 
	 */
	public static synchronized void resetWaiters() {
		MockTimer mt = (MockTimer)getTimer();
		
		synchronized(mt) {
			mt.waiters=0;
			mt.notifyAll();
				
		}
	}
	
	/**
	 * Waits until there are at least n waiters.  This is used to test behavior associated with a change in time
	 * and the reaction to it.
	 * 
	 * @param n minimum number of waiters to check for.
	 * @throws InterruptedException If the thread is interrupted.
	 */
	public static void waitForAtLeastWaiters(int n) throws InterruptedException {
		// Polls every 100 ms with no timeout. It returns only once at least n threads are counted
		// in delay.
		while(getWaiters() < n)
			Thread.sleep(100);
	}

	/**
	 * Waits until there is no more than n waiters.  This is used to test behavior associated with a change in time
	 * and the reaction to it.
	 * 
	 * @param n maximum number of waiter to check for.
	 * @throws InterruptedException If the thread is interrupted
	 */
	public static void waitForAtMostWaiters(int n) throws InterruptedException {
		while(getWaiters() > n)
			Thread.sleep(100);
	}

}
