/*
 * Reusable barrier for a fixed number of threads. Each waitFor call counts an arrival under the
 * object's monitor and blocks until arrivals reach the party count; the last arriver then wakes
 * the rest. Each released thread counts a departure, and a new round starts (via reset) only after
 * every party of the previous round has departed. Interruption, timeout or cancel sets the shared
 * canceled flag and wakes all waiters, so current and later calls throw SyncCanceledException
 * until reset clears the flag.
 */
package kmi.tools;

public class Barrier {

  private int _parties = 0;
  private int _arrivals = 0;
  private int _departures = 0;

  private boolean _isCanceled = false;

  public Barrier (int parties) {
    _parties = parties;
  }

  public int getParties () {
    return _parties;
  }

  public int getArrivals () {
    return _arrivals;
  }

  public boolean isCanceled () {
    return _isCanceled;
  }

  public void cancel () {
    _isCanceled = true;
    synchronized (this) {
      notifyAll();
    }
  }

  public void reset () {
    _arrivals = 0;
    _departures = 0;
    _isCanceled = false;
  }

  /**
   * Waits, holding the monitor, until every party of the last round has left.
   */
  private void awaitDepartures ()
  throws InterruptedException, SyncCanceledException {
    try {
      // Blocks only while a round is full but not yet drained; e.g. with 3 parties, a fourth
      // caller waits here until departures reach 3.
      while (_arrivals >= _parties && _departures < _parties && !_isCanceled) {
        wait();
      }
    } catch (InterruptedException ex) {
      _isCanceled = true;
      this.notifyAll();
      throw ex;
    }
    if (_isCanceled) {
      throw new SyncCanceledException();
    }
  }

  public void waitFor ()
  throws InterruptedException, SyncCanceledException {

    if (_isCanceled) {
      throw new SyncCanceledException();
    }

    // NOTE: Don't call any external methods/etc. while
    // holding the monitor.

    synchronized (this) {
      if (Thread.currentThread().isInterrupted()) {
        _isCanceled = true;
        this.notifyAll();
	throw new InterruptedException();
      }

      awaitDepartures();
      // The previous round has fully left, so the counters start over for the new round.
      if (_departures >= _parties) {
	reset();
      }

      ++_arrivals;

      if (_arrivals == _parties) {
	// The last arriver never waits, so it counts its own departure here.
	++_departures;
	this.notifyAll();
      } else {
	try {
	  while (_arrivals < _parties && !_isCanceled) wait();
	  if (_isCanceled) {
	    throw new SyncCanceledException();
	  }
	  // The thread that makes departures equal parties wakes callers held in awaitDepartures.
	  if (++_departures == _parties) this.notifyAll();
	} catch (InterruptedException ex) {
	  _isCanceled = true;
	  this.notifyAll();
	  throw ex;
	}
      }
    }
  }


  public void waitFor (long timeout)
  throws InterruptedException, TimeoutException, SyncCanceledException
  {

    if (_isCanceled) {
      throw new SyncCanceledException();
    }

    synchronized (this) {
      if (Thread.currentThread().isInterrupted()) {
        _isCanceled = true;
        this.notifyAll();
        throw new InterruptedException();
      }

      awaitDepartures();
      if (_departures >= _parties) {
        reset();
      }

      ++_arrivals;

      if (_arrivals == _parties) {
        ++_departures;
        this.notifyAll();
      } else {
        try {
          // This is the deadline; the loop recomputes the remaining wait after each wakeup, so
          // unrelated notifies don't extend the total time.
          long end = System.currentTimeMillis() + timeout;
          do {
            this.wait(timeout);
          } while (_arrivals < _parties && !_isCanceled
                   && (timeout = end - System.currentTimeMillis()) > 0);
          if (_isCanceled) {
	    throw new SyncCanceledException();
	  }
          if (++_departures == _parties) this.notifyAll();
          // A missed deadline cancels the barrier for every party, after this thread has already
          // been counted as departed.
          if (_arrivals < _parties) {
	    _isCanceled = true;
	    this.notifyAll();
	    throw new TimeoutException();
	  }
        } catch (InterruptedException ex) {
          _isCanceled = true;
          this.notifyAll();
          throw ex;
        }
      }
    }
  }
}
