package kmi.tools;

/** Class to track timing of intervals */
public class StopWatch {

    private long _periodMS = 0;
    private long _end      = 0;

    /** Ctor */
    public StopWatch(long periodMS) {
        _periodMS = periodMS;
    }

    /** Marks timer for periodMS */
    public final void mark() {
        // check() then returns end minus now, negative once expired: a 500 ms period marked at
        // 1000 and checked at 1700 gives -200.
        _end = System.currentTimeMillis() + _periodMS;
    }

    /** @return the remaining time of the period */
    public final long check() {
        // mark() must have been called first
        return _end - System.currentTimeMillis();
    }
}
