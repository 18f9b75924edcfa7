package kmi.tools;

import java.util.Vector;

/**
 * When you have a number of tasks to carry out but you don't want them all to run
 * simultaneously (to avoid swamping your CPU or network, for example) use a ThreadPool. 
 * Instantiate it with a "size" parameter that limits the number of tasks that
 * can be made to run in parallel. Then queue your "tasks" by creating and adding them
 * to the thread pool using the enqueue() method. They will be run when a thread becomes
 * available.
 * <p>When queued and about to be run, the tasks' run() method is called.
 */
public class ThreadPool {
   
   //------------------------------------------------- Private class variables --
   
   // Members
   private Object _idleNotifier = new Object();      // Used for waitTillIdle()
   private Object _workNotifier = new Object();      // Used for communication with workers
   private Vector _runnableList = new Vector();      // List of enqueued() things to run
   private Vector _threadList = new Vector();        // Not populated
   private boolean _paused = false;                  // true when queue is frozen
   private boolean _quit = false;                    // true when threads must quit
   private int _nBusy = 0;                           // Number of threads executing tasks
   private int _size = 0;                            // size set at construction
   
   //-------------------------------------------------------------------------
   private static class PooledThread extends Thread {
      private final ThreadPool owner;
      public PooledThread (ThreadPool owner) {
         this.owner = owner;
         start();
      }
      public void run() {
         boolean quitSilent = false;
         try {
            while (owner._quit==false) {
               // ----- Wait for queue to be unpaused and something to be in it
               synchronized (owner._workNotifier) {
                  if (owner._paused==true || owner.nQueued()<1) {
                     owner._workNotifier.wait();
                  }
               }
               if (owner._paused==true) continue;
               if (owner._quit==true) break;
               quitSilent=true;
               synchronized (owner) { owner._nBusy++; }
               // ----- Retrieve the next task from the queue and run it...
               Runnable task = owner.popQueue();
               if (task!=null) {
                  try { task.run(); } catch (RuntimeException ex) { ex.printStackTrace(); }
               }
               // ----- The task is now done with
               task = null;
               quitSilent=false;
               owner.decNBusy();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         } finally {
            if (quitSilent==true) owner.decNBusy();
         }
      }
   }
   
   //----------------------------------------------------------------- Methods --
   
   /**
    * Create a thread pool.
    * @param size Maximum concurrent tasks (if you try to run more you will be queued)
    */
   public ThreadPool (int size) {
      _size = size;
      for (int n=0; n<size; n++) {
         new PooledThread(this);
      }
   }
   
   /**
    * @return The thread pool size passed to the constructor.
    */
   public int size () {
      return _size;
   }

   /**
    * Adds a pending "task" into the queue and returns without waiting for the task
    * to execute. task.run() will be executed when a thread is available subject to any
    * number of previous "tasks" listed ahead of this in the queue and assuming
    * pause() has not been called.
    * @param task The task that implements the Runnable interface.
    */
   public void enqueue (Runnable task) {
      if (_quit==true) return;
      _runnableList.addElement(task);
      if (_paused==false) {
         synchronized (_workNotifier) {
            _workNotifier.notify();
         }
      }
   }
   
   /**
    * Returns how large the run queue is. That is, it returns how many tasks are
    * waiting to run.
    * @return Number of tasks queued
    */
   public int nQueued () {
      return _runnableList.size();
   }

   /**
    * Clears out the run queue. Note, tasks already running will NOT be stopped
    * and must be killed by some other technique (perhaps some custom quit()
    * call you have implemented for them).
    * <p>When you queue a quit() "task", remember it will be lined up BEHIND the
    * currently running tasks. That quit() call will much sit firmly in the
    * queue waiting for a thread to become available.<br>So, clear() is designed to
    * remove any such messy queue entries.
    */
   public synchronized void clear () {
      _runnableList.removeAllElements();
   }

   /**
    * Pausing the queue will only carry on executing tasks already running.
    * It will not start executing any more queued tasks until resume() is called.
    */
   public void pause () {
      _paused = true;
   }
   
   /**
    * Resume execution of tasks in the queue from where it left off when pause()
    * was called.
    */
   public void resume () {
      _paused = false;
      synchronized (_workNotifier) {
         _workNotifier.notifyAll();
      }
   }
   
   /**
    * Destroys the thread pool but does NOT shutdown the execution of tasks that are
    * currently active. Performs the same as clear() and then terminates the thread
    * pool. Any tasks that subsequently try and call enqueue() will do nothing.
    */
   public void destroy () {
      pause();
      clear();
      _quit = true;
      synchronized (_workNotifier) {
         _workNotifier.notifyAll();
      }
      synchronized (_idleNotifier) {
         _idleNotifier.notifyAll();
      }
   }
   
   /**
    * Returns how many tasks are currently executing (up to a maximum of [size]).
    * @return Number of tasks currently executing
    */
   public int nBusy () {
      return _nBusy;
   }
   
   /**
    * Execution will not continue until all queued "tasks" have had their run()
    * method called and all those tasks have returned in the normal way.
    * @param msTimeout Number of milliseconds between re-checks of the idle state.
    * Use -1 to wait only for notification.
    * @throws InterruptedException If the wait was interrupted by another thread
    */
   public void waitTillIdle (int msTimeout) throws InterruptedException {
      synchronized (_idleNotifier) {
         while (_nBusy>0 || nQueued()>0) {
            if (msTimeout==-1) _idleNotifier.wait();
            else _idleNotifier.wait(msTimeout);
         }
      }
   }
   
   //------------------------------------------------------- Protected methods --

   /**
    * Default finalization just destroys the object.
    */
   protected void finalize () throws Throwable {
      destroy();
   }
   
   //--------------------------------------------------------- Private methods --

   /**
    * Used internally when a task has finished; wakes waitTillIdle() once the
    * pool is idle.
    */
   private synchronized void decNBusy () {
      _nBusy--;
      if (_nBusy==0 && nQueued()==0) {
         synchronized (_idleNotifier) {
            _idleNotifier.notifyAll();
         }
      }
   }
   
   /**
    * Used internally to take the first runnable out of the queue.
    * @return The first runnable down in the queue (null if it is empty)
    */
   private synchronized Runnable popQueue () {
      Runnable ret = null;
      if (nQueued()>0) {
         ret = (Runnable)(_runnableList.elementAt(0));
         _runnableList.removeElementAt(0);
      }
      return ret;
   }

}
