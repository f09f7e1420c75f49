package app.signal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the stages as Pipeline builds them, on one executor, and measures the PCM they give.
 */
public final class Chains {
	public static final TaskExecutor EXECUTOR = new TaskExecutor();

	public static StreamBuffer buffer(String url, boolean live) throws Exception {
		StreamDownloader downloader = UrlStreamFactory.open("test", EXECUTOR.createHandle("downloader[0]"), new URL(url));
		downloader.setLive(live);
		StreamBuffer buffer = SourceFactory.createSource(EXECUTOR.createHandle("buffer[0]"), downloader);
		// Minimum 4096 and maximum 51200 bytes, in the order setBufferSizes takes them.
		buffer.setBufferSizes(4096, 51200);
		return buffer;
	}

	public static Decoder decoder(String url, boolean live) throws Exception {
		return StreamFactory.create(EXECUTOR.createHandle("decoder"), buffer(url, live));
	}

	/**
	 * Interleaved 16-bit little-endian samples.
	 */
	public static short[] samples(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		for (int i = 0; i < s.length; i++) {
			// Little-endian: low byte masked, high byte shifted, and the short cast keeps the
			// sign.
			s[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		}
		return s;
	}

	/**
	 * Signal to error ratio in dB of the stereo frames from frame on against a reference.
	 */
	public static double snr(short[] pcm, int frame, short[] reference) {
		double signal = 0;
		double error = 0;
		for (int i = 0; i < reference.length; i++) {
			signal += reference[i] * (double) reference[i];
			// pcm must hold at least 2 * frame + reference.length samples; reference is
			// interleaved like pcm.
			double e = pcm[2 * frame + i] - reference[i];
			error += e * e;
		}
		// An error of zero gives infinity; a silent reference with no error gives NaN.
		return 10 * Math.log10(signal / error);
	}

	/**
	 * Share of a channel's energy at a frequency, between 0 and 1.
	 */
	public static double share(short[] pcm, int channel, double frequency, int rate) {
		double re = 0;
		double im = 0;
		double energy = 0;
		int n = pcm.length / 2;
		for (int i = 0; i < n; i++) {
			double x = pcm[2 * i + channel];
			re += x * Math.cos(2 * Math.PI * frequency * i / rate);
			im += x * Math.sin(2 * Math.PI * frequency * i / rate);
			energy += x * x;
		}
		// For a pure sine at the frequency, re^2 + im^2 is about A^2 n^2 / 4 and energy about A^2
		// n / 2, so the share comes out near 1.
		return energy == 0 ? 0 : 2 * (re * re + im * im) / n / energy;
	}

	public static double rms(short[] pcm, int channel) {
		double sum = 0;
		for (int i = channel; i < pcm.length; i += 2) {
			sum += pcm[i] * (double) pcm[i];
		}
		// Divides by the number of stereo frames; an empty array gives NaN.
		return Math.sqrt(sum / (pcm.length / 2));
	}

	/**
	 * Waits up to millis for a condition that a test polls.
	 */
	public static boolean waitFor(long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// The condition is checked before the deadline, so it is tested at least once even
			// with a zero wait.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Records the events a stream sends, by name, and its errors.
	 */
	public static class Events implements StreamListener {
		public final List names;
		public final List errors = Collections.synchronizedList(new ArrayList());

		public Events(List names) {
			this.names = names;
		}

		public Events() {
			this(Collections.synchronizedList(new ArrayList()));
		}

		public void onOpen(Stream s) { this.names.add("onOpen"); }
		public void onClose(Stream s) { this.names.add("onClose"); }
		public void onComplete(Stream s) { this.names.add("onComplete"); }
		/**
		 * Frames are not recorded, so names holds only the lifecycle events.
		 */
		public void onFrame(Stream s, Chunk c) { }
		public void onError(Stream s, Throwable t) {
			this.names.add("onError");
			this.errors.add(t);
		}
	}
}
