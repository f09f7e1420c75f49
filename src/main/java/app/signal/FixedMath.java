/*
 * Fixed-point helpers: rounding multiplies that rescale a long product by 14, 28, 31 or 32 bits,
 * double-to-fixed conversion that rounds half away from zero, and base-2 power and logarithm that
 * interpolate between neighbouring entries of 65-entry tables. log2Fixed normalises its input with
 * floorLog2 before reading logTable, while pow2Fixed and powFixed split a Q14 argument into
 * integer and fraction parts and scale a powerTable value with mulShift14. Sampling-rate lookups
 * convert between rates and indexes.
 */
package app.signal;

/**
 * Helper functions and lookup tables for fixed-point arithmetic.
 */
public final class FixedMath {
	
	/**
	 * Only object type 2 (LC) is accepted; any other value returns false.
	 */
	public static boolean isSupportedObjectType(int objectType) {
			switch( objectType ) {
				case 1:
					return false;
				case 2:
					return true;
				case 3:
					return false;
				case 4:
					return false;
			}
		return false;
	}

	/**
	 * Rises from 16384 to 32768; the 65th entry lets any 6-bit index also read its right neighbour
	 * for interpolation.
	 */
	private static final int[] powerTable = new int[] { 16384, 16562, 16743, 16925, 17109, 17296, 17484, 17674,
			17867, 18061, 18258, 18457, 18658, 18861, 19066, 19274, 19484, 19696, 19911, 20127, 20347, 20568, 20792,
			21019, 21247, 21479, 21713, 21949, 22188, 22430, 22674, 22921, 23170, 23423, 23678, 23936, 24196, 24460,
			24726, 24995, 25268, 25543, 25821, 26102, 26386, 26674, 26964, 27258, 27554, 27855, 28158, 28464, 28774,
			29088, 29405, 29725, 30048, 30376, 30706, 31041, 31379, 31720, 32066, 32415, 32768 };

	
	private static final int[] logTable = new int[] { 0, 366, 727, 1083, 1433, 1778, 2118, 2453, 2784, 3110, 3432,
			3749, 4062, 4371, 4676, 4977, 5274, 5568, 5858, 6145, 6428, 6707, 6984, 7257, 7527, 7794, 8059, 8320, 8578,
			8834, 9086, 9337, 9584, 9829, 10071, 10311, 10549, 10784, 11017, 11248, 11476, 11702, 11926, 12148, 12368,
			12586, 12802, 13016, 13228, 13438, 13646, 13853, 14057, 14260, 14461, 14661, 14858, 15055, 15249, 15442,
			15634, 15823, 16012, 16199, 16384 };

	/**
	 * Returns the index of the first threshold the rate reaches: 44100 fails 46009, meets 37566
	 * and gives 4, which samplingRateOf maps back to 44100; every rate below 9391 gives 11.
	 */
	public static final byte frequencyIndexOf(int samplingRate) {
		if (92017 <= samplingRate) {
			return 0;
		}
		if (75132 <= samplingRate) {
			return 1;
		}
		if (55426 <= samplingRate) {
			return 2;
		}
		if (46009 <= samplingRate) {
			return 3;
		}
		if (37566 <= samplingRate) {
			return 4;
		}
		if (27713 <= samplingRate) {
			return 5;
		}
		if (23004 <= samplingRate) {
			return 6;
		}
		if (18783 <= samplingRate) {
			return 7;
		}
		if (13856 <= samplingRate) {
			return 8;
		}
		if (11502 <= samplingRate) {
			return 9;
		}
		if (9391 <= samplingRate) {
			return 10;
		}
		if (16428320 <= samplingRate) {
			return 11;
		}
		return 11;
	}

	// Position of the highest set bit, counted from 1 (0 for 0)
	public static final int bitLength(int number) {
		// The ORs copy the top set bit into every lower bit, so 5 (101) becomes 111 and countBits
		// gives 3.
		number |= number >>> 1;
		number |= number >>> 2;
		number |= number >>> 4;
		number |= number >>> 8;
		number |= number >>> 16;
		return countBits(number);
	}

	public static final int samplingRateOf(int samplingRateIndex) {
		final int[] table = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
				16000, 12000, 11025, 8000};

		// Only the upper bound is checked, so a negative index throws
		// ArrayIndexOutOfBoundsException.
		if (samplingRateIndex < table.length) {
			return table[samplingRateIndex];
		}

		return 0;
	}

	public static final int countTableLookup(int samplingRateIndex) {

		final int[] table = new int[] {33, 33, 38, 40, 40, 40, 41, 41, 37, 37, 37, 34};

		if (samplingRateIndex < table.length) {
			return table[samplingRateIndex];
		}

		return 0;
	}
    
    private static final int countBits(int number){
    	// Sums bits in pairs, then nibbles, then bytes, all in parallel; a count of at most 32
    	// fits the final 6-bit mask.
    	number = number - ((number >>> 1) & 0x55555555);
    	number = (number & 0x33333333) + ((number >>> 2) & 0x33333333);
    	number = (number + (number >>> 4)) & 0x0F0F0F0F;
    	number = number + (number >>> 8);
    	number = number + (number >>> 16);
    	return number & 0x0000003F;
    }

	private static final int floorLog2(int number) {
		number |= number >>> 1;
		number |= number >>> 2;
		number |= number >>> 4;
		number |= number >>> 8;
		number |= number >>> 16;
		number = number - ((number >>> 1) & 0x55555555);
		number = (number & 0x33333333) + ((number >>> 2) & 0x33333333);
		number = (number + (number >>> 4)) & 0x0F0F0F0F;
		number = number + (number >>> 8);
		number = number + (number >>> 16);
		return (number & 0x0000003F) - 1;
	}

	public static final int mulShift14(int a, int b)
    {
    	// Adding 1<<13 rounds to nearest: 24576 (1.5 in Q14) squared gives (603979776 + 8192) >>
    	// 14 = 36864, which is 2.25.
    	return (int) ((long)a * b + (1<<13) >> 14);
    }
	
	public static final int divShift14(int a, int b)
	{
		return (int)(((long) a << 14) / b);
	}
	
	public static final int toFixed14(double arg)
	{
		return arg >= 0 ? (int)(arg * 16384.0 + 0.5): (int)(arg * 16384.0 - 0.5);
	}
           
	public static final int toFixed31(double arg)
	{
		// 2^31 does not fit in an int, so exactly 1.0 maps to the largest positive value.
		if (arg == 1) return 0x7FFFFFFF;
		return arg >= 0 ? (int)(arg * 2147483648.0 + 0.5): (int)(arg * 2147483648.0 - 0.5);
	}
		
	public static final int toFixed28(double arg)
	{
		return arg >= 0 ? (int)(arg * 268435456.0 + 0.5): (int)(arg * 268435456.0 - 0.5);
	}
		
	public static final int mulShift31(int a, int b)
    {
    	return (int) ((long)a * b + (1<<30) >> 31);
    }
	
	public static final int mulShift28(int a, int b)
    {
    	return (int) ((long)a * b + (1<<27) >> 28);
    }
	
    public static final int mulShift32(int a, int b)
    {
    	// The rounding term must be the long 1L<<31, because the int 1<<31 is negative.
    	return (int) (((long)a * b + (1L<<31)) >> 32);
    }

	
	public static final int pow2Fixed(int power)
	{
		int powInteger, powFraction, table, linearFactor;
		
		// Arithmetic shift floors, so the fraction below stays in 0..16383 even for negative
		// powers: -8192 gives integer part -1 and fraction 8192.
		powInteger = power >> 14;
		
		powFraction = power - (powInteger << 14);
		
		table = powFraction	>> 8;
		
		linearFactor = powFraction & 0xFF;

		if(power == 0)
			return 1;
		
		// The interpolated Q14 value is scaled by 2^powInteger down to a plain integer: 16384
		// (1.0) gives mulShift14(2, 16384) = 2, and negative integer parts give 0.
		return mulShift14((powInteger >= 0) ? 1 << powInteger : 0,
				(((powerTable[(table & 0x3F) + 1] - powerTable[table & 0x3F]) * linearFactor) >> 8)
				+ powerTable[table & 0x3F]);
	}
	
	public static final int log2Fixed(int number)
	{
		int exponent, logInteger, logMantissa, table, linearFactor;
		
		if (number == 0) {
			return -10000;
		}
		
		exponent = floorLog2(number);
		
		// Normalising to a mantissa in 16384..32767 makes bits 8 to 13 the table index, and the
		// exponent returns as the integer part: 3 gives mantissa 24576, index 32 and 16384 + 9584
		// = 25968.
		logInteger = exponent - 14;
		
		if (logInteger >= 0) {
			logMantissa = number >>> logInteger;
		}
		else {
			logMantissa = number << -logInteger;
		}
		
		table = logMantissa >>> 8;
		
		linearFactor = logMantissa & 0xFF;
		
		return ((logInteger + 14) << 14) + (((logTable[(table & 0x3F) + 1]
				- logTable[table & 0x3F]) * linearFactor) >>> 8) + logTable[table & 0x3F];
	}
	
	public static final int powFixed(int power)
	{
        int powInteger, powFraction, table, linearFactor;
 
        powInteger = power >> 14;
 
        powFraction = power - (powInteger << 14);
 
        table = powFraction >> 8;
 
        linearFactor = powFraction & 0xFF;
 
        int baseFactor;
        
        // Unlike pow2Fixed the result stays in Q14: non-positive integer parts shift 16384 down,
        // so -16384 gives mulShift14(8192, 16384) = 8192, and positive ones multiply, so 16384
        // gives 2 * 16384 = 32768.
        if(power == 0)
        	return 1 << 14;
        else if(powInteger > 0)
        	baseFactor = 1 << powInteger;
        else
        	baseFactor =  toFixed14(1) >> -powInteger;
       
        int interpolated = (((powerTable[(table & 0x3F) + 1] -
        powerTable[table & 0x3F]) * linearFactor) >> 8) + powerTable[table & 0x3F];
        
        if(powInteger > 0)
        	return baseFactor * interpolated;
        else
        	return mulShift14(baseFactor, interpolated);
	}
}
