package icm.com.tw.util;

/**
 * Measures the time since it was made or last reset, on the monotonic System.nanoTime clock.
 */
public class Stopwatch {

	private long startNanos = System.nanoTime();

	public void reset() {
		startNanos = System.nanoTime();
	}

	public ElapsedTime getElapsedTime() {
		return new ElapsedTime(System.nanoTime() - startNanos);
	}

	public static class ElapsedTime {
		private final long nanos;

		ElapsedTime(long nanos) {
			this.nanos = nanos;
		}

		public long getElapsedRealtimeMillis() {
			return nanos / 1000000L;
		}
	}
}
