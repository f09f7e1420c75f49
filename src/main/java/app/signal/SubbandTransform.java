package app.signal;

/**
 * 32-point complex kernel of the 64-band DCT-IV used by the QMF analysis: with
 * v[n] = x[2n] + i x[63 - 2n], it gives W[k] = sum of v[n] exp(-i pi/64 (2n + 1/2)(2k + 1/2)),
 * so that X[2k] = Re W[k] and X[63 - 2k] = -Im W[k].
 */
public final class SubbandTransform {
	private static final double[] COS = new double[32 * 32];
	private static final double[] SIN = new double[32 * 32];

	static {
		for (int n = 0; n < 32; n++) {
			for (int k = 0; k < 32; k++) {
				// The angle for input n and output k; both tables are indexed n * 32 + k.
				double a = Math.PI / 64 * (2 * n + 0.5) * (2 * k + 0.5);
				COS[n * 32 + k] = Math.cos(a);
				SIN[n * 32 + k] = Math.sin(a);
			}
		}
	}

	public static void apply(int[] inReal, int[] inImag, int[] outReal, int[] outImag) {
		for (int k = 0; k < 32; k++) {
			double re = 0;
			double im = 0;
			for (int n = 0; n < 32; n++) {
				double c = COS[n * 32 + k];
				double s = SIN[n * 32 + k];
				// Real and imaginary parts of v[n] * (cos a - i sin a).
				re += inReal[n] * c + inImag[n] * s;
				im += inImag[n] * c - inReal[n] * s;
			}
			// Sums are rounded to the nearest integer.
			outReal[k] = (int) Math.round(re);
			outImag[k] = (int) Math.round(im);
		}
	}
}
