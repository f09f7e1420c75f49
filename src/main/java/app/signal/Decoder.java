/*
 * Turns a byte stream that carries ICY metadata and ADTS AAC frames into PCM frames, one per
 * request from the next stage. Each update() first runs readChunk, which sends audio bytes to the
 * input buffer and metadata blocks through readMetadata to the playlist listeners. It then calls
 * decodeFrame while requests are pending: it finds and checks an ADTS header, reconfigures the
 * per-slot buffers when the layout changes, and reads the raw data block element by element. Each
 * channel goes from Huffman-coded spectra through finishChannel, stereo processing and corrections
 * to filterbank, which overlap-adds into timeOutput for PcmWriter. The ics, quant, spec and
 * overlap arrays are indexed by decoded channel and carry state from one frame to the next.
 */
package app.signal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stage between the buffer and the player: takes the ICY metadata out of the stream, decodes
 * its ADTS AAC LC frames and passes on 16-bit interleaved stereo PCM, one frame a chunk, as the
 * player asks for it.
 */
public class Decoder extends PipelineStage {
	private static ClassLogger log = ServiceLocator.forClass(Decoder.class);

	/**
	 * Huffman trees of the scalefactor codebook (0) and the spectral codebooks (1 to 11): two
	 * entries a node, a child node index or a leaf -(index + 1).
	 */
	private static final int[][] TREES = new int[12][];
	/**
	 * Base for splitting a pair codeword index into two values (value = index / base, index %
	 * base, minus OFFSET); quad books 1 to 4 split by 27, 9 and 3 directly in readSpectrum.
	 */
	private static final int[] MODULO = {0, 3, 3, 3, 3, 9, 9, 8, 8, 13, 13, 17};
	/**
	 * Subtracted from each value; books with 0 here carry a sign bit after the codeword for every
	 * nonzero value.
	 */
	private static final int[] OFFSET = {0, 1, 1, 0, 0, 4, 4, 0, 0, 0, 0, 0};

	/**
	 * By channel configuration: channels decoded, output slots (a silent one where a downmix
	 * source is missing) and the slots that PcmWriter mixes.
	 */
	private static final int[] CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};
	private static final int[] SLOTS = {0, 1, 2, 4, 4, 5, 6, 8};
	/**
	 * Configuration 7 mixes slots 0, 1, 2, 5 and 6, so slots 3 and 4 are decoded but left out of
	 * the mix.
	 */
	private static final int[][] MAPS = {
		{}, {0}, {0, 1}, {0, 1, 2, 3, 3}, {0, 1, 2, 3, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
		{0, 1, 2, 5, 6}
	};

	/**
	 * Static and shared by every decoder; imdct is synchronized because its scratch arrays belong
	 * to the instance.
	 */
	private static final Transform LONG = new Transform(1024);
	private static final Transform SHORT = new Transform(128);
	/**
	 * Indexed by window shape (0 sine, 1 KBD), plus 2 for the 128-sample short windows; each holds
	 * only the rising half.
	 */
	private static final double[][] WINDOWS = {
		sineWindow(1024), kbdWindow(1024, 4), sineWindow(128), kbdWindow(128, 6)
	};

	/* Fields that the decoder parts read. */
	public int objectType = 2;
	/**
	 * Held at -1 so the first header always differs and configure runs.
	 */
	public int frequencyIndex = -1;
	public int frameLength = 1024;
	/**
	 * Left null here; configure's allocateBuffers call for each slot runs before filterbank writes
	 * 1024 samples into a slot.
	 */
	public int[][] timeOutput = new int[8][];
	public int[][] overlap = new int[8][];
	public boolean[] doubledOutput = new boolean[8];
	/**
	 * configure sets this to the slot index before each allocateBuffers call.
	 */
	public int slot = 0;
	public boolean sbrPresent = false;
	public boolean forceUpsampling = false;
	/**
	 * configure sets this to 1 for configurations above 2 and monoUpmix to 1 for configuration 1.
	 */
	public byte downmix = 0;
	public byte monoUpmix = 0;
	public int[] channelMap = MAPS[2];

	/**
	 * Raw list; readMetadata casts each entry back to PlaylistListener.
	 */
	private List playlistListeners = new ArrayList();
	/**
	 * Audio bytes only, metadata removed; decodeFrame parses from input.offset and skips what it
	 * consumes.
	 */
	private ByteBuffer input = new ByteBuffer();
	/**
	 * Raised by onRequest, lowered once per PCM frame sent; frames are decoded only while it is
	 * positive.
	 */
	private int requests = 0;
	/**
	 * Keeps a single request() outstanding; cleared as soon as any chunk arrives.
	 */
	private boolean asked = false;
	private boolean ended = false;

	/**
	 * Audio bytes between metadata blocks, taken from a chunk's "start" property; 0 means every
	 * byte is audio.
	 */
	private int metaInterval = 0;
	/**
	 * Audio bytes still due before the next metadata length byte.
	 */
	private int audioLeft = 0;
	/**
	 * Metadata bytes still to collect into meta before readMetadata runs.
	 */
	private int metaLeft = 0;
	private ByteArrayOutputStream meta = new ByteArrayOutputStream();

	/**
	 * -1 until the first frame, so configure always runs once.
	 */
	private int channelConfig = -1;
	/**
	 * One entry per decoded channel, indexed in element order; quant holds the Huffman-decoded
	 * integers and spec the scaled spectrum that filterbank reads.
	 */
	private EncoderState[] ics = new EncoderState[8];
	private int[][] quant = new int[8][1024];
	private int[][] spec = new int[8][1024];
	/**
	 * Window shape of each channel's previous frame, which shapes the rising half of the current
	 * frame; reset to sine by configure.
	 */
	private int[] prevShape = new int[8];
	private GainScaler drc = new GainScaler(2, 1);
	private boolean drcPresent = false;
	/**
	 * Linear congruential state for noise substitution; it runs on across bands, channels and
	 * frames and wraps on int overflow.
	 */
	private int noiseSeed = 0x1f2e3d4c;
	/**
	 * 1024 samples, two channels, two bytes each: 1024 * 2 * 2 = 4096.
	 */
	private byte[] pcm = new byte[4096];
	/**
	 * Holds the 2048-sample long IMDCT output; work is scratch for short windows and noise bands.
	 */
	private double[] frame = new double[2048];
	private double[] work = new double[2048];
	/**
	 * frames and frameBytes count only frames decoded in full and feed getBitRate.
	 */
	private long frames = 0;
	private long frameBytes = 0;

	/**
	 * Creates all eight channel states up front so any configuration can index them.
	 */
	public Decoder(DecoderConfig config, Stream source) {
		super(config, source);
		for (int i = 0; i < this.ics.length; i++) {
			this.ics[i] = new EncoderState();
		}
		// Dynamic range control starts at the reference level, so only what a stream sends acts.
		this.drc.progRefLevel = 80;
	}

	public final void addPlaylistListener(PlaylistListener listener) {
		this.playlistListeners.add(listener);
	}

	public final void removePlaylistListener(PlaylistListener listener) {
		this.playlistListeners.remove(listener);
	}

	/**
	 * Bit rate of the frames decoded so far, in bit/s.
	 */
	public final int getBitRate() throws EventDispatcher {
		// With no frame yet the division below would be by zero.
		if (this.frames == 0) {
			throw new EventDispatcher();
		}
		// frameBytes is long, so the product does not overflow; e.g. 100 frames of 41796 bytes in
		// total at 44100 Hz: 41796 * 8 * 44100 / (1024 * 100) = 144000.
		return (int) (this.frameBytes * 8 * FixedMath.samplingRateOf(this.frequencyIndex)
			/ (this.frameLength * this.frames));
	}

	/**
	 * Sample rate of the PCM passed on, 0 before the first frame.
	 */
	public final int getSampleRate() {
		return this.frequencyIndex < 0 ? 0 : FixedMath.samplingRateOf(this.frequencyIndex);
	}

	@Override
	public void start() throws Exception {
		// Only starts the upstream stage; output waits for onRequest.
		this.source.begin();
	}

	@Override
	public void onRequest() {
		this.requests++;
	}

	@Override
	public void onEnd(Stream source) {
		this.ended = true;
	}

	@Override
	public void update() throws Exception {
		Chunk chunk;
		// Drains every buffered chunk before decoding, so a frame split across chunks is whole by
		// then.
		while ((chunk = this.takeChunk()) != null) {
			this.readChunk(chunk);
			// The chunk's bytes were copied into input or meta, so it goes back to the pool.
			StreamPool.release(chunk);
			this.asked = false;
		}
		// Starts at -1 so that, when no request is pending and the loop never runs, the end check
		// below cannot fire.
		int result = -1;
		// Skips (-1) loop again; 0 stops the loop until more input arrives.
		while (this.requests > 0 && (result = this.decodeFrame()) != 0) {
			if (result > 0) {
				// PcmWriter mixes the slots in timeOutput into pcm as 16-bit stereo before the
				// chunk is built from it.
				PcmWriter.writePcm(this, this.timeOutput, this.pcm, (byte) 2, this.frameLength, (byte) 1);
				this.requests--;
				this.dispatcher.onFrame(this, StreamPool.obtain(this.pcm, 0, this.pcm.length));
			}
		}
		// Ends only once the source is done and decodeFrame reports that no further frame can be
		// read.
		if (this.ended && result == 0) {
			this.terminate();
			return;
		}
		// Refills while under 16384 buffered bytes, at most one request at a time.
		if (!this.asked && !this.ended && this.input.available() < 16384) {
			this.asked = true;
			this.request();
		}
		this.nextDelay = 10;
	}

	/**
	 * Moves the audio bytes of a chunk to the input and the metadata blocks to the listeners.
	 */
	private void readChunk(Chunk chunk) {
		// A "start" property restarts metadata counting; partial metadata is dropped and text that
		// is not a number turns metadata parsing off.
		String start = chunk.getProperty("start");
		if (start != null) {
			try {
				this.metaInterval = Integer.parseInt(start);
			} catch (NumberFormatException e) {
				this.metaInterval = 0;
			}
			this.audioLeft = this.metaInterval;
			this.metaLeft = 0;
		}
		byte[] data = chunk.data();
		int length = chunk.length();
		int i = 0;
		// Three states per step: collect metadata, read a length byte, or copy audio up to the
		// next block.
		while (i < length) {
			if (this.metaLeft > 0) {
				int n = Math.min(this.metaLeft, length - i);
				this.meta.write(data, i, n);
				i += n;
				this.metaLeft -= n;
				if (this.metaLeft == 0) {
					this.readMetadata();
				}
			} else if (this.metaInterval > 0 && this.audioLeft == 0) {
				// The length byte counts 16-byte units: 2 gives 32 bytes; 0 gives none, so
				// readMetadata is not called and audio follows.
				this.metaLeft = (data[i++] & 0xff) * 16;
				this.audioLeft = this.metaInterval;
				this.meta.reset();
			} else {
				int n = length - i;
				// Capping at audioLeft leaves the next length byte for the branch above.
				if (this.metaInterval > 0) {
					n = Math.min(n, this.audioLeft);
				}
				// The bytes are copied at the position prepare returns and then committed with
				// advance.
				int at = this.input.prepare(n);
				System.arraycopy(data, i, this.input.data, at, n);
				this.input.advance(n);
				this.audioLeft -= n;
				i += n;
			}
		}
	}

	/**
	 * StreamTitle='Artist - Title'; goes to the listeners as title and artist.
	 */
	private void readMetadata() {
		String text;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run.
			text = this.meta.toString("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return;
		}
		int from = text.indexOf("StreamTitle='");
		if (from < 0) {
			return;
		}
		from += "StreamTitle='".length();
		int to = text.indexOf("';", from);
		// Without the closing "'; the title runs to the end, with the zero bytes that fill out the
		// block removed.
		String song = to < 0 ? text.substring(from).replace("\0", "") : text.substring(from, to);
		Map attributes = new HashMap();
		// Splits at the first " - ": "A - B - C" gives artist "A" and title "B - C".
		int dash = song.indexOf(" - ");
		if (dash < 0) {
			attributes.put("title", song);
			attributes.put("artist", "");
		} else {
			attributes.put("artist", song.substring(0, dash));
			attributes.put("title", song.substring(dash + 3));
		}
		log.log("Song changed: " + song);
		for (int i = 0; i < this.playlistListeners.size(); i++) {
			((PlaylistListener) this.playlistListeners.get(i)).onPlaylistEvent(attributes);
		}
	}

	/**
	 * Decodes the next frame into timeOutput: 1 when done, 0 when more input is needed, -1 when
	 * something was skipped.
	 */
	private int decodeFrame() throws Exception {
		// Nine bytes hold the longest header (with CRC); at the end of input the tail is dropped
		// so update() can terminate.
		int available = this.input.available();
		if (available < 9) {
			if (this.ended) {
				this.input.skip(available);
			}
			return 0;
		}
		// FrameHeader reads through br from input.offset; the checks below take start as the
		// header's byte offset from there.
		BitReader br = new BitReader(this.input.data, this.input.offset);
		FrameHeader header = new FrameHeader(br);
		// With no valid header, waits for up to 800 bytes to find one, then drops at most 768
		// bytes and tries again.
		if (!header.isValid()) {
			if (available < 800 && !this.ended) {
				return 0;
			}
			this.input.skip(Math.min(available, 768));
			return -1;
		}
		// Header size is 7 bytes, or 9 with a CRC.
		int start = br.getBytesRemaining() - (header.protectionAbsent ? 7 : 9);
		if (start + 7 > available) {
			this.input.skip(this.ended ? available : start);
			return 0;
		}
		byte[] d = this.input.data;
		int o = this.input.offset + start;
		// 13-bit frame length over bytes 3 to 5; e.g. low bits 1, 0x80, 0x20 give 2048 + 1024 + 1
		// = 3073.
		int length = ((d[o + 3] & 3) << 11) | ((d[o + 4] & 0xff) << 3) | ((d[o + 5] & 0xff) >> 5);
		boolean whole = start + length <= available;
		// a frame found past other bytes counts once the next one's sync word follows it
		boolean chained = start == 0 || start + length + 2 > available
			|| ((d[o + length] & 0xff) == 0xff && (d[o + length + 1] & 0xf6) == 0xf0);
		// A header found after skipped bytes counts only if the next sync word follows it or is
		// not buffered yet; on rejection the search goes on one byte past this one.
		if (length < 9 || header.frequencyIndex > 11 || (whole && !chained) || (!whole && this.ended)) {
			// no frame starts here: look for the next sync word
			this.input.skip(start + 1);
			return -1;
		}
		// Drops the bytes before the frame and waits for the rest of it.
		if (!whole) {
			this.input.skip(start);
			return 0;
		}
		// The whole frame is skipped and reported, not searched byte by byte, since its length is
		// known.
		if (header.channelConfig == 0 || !FixedMath.isSupportedObjectType(header.objectType)) {
			this.input.skip(start + length);
			this.skipped("object type " + header.objectType + ", channel configuration " + header.channelConfig);
			return -1;
		}
		// configure runs before the block is read, as readRawBlock checks channel counts against
		// channelConfig.
		try {
			this.configure(header.frequencyIndex, header.channelConfig);
			this.readRawBlock(br);
			// Reading past the frame end means the block was misparsed.
			if (br.getBytesRemaining() > start + length) {
				throw new DecodeException();
			}
		} catch (Exception e) {
			// On any parse failure only one byte is dropped, so a real frame just after a false
			// sync is not lost.
			this.input.skip(start + 1);
			this.skipped("broken frame (" + e + ")");
			return -1;
		}
		this.input.skip(start + length);
		this.frames++;
		this.frameBytes += length;
		return 1;
	}

	/**
	 * Reports to listeners but does not stop decoding.
	 */
	private void skipped(String why) {
		log.log("Skipped a frame: " + why);
		this.dispatcher.onError(this, new DecodeException());
	}

	/**
	 * Runs only on a change of rate or layout; e.g. configuration 3 sets up 4 slots with downmix 1
	 * and map {0, 1, 2, 3, 3}.
	 */
	private void configure(int rate, int config) {
		if (rate == this.frequencyIndex && config == this.channelConfig) {
			return;
		}
		this.frequencyIndex = rate;
		this.channelConfig = config;
		// slot is set first because allocateBuffers receives this decoder.
		for (int i = 0; i < SLOTS[config]; i++) {
			this.slot = i;
			SpectrumDecoder.allocateBuffers(this, i, (byte) 1);
			this.prevShape[i] = 0;
		}
		this.monoUpmix = (byte) (config == 1 ? 1 : 0);
		this.downmix = (byte) (config > 2 ? 1 : 0);
		this.channelMap = MAPS[config];
	}

	/**
	 * Reads elements until the end id 7: single and LFE channels (0, 3), pairs (1), data (4),
	 * program config (5) and fill (6); any other id fails the frame.
	 */
	private void readRawBlock(BitReader br) throws Exception {
		int ch = 0;
		int id;
		this.drcPresent = false;
		while ((id = br.readBits(3)) != 7) {
			// the instance tag; data stream and program config elements read theirs
			br.readBits(id == 4 || id == 5 || id == 6 ? 0 : 4);
			if (id == 0 || id == 3) {
				// Each element must fit into the channel count of the configuration.
				if (ch >= CHANNELS[this.channelConfig]) {
					throw new DecodeException();
				}
				this.readChannel(br, ch, false);
				this.finishChannel(ch);
				ch++;
			} else if (id == 1) {
				if (ch + 1 >= CHANNELS[this.channelConfig]) {
					throw new DecodeException();
				}
				this.readPair(br, ch);
				ch += 2;
			} else if (id == 4) {
				this.readDataStream(br);
			} else if (id == 5) {
				this.readProgramConfig(br);
			} else if (id == 6) {
				this.readFill(br);
			} else {
				throw new DecodeException();
			}
		}
		// A block with fewer channels than the configuration is rejected too.
		if (ch != CHANNELS[this.channelConfig]) {
			throw new DecodeException();
		}
		// Runs after all elements, so stereo processing in readPair and any dynamic range data
		// from fill elements of this block are in place first.
		for (int i = 0; i < ch; i++) {
			SignalTables.applyCorrections(this.ics[i], this.spec[i], this);
			if (this.drcPresent) {
				this.drc.applyGain(this.spec[i]);
			}
			this.filterbank(i);
		}
	}

	/**
	 * The first bit is read and ignored.
	 */
	private void readIcsInfo(BitReader br, EncoderState c) throws Exception {
		br.readBits(1);
		c.windowSequence = br.readBits(2);
		c.windowShape = br.readBits(1);
		// Eight short windows take a 4-bit band count and 7 grouping bits; other sequences take 6
		// bits and a prediction flag, and prediction is not supported.
		if (c.windowSequence == 2) {
			c.maxSfb = br.readBits(4);
			c.scaleFactorGrouping = br.readBits(7);
			c.predictorDataPresent = false;
		} else {
			c.maxSfb = br.readBits(6);
			c.predictorDataPresent = br.readBit();
			if (c.predictorDataPresent) {
				throw new DecodeException();
			}
		}
		// Builds window groups and band offsets that all later loops index.
		if (SpectrumDecoder.initBandLayout(this, c) != 0) {
			throw new DecodeException();
		}
	}

	/**
	 * One channel's stream: gain, ICS info, sections, scalefactors, pulse, TNS and spectral data.
	 */
	private void readChannel(BitReader br, int s, boolean common) throws Exception {
		EncoderState c = this.ics[s];
		c.globalGain = br.readBits(8);
		if (!common) {
			this.readIcsInfo(br, c);
		}
		boolean shortBlock = c.windowSequence == 2;
		// Section lengths use 3 bits in short blocks and 5 in long ones; all ones means add and
		// read on.
		int bits = shortBlock ? 3 : 5;
		int escape = (1 << bits) - 1;
		for (int g = 0; g < c.numWindowGroups; g++) {
			int k = 0;
			int i = 0;
			while (k < c.maxSfb) {
				int cb = br.readBits(4);
				int length = 0;
				int increment;
				// E.g. long block: 31 then 4 gives length 35.
				while ((increment = br.readBits(bits)) == escape) {
					length += escape;
				}
				length += increment;
				// Book 12 is reserved; sections must be nonempty, stay within maxSfb and number
				// under 120 per group.
				if (cb == 12 || length == 0 || k + length > c.maxSfb || i >= 120) {
					throw new DecodeException();
				}
				c.sectCb[g][i] = cb;
				c.sectStart[g][i] = k;
				c.sectEnd[g][i] = k + length;
				for (int sfb = k; sfb < k + length; sfb++) {
					c.sfbCb[g][sfb] = cb;
				}
				k += length;
				i++;
			}
			c.numSec[g] = i;
		}

		// Three running values: regular bands from global gain, noise bands from global gain - 90,
		// intensity bands from 0.
		int global = c.globalGain;
		// Huffman deltas carry 60 as their zero, so index 60 keeps the value.
		int noise = global - 90;
		int position = 0;
		boolean firstNoise = true;
		c.noiseUsed = false;
		c.intensityUsed = false;
		for (int g = 0; g < c.numWindowGroups; g++) {
			for (int sfb = 0; sfb < c.maxSfb; sfb++) {
				int cb = c.sfbCb[g][sfb];
				if (cb == 0) {
					c.scaleFactors[g][sfb] = 0;
				} else if (cb == 14 || cb == 15) {
					position += huffman(br, 0) - 60;
					c.scaleFactors[g][sfb] = position;
					c.intensityUsed = true;
				} else if (cb == 13) {
					// The first noise band takes a raw 9-bit value less 256; later ones take
					// Huffman deltas.
					noise += firstNoise ? br.readBits(9) - 256 : huffman(br, 0) - 60;
					firstNoise = false;
					c.scaleFactors[g][sfb] = noise;
					c.noiseUsed = true;
				} else {
					global += huffman(br, 0) - 60;
					// Regular scalefactors must stay within 0 to 255.
					if (global < 0 || global > 255) {
						throw new DecodeException();
					}
					c.scaleFactors[g][sfb] = global;
				}
			}
		}

		// Up to four pulses (the 2-bit count plus one), each with a 5-bit offset and 4-bit
		// amplitude.
		c.pulseDataPresent = br.readBit();
		if (c.pulseDataPresent) {
			SideState p = c.pulse;
			p.numberPulse = br.readBits(2);
			p.startSfb = br.readBits(6);
			// Pulses are not allowed in short blocks and must start within the bands.
			if (shortBlock || p.startSfb >= c.numSwb) {
				throw new DecodeException();
			}
			for (int i = 0; i <= p.numberPulse; i++) {
				p.offsets[i] = br.readBits(5);
				p.amplitudes[i] = br.readBits(4);
			}
		}
		// TNS fields are narrower in short blocks; coefficients are stored raw for later use.
		c.tnsDataPresent = br.readBit();
		if (c.tnsDataPresent) {
			FrameParams t = c.tns;
			for (int w = 0; w < c.numWindows; w++) {
				t.filterCount[w] = br.readBits(shortBlock ? 1 : 2);
				if (t.filterCount[w] > 0) {
					t.coefRes[w] = br.readBits(1);
				}
				for (int f = 0; f < t.filterCount[w]; f++) {
					t.filterLength[w][f] = br.readBits(shortBlock ? 4 : 6);
					t.filterOrder[w][f] = br.readBits(shortBlock ? 3 : 5);
					if (t.filterOrder[w][f] > 0) {
						t.direction[w][f] = br.readBit();
						t.coefCompress[w][f] = br.readBits(1);
						// E.g. coefRes 1 and no compression gives 4-bit coefficients.
						int length = t.coefRes[w] + 3 - t.coefCompress[w][f];
						for (int i = 0; i < t.filterOrder[w][f]; i++) {
							t.coef[w][f][i] = br.readBits(length);
						}
					}
				}
			}
		}
		// Gain control data is not supported.
		c.gainControlDataPresent = br.readBit();
		if (c.gainControlDataPresent) {
			throw new DecodeException();
		}

		int[] q = this.quant[s];
		// Cleared first, so bands with book 0, noise or intensity stay zero.
		Arrays.fill(q, 0);
		int base = 0;
		for (int g = 0; g < c.numWindowGroups; g++) {
			for (int i = 0; i < c.numSec[g]; i++) {
				int cb = c.sectCb[g][i];
				if (cb > 0 && cb < 12) {
					readSpectrum(br, cb, q, base + c.sectSfbOffset[g][c.sectStart[g][i]],
						base + c.sectSfbOffset[g][c.sectEnd[g][i]]);
				}
			}
			// Groups are laid out one after another, each as long as its band offset total.
			base += c.sectSfbOffset[g][c.numSwb];
		}
	}

	/**
	 * Books 1 to 4 give four values per codeword, books 5 to 11 two.
	 */
	private static void readSpectrum(BitReader br, int cb, int[] q, int from, int to)
		throws Exception {
		// E.g. book 1 index 40: 40/27=1, 40/9%3=1, 40/3%3=1, 40%3=1, each minus 1, so all four are
		// 0.
		int step = cb < 5 ? 4 : 2;
		int mod = MODULO[cb];
		int off = OFFSET[cb];
		for (int k = from; k < to; k += step) {
			int index = huffman(br, cb);
			if (step == 4) {
				q[k] = index / 27 - off;
				q[k + 1] = index / 9 % 3 - off;
				q[k + 2] = index / 3 % 3 - off;
				q[k + 3] = index % 3 - off;
			} else {
				q[k] = index / mod - off;
				q[k + 1] = index % mod - off;
			}
			// Sign bits follow the codeword, before any escape bits.
			if (off == 0) {
				for (int j = k; j < k + step; j++) {
					if (q[j] != 0 && br.readBit()) {
						q[j] = -q[j];
					}
				}
			}
			// In book 11, 16 marks an escape: a run of 1 bits adds to n from 4, then n bits
			// follow.
			if (cb == 11) {
				for (int j = k; j < k + 2; j++) {
					if (q[j] == 16 || q[j] == -16) {
						int n = 4;
						while (br.readBit()) {
							n++;
						}
						if (n > 12) {
							throw new DecodeException();
						}
						// E.g. bits 1, 0 give n = 5, then 5 bits of 3 give 32 + 3 = 35, with the
						// sign kept.
						q[j] = (q[j] < 0 ? -1 : 1) * ((1 << n) + br.readBits(n));
					}
				}
			}
		}
	}

	/**
	 * Walks one bit per node; a negative entry is a leaf holding -(value + 1).
	 */
	private static int huffman(BitReader br, int book) throws Exception {
		int[] tree = TREES[book];
		int node = 0;
		while (true) {
			int next = tree[2 * node + br.readBits(1)];
			if (next < 0) {
				return -next - 1;
			}
			// Node 0 is the root and never a child, so 0 marks a branch no code uses.
			if (next == 0) {
				throw new DecodeException();
			}
			node = next;
		}
	}

	/**
	 * Channel pair: common window with its M/S masks, both channels, then M/S and intensity.
	 */
	private void readPair(BitReader br, int s) throws Exception {
		EncoderState l = this.ics[s];
		EncoderState r = this.ics[s + 1];
		// With a common window the ICS info is read once for the left channel and copied to the
		// right.
		boolean common = br.readBit();
		l.msMaskPresent = 0;
		if (common) {
			this.readIcsInfo(br, l);
			r.windowSequence = l.windowSequence;
			r.windowShape = l.windowShape;
			r.maxSfb = l.maxSfb;
			r.scaleFactorGrouping = l.scaleFactorGrouping;
			r.predictorDataPresent = l.predictorDataPresent;
			// The right channel needs its own band layout for its section and scalefactor loops.
			SpectrumDecoder.initBandLayout(this, r);
			// 0 no M/S, 1 a bit per band, 2 all bands; 3 is reserved.
			l.msMaskPresent = br.readBits(2);
			if (l.msMaskPresent == 3) {
				throw new DecodeException();
			}
			for (int g = 0; g < l.numWindowGroups; g++) {
				for (int sfb = 0; sfb < l.maxSfb; sfb++) {
					l.msUsed[g][sfb] = l.msMaskPresent == 2 || (l.msMaskPresent == 1 && br.readBit());
				}
			}
		}
		// Both channels come in order in the stream, so both are read before either is finished.
		this.readChannel(br, s, common);
		this.readChannel(br, s + 1, common);
		this.finishChannel(s);
		this.finishChannel(s + 1);
		if (!common) {
			return;
		}
		int[] left = this.spec[s];
		int[] right = this.spec[s + 1];
		// Windows lie one after another, each this many coefficients long.
		int length = l.swbOffset[l.numSwb];
		int window = 0;
		for (int g = 0; g < l.numWindowGroups; g++) {
			for (int w = window; w < window + l.windowGroupLength[g]; w++) {
				for (int sfb = 0; sfb < l.maxSfb; sfb++) {
					int cl = l.sfbCb[g][sfb];
					int cr = r.sfbCb[g][sfb];
					boolean used = l.msUsed[g][sfb];
					for (int k = w * length + l.swbOffset[sfb]; k < w * length + l.swbOffset[sfb + 1]; k++) {
						// Intensity: the right band is the left scaled by 2^(-position/4),
						// negative for book 14 and flipped by the M/S bit; position 4 gives 0.5.
						if (cr == 14 || cr == 15) {
							double scale = Math.pow(2, -0.25 * r.scaleFactors[g][sfb])
								* (cr == 15 ? 1 : -1) * (used ? -1 : 1);
							right[k] = (int) Math.round(left[k] * scale);
						} else if (used && cl < 13 && cr < 13) {
							int m = left[k];
							left[k] = m + right[k];
							right[k] = m - right[k];
						} else if (used && cl == 13 && cr == 13) {
							right[k] = (int) Math.round(left[k]
								* Math.pow(2, 0.25 * (r.scaleFactors[g][sfb] - l.scaleFactors[g][sfb])));
						}
					}
				}
			}
			window += l.windowGroupLength[g];
		}
	}

	/**
	 * Pulses, inverse quantisation and scaling, then noise substitution.
	 */
	private void finishChannel(int s) {
		EncoderState c = this.ics[s];
		int[] q = this.quant[s];
		if (c.pulseDataPresent) {
			SideState p = c.pulse;
			int k = c.swbOffset[p.startSfb];
			// Offsets add up from the start band; a pulse that would pass frameLength stops the
			// loop.
			for (int i = 0; i <= p.numberPulse && k + p.offsets[i] < this.frameLength; i++) {
				k += p.offsets[i];
				// Amplitudes push away from zero; a zero value becomes negative.
				q[k] += q[k] > 0 ? p.amplitudes[i] : -p.amplitudes[i];
			}
		}
		SpectrumDecoder.reconstructSpectrum(this, c, q, this.spec[s]);
		if (!c.noiseUsed) {
			return;
		}
		int length = c.swbOffset[c.numSwb];
		int window = 0;
		for (int g = 0; g < c.numWindowGroups; g++) {
			for (int w = window; w < window + c.windowGroupLength[g]; w++) {
				for (int sfb = 0; sfb < c.maxSfb; sfb++) {
					if (c.sfbCb[g][sfb] != 13) {
						continue;
					}
					int from = w * length + c.swbOffset[sfb];
					int to = w * length + c.swbOffset[sfb + 1];
					// Uses work as scratch for one band at a time.
					double[] noise = this.work;
					double energy = 0;
					for (int k = from; k < to; k++) {
						this.noiseSeed = this.noiseSeed * 1664525 + 1013904223;
						noise[k - from] = this.noiseSeed;
						energy += noise[k - from] * noise[k - from];
					}
					// Noise is normalised to unit energy, then scaled by 2^(sf/4), times 128 in
					// short blocks or 16 in long ones.
					double scale = Math.pow(2, 0.25 * c.scaleFactors[g][sfb]) / Math.sqrt(energy)
						* (c.windowSequence == 2 ? 128 : 16);
					for (int k = from; k < to; k++) {
						this.spec[s][k] = (int) Math.round(noise[k - from] * scale);
					}
				}
			}
			window += c.windowGroupLength[g];
		}
	}

	/**
	 * Inverse MDCT, windowing and overlap-add into the slot's time output.
	 */
	private void filterbank(int s) {
		EncoderState c = this.ics[s];
		int[] x = this.spec[s];
		double[] out = this.frame;
		int shape = c.windowShape;
		int previous = this.prevShape[s];
		double[] riseLong = WINDOWS[previous];
		double[] fallLong = WINDOWS[shape];
		double[] riseShort = WINDOWS[2 + previous];
		double[] fallShort = WINDOWS[2 + shape];
		// Eight short transforms of 256 samples each, placed at 448 + 128w so their halves
		// overlap; only the first rises with the previous shape.
		if (c.windowSequence == 2) {
			Arrays.fill(out, 0);
			for (int w = 0; w < 8; w++) {
				SHORT.imdct(x, w * 128, this.work);
				double[] rise = w == 0 ? riseShort : fallShort;
				int at = 448 + w * 128;
				for (int n = 0; n < 128; n++) {
					out[at + n] += this.work[n] * rise[n];
					out[at + 128 + n] += this.work[128 + n] * fallShort[127 - n];
				}
			}
		} else {
			// Long transform writes 2048 samples into out.
			LONG.imdct(x, 0, out);
			for (int n = 0; n < 1024; n++) {
				// Sequence 3 zeroes the first 448 samples, rises with a short window up to 576 and
				// leaves the rest unweighted.
				if (c.windowSequence != 3) {
					out[n] *= riseLong[n];
				} else if (n < 448) {
					out[n] = 0;
				} else if (n < 576) {
					out[n] *= riseShort[n - 448];
				}
				// Sequence 1 mirrors this: unweighted to 1472, short fall to 1600, zero after.
				if (c.windowSequence != 1) {
					out[1024 + n] *= fallLong[1023 - n];
				} else if (n >= 576) {
					out[1024 + n] = 0;
				} else if (n >= 448) {
					out[1024 + n] *= fallShort[575 - n];
				}
			}
		}
		int[] time = this.timeOutput[s];
		int[] overlap = this.overlap[s];
		// Adds the saved second half of the last frame and saves this frame's second half.
		for (int n = 0; n < 1024; n++) {
			time[n] = (int) Math.round(out[n]) + overlap[n];
			overlap[n] = (int) Math.round(out[1024 + n]);
		}
		// Saved after use, since this frame's rising half needed the old shape.
		this.prevShape[s] = shape;
	}

	/**
	 * Reads its own 4-bit tag, an align flag and a byte count (255 adds 8 more bits), then skips
	 * the payload.
	 */
	private void readDataStream(BitReader br) throws Exception {
		br.readBits(4);
		boolean align = br.readBit();
		int count = br.readBits(8);
		if (count == 255) {
			count += br.readBits(8);
		}
		if (align) {
			br.alignToByte();
		}
		br.skipBits(count * 8);
	}

	/**
	 * The first 10 bits are tag, object type and rate index; element entries are skipped by count
	 * at 5 bits for front, side, back and coupled and 4 for LFE and data.
	 */
	private void readProgramConfig(BitReader br) throws Exception {
		br.readBits(10);
		int front = br.readBits(4);
		int side = br.readBits(4);
		int back = br.readBits(4);
		int lfe = br.readBits(2);
		int data = br.readBits(3);
		int coupled = br.readBits(4);
		// Three optional fields, 4, 4 and 3 bits wide.
		for (int i = 0; i < 3; i++) {
			if (br.readBit()) {
				br.readBits(i == 2 ? 3 : 4);
			}
		}
		// After alignment an 8-bit length gives the comment bytes to skip.
		br.skipBits((front + side + back + coupled) * 5 + (lfe + data) * 4);
		br.alignToByte();
		br.skipBits(br.readBits(8) * 8);
	}

	/**
	 * Fill element: dynamic range info goes to the gain scaler, other payloads are skipped.
	 */
	private void readFill(BitReader br) throws Exception {
		int count = br.readBits(4);
		if (count == 15) {
			// Count 15 extends by 8 bits less one: 15 then 20 gives 34 bytes.
			count += br.readBits(8) - 1;
		}
		if (count == 0) {
			return;
		}
		// end marks the payload end, so unparsed bits are skipped and an overrun fails the frame.
		int end = br.getBitPosition() + count * 8;
		// Dynamic range payload: optional 8-bit field, optional 7-bit masks each with a
		// continuation bit, band layout, reference level, then a sign and 7-bit value per band.
		if (br.readBits(4) == 11) {
			GainScaler g = this.drc;
			if (br.readBit()) {
				br.readBits(8);
			}
			if (br.readBit()) {
				do {
					br.readBits(7);
				} while (br.readBit());
			}
			// Reset each time, so a payload with no band data uses one band.
			g.bandCount = 1;
			if (br.readBit()) {
				g.bandCount += br.readBits(4);
				br.readBits(4);
				for (int i = 0; i < g.bandCount; i++) {
					g.bandTop[i] = br.readBits(8);
				}
			}
			if (br.readBit()) {
				g.progRefLevel = br.readBits(7);
				br.readBits(1);
			}
			for (int i = 0; i < g.bandCount; i++) {
				g.dynamicRangeSign[i] = br.readBit();
				g.dynamicRangeControl[i] = br.readBits(7);
			}
			this.drcPresent = true;
		}
		// The parsed payload must not pass its declared size.
		int left = end - br.getBitPosition();
		if (left < 0) {
			throw new DecodeException();
		}
		br.skipBits(left);
	}

	/**
	 * Rising half of n samples; e.g. n = 128 starts at sin(pi/512).
	 */
	private static double[] sineWindow(int n) {
		double[] w = new double[n];
		for (int i = 0; i < n; i++) {
			w[i] = Math.sin(Math.PI / (2 * n) * (i + 0.5));
		}
		return w;
	}

	/**
	 * Cumulative sum over n + 1 points of a Bessel I0 series, then the square root of each running
	 * sum over the total.
	 */
	private static double[] kbdWindow(int n, double alpha) {
		double[] kernel = new double[n + 1];
		double sum = 0;
		for (int i = 0; i <= n; i++) {
			double r = (i - n / 2.0) / (n / 2.0);
			double x = Math.PI * alpha * Math.sqrt(1 - r * r);
			double term = 1;
			double bessel = 1;
			// Squares of (x/2)^k / k! summed over 49 terms.
			for (int k = 1; k < 50; k++) {
				term *= x / 2 / k;
				bessel += term * term;
			}
			sum += bessel;
			kernel[i] = sum;
		}
		double[] w = new double[n];
		// The last point is only in the total, so w[n-1] stays below 1.
		for (int i = 0; i < n; i++) {
			w[i] = Math.sqrt(kernel[i] / sum);
		}
		return w;
	}

	static {
		// Builds the Huffman trees from a tab-separated resource: book, value, code length and hex
		// code.
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
				Decoder.class.getResourceAsStream("aac-huffman.tsv"), "US-ASCII"));
			int[] nodes = new int[12];
			for (int i = 0; i < 12; i++) {
				TREES[i] = new int[2 * 290];
				nodes[i] = 1;
			}
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\t");
				// Lines not starting with a digit, or with under four fields, are skipped.
				if (f.length < 4 || !Character.isDigit(f[0].charAt(0))) {
					continue;
				}
				int[] tree = TREES[Integer.parseInt(f[0])];
				int length = Integer.parseInt(f[2]);
				int code = Integer.parseInt(f[3], 16);
				int node = 0;
				// Bits above bit 0 make inner nodes numbered from 1; bit 0 places the leaf. Code
				// 101 of length 3 goes root 1, then 0, then leaf at 1.
				for (int bit = length - 1; bit > 0; bit--) {
					int at = 2 * node + ((code >> bit) & 1);
					if (tree[at] == 0) {
						tree[at] = nodes[Integer.parseInt(f[0])]++;
					}
					node = tree[at];
				}
				tree[2 * node + (code & 1)] = -(Integer.parseInt(f[1]) + 1);
			}
			in.close();
		} catch (Exception e) {
			// A missing or malformed resource fails class loading.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unnormalised inverse MDCT of m coefficients, through a DCT-IV on an m/2-point complex FFT.
	 */
	private static final class Transform {
		private int m;
		private double[] preCos;
		private double[] preSin;
		private double[] postCos;
		private double[] postSin;
		private double[] fftCos;
		private double[] fftSin;
		private int[] reverse;
		private double[] re;
		private double[] im;
		private double[] u;

		Transform(int m) {
			this.m = m;
			int h = m / 2;
			this.preCos = new double[h];
			this.preSin = new double[h];
			this.postCos = new double[h];
			this.postSin = new double[h];
			this.fftCos = new double[h / 2];
			this.fftSin = new double[h / 2];
			this.reverse = new int[h];
			this.re = new double[h];
			this.im = new double[h];
			this.u = new double[m];
			// Bit reversal needs m/2 to be a power of two; m = 1024 gives 512 points and 9 bits.
			int bits = Integer.numberOfTrailingZeros(h);
			for (int n = 0; n < h; n++) {
				this.preCos[n] = Math.cos(Math.PI * n / m);
				this.preSin[n] = -Math.sin(Math.PI * n / m);
				this.postCos[n] = Math.cos(Math.PI * (n + 0.25) / m);
				this.postSin[n] = -Math.sin(Math.PI * (n + 0.25) / m);
				this.reverse[n] = Integer.reverse(n) >>> (32 - bits);
			}
			for (int n = 0; n < h / 2; n++) {
				this.fftCos[n] = Math.cos(2 * Math.PI * n / h);
				this.fftSin[n] = -Math.sin(2 * Math.PI * n / h);
			}
		}

		/**
		 * Writes 2m samples: sum over k of x[off + k] cos(pi/m (n + m/2 + 1/2)(k + 1/2)).
		 */
		synchronized void imdct(int[] x, int off, double[] out) {
			int h = this.m / 2;
			// Pairs even coefficients with mirrored odd ones and stores them in bit-reversed order
			// for the in-place FFT.
			for (int n = 0; n < h; n++) {
				double vr = x[off + 2 * n];
				double vi = x[off + this.m - 1 - 2 * n];
				int r = this.reverse[n];
				this.re[r] = vr * this.preCos[n] - vi * this.preSin[n];
				this.im[r] = vr * this.preSin[n] + vi * this.preCos[n];
			}
			// Butterfly size doubles each pass; the twiddle index step h/size shrinks to match.
			for (int size = 2; size <= h; size *= 2) {
				int half = size / 2;
				int stride = h / size;
				for (int i = 0; i < h; i += size) {
					for (int j = 0; j < half; j++) {
						double c = this.fftCos[j * stride];
						double s = this.fftSin[j * stride];
						int a = i + j;
						int b = a + half;
						double tr = this.re[b] * c - this.im[b] * s;
						double ti = this.re[b] * s + this.im[b] * c;
						this.re[b] = this.re[a] - tr;
						this.im[b] = this.im[a] - ti;
						this.re[a] += tr;
						this.im[a] += ti;
					}
				}
			}
			// u holds the m-point DCT-IV, filled from both ends.
			for (int k = 0; k < h; k++) {
				this.u[2 * k] = this.re[k] * this.postCos[k] - this.im[k] * this.postSin[k];
				this.u[this.m - 1 - 2 * k] = -(this.re[k] * this.postSin[k] + this.im[k] * this.postCos[k]);
			}
			// Unfolds with the IMDCT symmetry: first quarter from u's upper half, the middle half
			// mirrored and negated, the last quarter negated.
			for (int n = 0; n < h; n++) {
				out[n] = this.u[h + n];
				out[3 * h + n] = -this.u[n];
			}
			for (int n = h; n < 3 * h; n++) {
				out[n] = -this.u[3 * h - 1 - n];
			}
		}
	}
}
