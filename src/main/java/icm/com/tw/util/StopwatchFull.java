package icm.com.tw.util;

/**
 * A stopwatch that can be started, stopped and reset, on the monotonic System.nanoTime clock. It
 * starts stopped at 0.
 */
public class StopwatchFull {

	private long startNanos = 0;
	private long elapsedNanos = 0;
	private boolean running = false;

	/** Starts counting, unless it already runs. */
	public void start() {
		if (!running) {
			startNanos = System.nanoTime();
			running = true;
		}
	}

	public void stop() {
		if (running) {
			elapsedNanos += System.nanoTime() - startNanos;
			running = false;
		}
	}

	/** Back to 0, stopped. */
	public void reset() {
		elapsedNanos = 0;
		running = false;
	}

	public long getTimeMillisecs() {
		long nanos = elapsedNanos;
		if (running) {
			nanos += System.nanoTime() - startNanos;
		}
		return nanos / 1000000L;
	}
}
