/*
 * Reads bit fields of up to 32 bits, most significant bit first, from a byte array wrapped in a
 * buffered stream. It keeps the current byte, its index and a bit index into it. readBits and
 * readBitsRaw take bits one at a time and load the next byte when the bit index reaches 8.
 * skipBits, flushBits and alignToByte move forward, and showBits peeks by saving the position with
 * mark and restoring it with reset. The static op counter is shared by all instances.
 */
package app.signal;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BitReader {
	/**
	 * Counts readBits, flushBits and showBits calls across all instances; readBitsRaw and skipBits
	 * do not add to it.
	 */
	private static int opCount = 0;
	public static int debugLevel = 0;
	
	private static ClassLogger LOG = ServiceLocator.forClass(BitReader.class);

	private BufferedInputStream input = null;
	
	/**
	 * Byte offset given to the constructor, subtracted in getBytesRemaining so that count starts
	 * at the first byte read.
	 */
	private int startOffset = 0;
	
	/**
	 * Index of the current byte.
	 */
	private int bytePos;
	
	
	/**
	 * Index 0 to 7 of the next bit to read within curByte, where 0 is the most significant bit.
	 */
	private byte bitPos;
	
	/**
	 * The current byte at the current position.
	 */
	private int curByte;
	
	/**
	 * The byte currently marked.
	 */
	private int markByte;
	private int markBytePos;
	private byte markBitPos;
	
	public boolean marked;
	
	public BitReader(byte[] buffer, int offset) throws IOException {
		this(buffer);
		this.startOffset = offset;
		
		if (offset > 0) {
			// Offset is in bytes, so offset 3 skips 24 bits and reading starts at byte 3.
			this.skipBits(offset * 8);
		}
		
		if (BitReader.debugLevel > 0) {
			new StringBuilder()
				.append("BB[")
				.append(BitReader.opCount)
				.append("] create offset=")
				.append(offset)
				.toString();
		}
		
	}
	
	public BitReader(byte[] buffer) throws IOException {
		this.input = new BufferedInputStream(
			new DataInputStream(new ByteArrayInputStream(buffer))
		);
		
		this.startOffset = 0;
		this.bytePos = 0;
		this.bitPos = 0;
		// Loading the first byte here lets readBits test bits without a read; past the end, read
		// returns -1, whose bits all test as set.
		this.curByte = this.input.read();
	}
	
	
	public final int available() throws IOException {
		return this.input.available();
	}
	
	public final int readBits(int n) throws IOException {
		assert n <= 32;
		
		int bitCounter = 0;
		int rv = 0;
		
		while (bitCounter < n) {
			
			// Example: curByte 0b10110000 at bitPos 0 and readBits(3) gives bits 1, 0, 1, so rv is
			// 5 and bitPos ends at 3.
			rv <<= 1;
			
			// The cast keeps only the masked bit; for bitPos 0 the mask 0x80 casts to -128, which
			// is still nonzero.
			byte bit = (byte) (
				this.curByte & (1 << (7 - this.bitPos))
			);
			
			if (bit != 0) {
				rv++;
			}
			
			this.bitPos++;
			bitCounter++;
			
			// After the eighth bit, the bit index wraps and the next byte becomes current, so
			// later reads continue across bytes.
			if (this.bitPos == 8) {
				this.bitPos = 0;
				this.bytePos++;
				this.curByte = this.input.read();
			}
		}
		
		BitReader.opCount++;
		
		if (BitReader.debugLevel > 0) {
			new StringBuilder()
				.append("BB[")
				.append(BitReader.opCount)
				.append("] bits(")
				.append(n)
				.append(") ")
				.append(rv)
				.append(" & ")
				.append(this.bitPos)
				.append(" : ")
				.append(this.bytePos)
				.append(" : ")
				.append(this.curByte)
				.toString();
		}
		
		return rv;
	}
	
	/**
	 * Same as {@link #readBits(int)}, without counting or debug output.
	 */
	public final int readBitsRaw(int n) throws IOException {
		assert n <= 32;
		
		int bitCounter = 0;
		int rv = 0;
		
		while (bitCounter < n) {
			
			rv = rv << 1;
			
			byte bit = (byte) (
				this.curByte & (1 << (7 - this.bitPos))
			);
			
			if (bit != 0) {
				rv++;
			}
			
			this.bitPos++;
			bitCounter++;
			
			if (this.bitPos == 8) {
				this.bitPos = 0;
				this.bytePos++;
				this.curByte = this.input.read();
			}
		}
		
		return rv;
	}
	
	public final boolean readBit() throws IOException {
		int rv = this.readBits(1);
		if (rv == 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Takes the n % 8 leftover bits first, then the whole bytes; e.g. bitPos 5 and flushBits(11)
	 * reads 3 bits to reach the next byte, then skips 8 bits.
	 */
	public final void flushBits(int n) throws IOException {
		int bytes;
		int bits;
		
		bytes = n / 8;
		bits = n % 8;
		
		if (bits > 0) {
			this.readBitsRaw(bits);
		}
		
		if (bytes > 0) {
			// A single skip may stop short, so whole bytes go through skipBits, which loops.
			this.skipBits(bytes * 8);
		}
		
		BitReader.opCount++;		
		if (BitReader.debugLevel > 0) {
			new StringBuilder()
				.append("BB[")
				.append(BitReader.opCount)
				.append("] flush(")
				.append(n)
				.append(") & ")
				.append(this.bitPos)
				.append(" : ")
				.append(this.bytePos)
				.append(" : ")
				.append(this.curByte)
				.toString();
		}
	}
	
	/**
	 * Moves n bits as flushBits does, looping until all bytes are skipped, as a single skip may
	 * stop short; it stops at the end of the data.
	 */
	public final void skipBits(int n) throws IOException {
		int bytes;
		int bits;
		
		// Any partial bits go first, and bitPos is not changed by the byte skip, so the total move
		// is bytes * 8 + bits.
		bytes = n / 8;
		bits = n % 8;
		
		if (bits > 0) {
			this.readBitsRaw(bits);
		}
		
		if (bytes > 0) {
			long skipped = 0;
			// curByte already holds the current byte and the stream sits after it, so skipping
			// bytes - 1 and reading one lands on byte bytePos + bytes; e.g. bytePos 2 and 24 bits
			// skip 2 bytes and read byte 5.
			while (skipped < bytes - 1) {
				long step = this.input.skip(bytes - 1 - skipped);
				// A skip of 0 is the end of the data.
				if (step <= 0) {
					break;
				}
				skipped += step;
				this.bytePos += step;
			}
			this.curByte = this.input.read();
			this.bytePos++;
		}
	}

	/**
	 * Reads n bits without advancing the position; uses {@link #mark(int)}
	 * and {@link #reset()} internally.
	 */
	public final int showBits(int n) throws IOException {
		// A 32-bit read touches at most 5 bytes, so the mark limit of 8 bytes covers every read
		// that reset must undo.
		assert n <= 32;
		// Only one saved position exists, so showBits cannot run while a mark is already held.
		assert !this.marked;
		
		int rv = 0;
		
		this.mark(8);
		
		try {
			rv = this.readBitsRaw(n);
		} finally {
			this.reset();
		}
		
		BitReader.opCount++;		
		if (BitReader.debugLevel > 0) {
			new StringBuilder()
				.append("BB[")
				.append(BitReader.opCount)
				.append("] show(")
				.append(n)
				.append(") ")
				.append(rv)
				.append(" & ")
				.append(this.bitPos)
				.append(" : ")
				.append(this.bytePos)
				.append(" : ")
				.append(this.curByte)
				.toString();
		}
		
		return rv;
	}
	
	/**
	 * Returns the number of bits dropped, from 0 to 7; e.g. bitPos 3 flushes and returns 5.
	 */
	public final int alignToByte() throws IOException {
		int rv = 0;
		if (this.bitPos != 0) {
			int bits = 8 - this.bitPos;
			this.flushBits(bits);
			rv = bits;
		}
		return rv;
	}
	
	public final void mark(int readLimit) {
		this.markByte = this.curByte;
		this.markBytePos = this.bytePos;
		this.markBitPos = this.bitPos;
		// The stream mark is needed as well, because restoring curByte alone would leave the
		// stream past the bytes already read.
		this.input.mark(readLimit);
		
		this.marked = true;
	}
	
	public final void unmark() {
		if (this.marked) {
			// Clears only the flag; the stream mark stays in place.
			this.marked = false;
		}
	}
	
	public final void reset() throws IOException {
		this.curByte = this.markByte;
		this.bytePos = this.markBytePos;
		this.bitPos = this.markBitPos;
		
		this.input.reset();
		
		this.unmark();
	}
	
	public final int getBitPosition() {
		// Counts from the start of the array, including the constructor offset; e.g. bytePos 2 and
		// bitPos 3 give 19.
		return this.bytePos * 8 + this.bitPos;
	}
	
	public final int getBytesRemaining() {
		// Returns bytes consumed since startOffset, counting a partly read byte as whole; e.g.
		// bytePos 5, bitPos 2 and offset 3 give 3.
		return this.bytePos + (this.bitPos > 0 ? 1 : 0) - this.startOffset;
	}
}
