/*
 * A single-method interface, so callers pass lambdas.
 */
package callback;

/**
 * Result of an asynchronous step, as a code (billing response codes, durations, ids).
 */
public interface ResultCallback {
    void onResult(Integer code);
}
