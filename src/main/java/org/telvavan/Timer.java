package org.telvavan;

/**
 * Used to let threads sleep, while allowing the sleep to be interrupted
 */
public class Timer {
  
  protected static Timer instance;
  
  protected Timer() {
  }
  
  /**
   * Synchronized so concurrent first calls create a single instance. In testing a MockTimer is
   * handed out instead.
   */
  public synchronized static Timer getTimer() {
    if (instance == null) {
      if (Environment.isTesting()) {
        instance = new MockTimer();
      } else {
        instance = new Timer();
      }
    }
    
    return instance;
  }

  /**
   * Delay. Sleeps the current thread for a specified amount of time.
   *
   * @param ms :  The time to wait in ms
   * @return TRUE if timer finished sleeping, FALSE if interrupted. An 
   * InterruptedException is caught in this method, and so the returned boolean
   * is meant to be used like an exception (but without the stack trace).
   */
  public synchronized boolean delay(long ms) {
    // wait(0) would wait without limit, so zero or negative delays return at once.
    if (ms <= 0) return true;
    try {
      // wait releases this monitor, so interruptTimer can be entered while a thread sleeps here.
      wait(ms);
      return true;
    } catch (InterruptedException e) {
      // The thread's interrupt status is cleared once this exception is thrown.
      return false;
    }
  }
  
  public synchronized void interruptTimer(Thread toInterrupt) {
    toInterrupt.interrupt();
  }
}
