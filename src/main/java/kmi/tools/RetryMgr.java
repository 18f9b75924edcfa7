package kmi.tools;

/**
 * Counts the attempts of an operation that may be retried, waiting between
 * attempts; the delay doubles after each attempt, up to a maximum.
 */
public class RetryMgr {

    private int  _triesLeft = 0;
    private int  _delaySec  = 0;
    private int  _maxDelaySec = 0;
    private boolean _first  = true;

    /**
     * @param nTries maximum number of attempts
     * @param initialDelaySec delay before the second attempt, in seconds
     * @param maxDelaySec longest delay between attempts, in seconds
     */
    public RetryMgr(int nTries, int initialDelaySec, int maxDelaySec) {
        _triesLeft = nTries;
        _delaySec = initialDelaySec;
        _maxDelaySec = maxDelaySec;
    }

    /**
     * @return true if another attempt may be made; waits the current delay
     *         first, except before the first attempt.
     */
    public boolean hasRetries() {
        if (_triesLeft <= 0) {
            return false;
        }
        _triesLeft--;
        if (_first) {
            _first = false;
            return true;
        }
        Misc.sleep(_delaySec * 1000L);
        _delaySec = Math.min(_delaySec * 2, _maxDelaySec);
        return true;
    }
}
