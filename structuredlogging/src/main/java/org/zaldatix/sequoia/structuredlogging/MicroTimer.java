package org.zaldatix.sequoia.structuredlogging;

/**
 * Wall-clock time at microsecond resolution: one currentTimeMillis reading anchors a nanoTime
 * reading, and the nanoseconds elapsed since that anchor are added to it.
 */
public class MicroTimer {

    // The value for this timer instance.
    private long milliseconds = 0;
    private long nanoseconds = 0;

    /**
     * The default constructor.
     */
    public MicroTimer() {
        refresh();
    }

    /**
     * Provides a best-estimate of the current wall-clock time in microseconds,
     * combining {@link System#currentTimeMillis()} with {@link System#nanoTime()}.
     *
     * @return
     *      Number of microseconds since January 1, 1970 00:00:00.0000000 UTC.
     */
    public long getMicroTimestamp() {
        synchronized( this ) {
            long nanos;
            // Subtracting before comparing stays correct across nanoTime wrap-around. A reading
            // behind the anchor takes a new anchor pair and reads again. Example: 1,000 ms plus
            // 2,500 ns elapsed gives 1,000,002.5, rounded to 1,000,003 µs.
            for ( ; ( nanos = System.nanoTime() ) - this.nanoseconds < 0 ; refresh() ) {
                // Loop until nanoTime is not behind the reference
            }
            // Comparing as nanoseconds preserves precision, but we want to deliver microseconds so convert.
            return Math.round( ( this.milliseconds * 1E06 + ( nanos - this.nanoseconds ) ) * 0.001 );
        }
    }

    /**
     * Takes a new reference pair from {@link System#currentTimeMillis()} and
     * {@link System#nanoTime()}.
     * NOTE: This is an internal method and is synchronized.
     */
    private void refresh() {
        synchronized( this ) {
            this.milliseconds = System.currentTimeMillis();
            this.nanoseconds = System.nanoTime();
        }
    }
}
