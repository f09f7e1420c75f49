/*
 * Stores a complex value in one long, with the real part in the high 32 bits and the imaginary
 * part in the low 32, and offers arithmetic on such values through FixedMath helpers. pack and the
 * two accessors are the only code that reads or writes the layout; the other methods unpack,
 * combine and repack.
 */
package app.signal;

public final class PackedComplex {

	public static long pack(int real, int imaginary) {
		// Masking the imaginary part stops its sign extension from overwriting the real half:
		// pack(1, -1) gives 0x00000001FFFFFFFF, and imag returns -1 from it.
		return (((long) real) << 32) | (imaginary & 0xffffffffL);
	}

	public static int real(long value) {
		return (int) ((value & 0xffffffff00000000L) >> 32);
	}

	public static int imag(long value) {
		return (int) (value & 0xffffffffL);
	}

	public static long butterfly(int real, int imag, int twiddleReal,
			int twiddleImag) {
		// The real result pairs real with twiddleReal plus imag with twiddleImag, and the
		// imaginary result pairs imag with twiddleReal minus real with twiddleImag. Both are
		// doubled by the shift before packing and wrap if above half the int range.
		final int newReal = FixedMath.mulShift32(real, twiddleReal)
				+ FixedMath.mulShift32(imag, twiddleImag);
		final int newImaginary = FixedMath.mulShift32(imag, twiddleReal)
				- FixedMath.mulShift32(real, twiddleImag);
		return pack(newReal << 1, newImaginary << 1);
	}

	public static long swap(long value) {
		return pack(imag(value), real(value));
	}

	public static long multiply(long left, long right) {
		final int newReal = FixedMath.mulShift32(real(left), real(right))
				+ FixedMath.mulShift32(imag(left), imag(right));
		final int newImaginary = FixedMath.mulShift32(imag(left), real(right))
				- FixedMath.mulShift32(real(left), imag(right));
		return pack(newReal << 1, newImaginary << 1);
	}

	private static final int largerWeight = FixedMath.toFixed31(0.948059448969);
	private static final int smallerWeight = FixedMath.toFixed31(0.392699081699);

	/**
	 * Weights the larger absolute part by largerWeight and the smaller by smallerWeight, then adds
	 * them.
	 */
	public static int magnitude(long val) {
		// Math.abs leaves Integer.MIN_VALUE negative, so such a part never wins the comparison.
		final int valReal = Math.abs(real(val));
		final int valImaginary = Math.abs(imag(val));
		if (valReal > valImaginary) {
			return FixedMath.mulShift31(valReal, largerWeight)
					+ FixedMath.mulShift31(valImaginary, smallerWeight);
		} else {
			return FixedMath.mulShift31(valImaginary, largerWeight)
					+ FixedMath.mulShift31(valReal, smallerWeight);
		}
	}
}
