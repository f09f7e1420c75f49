package app.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test files under media/ were made once with ffmpeg's aac encoder (ADTS, 44.1 kHz):
 * tone.aac: 0.5 s, 440 Hz left, 1000 Hz right, 96k; click.aac: 0.5 s, 3 ms 3 kHz clicks every
 * 0.125 s over a quiet 200 Hz tone, stereo, 96k (short windows); is.aac, pns.aac: 0.5 s of pink
 * noise and 440 Hz mixed into two channels, 64k, -aac_ms 1 with only -aac_is 1 or only
 * -aac_pns 1; tns.aac: 0.5 s of brown noise with an 8 Hz tremolo, stereo, 64k, -aac_tns 1;
 * mono.aac: 0.5 s, 440 Hz, one channel, 48k; surround.aac: 0.3 s of 5.1, 192k, that ffmpeg
 * decodes as centre 300 Hz, left 500, right 700, LFE 900, left surround 1100, right surround 60
 * (six sine sources through join=inputs=6:channel_layout=5.1). Each X.ref is
 * ffmpeg's own decoding of X.aac, 1024 stereo frames from frame 8192 (click: 5000).
 */
public class DecoderTest {
	private static StreamServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = new StreamServer();
		String[] names = {"tone", "click", "is", "pns", "tns", "mono", "surround"};
		for (int i = 0; i < names.length; i++) {
			// Each stream is sent once, unpaced, with no metadata.
			server.serve("/" + names[i], StreamServer.media(names[i] + ".aac"), 1, 0, 0, null);
		}
		// The same tone with a metadata block every 1000 audio bytes. Only the first block carries
		// the title.
		server.serve("/meta", StreamServer.media("tone.aac"), 1, 0, 1000, "Artist - Title");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static short[] decode(String path, Chains.Events events) throws Exception {
		Decoder decoder = Chains.decoder(server.url(path), false);
		decoder.addListener(events);
		// The sink asks for two chunks on each update.
		PcmSink sink = new PcmSink(decoder, 2);
		sink.begin();
		return Chains.samples(sink.await(20000));
	}

	@Test
	public void playsStreamWithMetadataAsFfmpegDoes() throws Exception {
		Decoder decoder = Chains.decoder(server.url("/meta"), false);
		final List events = new ArrayList();
		decoder.addPlaylistListener(new PlaylistListener() {
			public void onPlaylistEvent(Map attributes) {
				events.add(attributes);
			}
		});
		PcmSink sink = new PcmSink(decoder, 2);
		sink.begin();
		short[] pcm = Chains.samples(sink.await(20000));
		// 23552 frames are 23 AAC frames of 1024 samples, with two shorts per frame.
		assertEquals(23552 * 2, pcm.length);
		assertTrue(Chains.snr(pcm, 8192, Chains.samples(StreamServer.media("tone.ref"))) > 40);
		// There is only one event, because every metadata block after the first is empty.
		assertEquals(1, events.size());
		assertEquals("Title", ((Map) events.get(0)).get("title"));
		assertEquals("Artist", ((Map) events.get(0)).get("artist"));
	}

	@Test
	public void decodesShortWindowsIntensityAndTnsAsFfmpegDoes() throws Exception {
		assertTrue(Chains.snr(decode("/click", new Chains.Events()), 5000, Chains.samples(StreamServer.media("click.ref"))) > 40);
		assertTrue(Chains.snr(decode("/is", new Chains.Events()), 8192, Chains.samples(StreamServer.media("is.ref"))) > 40);
		assertTrue(Chains.snr(decode("/tns", new Chains.Events()), 8192, Chains.samples(StreamServer.media("tns.ref"))) > 40);
	}

	@Test
	public void substitutesNoiseWithTheBandEnergy() throws Exception {
		short[] pcm = decode("/pns", new Chains.Events());
		short[] part = new short[8192];
		// 8192 shorts starting at frame 8192, which is 4096 stereo frames.
		System.arraycopy(pcm, 2 * 8192, part, 0, part.length);
		// ffmpeg's decoding gives an RMS of 1521.5 and 1597.7 over these frames
		assertEquals(1521.5, Chains.rms(part, 0), 50);
		assertEquals(1597.7, Chains.rms(part, 1), 50);
	}

	@Test
	public void mapsMonoAndSurroundToStereo() throws Exception {
		short[] mono = decode("/mono", new Chains.Events());
		for (int i = 0; i < mono.length; i += 2) {
			assertEquals(mono[i], mono[i + 1]);
		}
		assertTrue(Chains.share(mono, 0, 440, 44100) > 0.9);
		short[] surround = decode("/surround", new Chains.Events());
		double[] tones = {300, 500, 700, 900, 1100, 60};
		// left holds left, centre and left surround; right holds right, centre and right surround
		int[][] where = {{1, 1}, {1, 0}, {0, 1}, {0, 0}, {1, 0}, {0, 1}};
		// Rows follow the tones, so centre is in both channels and LFE in neither. A share above
		// 0.05 counts as present, below 0.005 as absent.
		for (int t = 0; t < tones.length; t++) {
			for (int ch = 0; ch < 2; ch++) {
				double share = Chains.share(surround, ch, tones[t], 44100);
				assertTrue(tones[t] + " Hz in channel " + ch + ": " + share, where[t][ch] == 1 ? share > 0.05 : share < 0.005);
			}
		}
	}

	@Test
	public void takesMetadataOutAcrossChunkBoundaries() throws Exception {
		byte[] tone = StreamServer.media("tone.aac");
		byte[] block = StreamServer.icyBlock("Artist - Title");
		// every 3000 audio bytes a metadata block: the title, then an empty one
		byte[] stream = new byte[tone.length + block.length + 1];
		System.arraycopy(tone, 0, stream, 0, 3000);
		System.arraycopy(block, 0, stream, 3000, block.length);
		System.arraycopy(tone, 3000, stream, 3000 + block.length, 3000);
		System.arraycopy(tone, 6000, stream, 6001 + block.length, tone.length - 6000);
		// The first chunk's "start" property, set below, is 3000, the number of audio bytes before
		// each block.
		final List chunks = new ArrayList();
		// Cuts fall at the block's start, 4 bytes after its length byte, one byte before its end,
		// and just before the empty block.
		int[] cuts = {0, 3000, 3005, 3000 + block.length - 1, 6000 + block.length, stream.length};
		for (int i = 1; i < cuts.length; i++) {
			byte[] part = new byte[cuts[i] - cuts[i - 1]];
			System.arraycopy(stream, cuts[i - 1], part, 0, part.length);
			chunks.add(StreamPool.obtain(part, 0, part.length));
		}
		((Chunk) chunks.get(0)).setProperty("start", "3000");
		// Hands on one chunk per update and ends the stream once all chunks are sent.
		NamedComponent source = new NamedComponent(Chains.EXECUTOR.createHandle("source")) {
			public void update() {
				if (chunks.isEmpty()) {
					terminate();
				} else {
					dispatcher.onFrame(this, (Chunk) chunks.remove(0));
				}
			}
		};
		Decoder decoder = StreamFactory.create(Chains.EXECUTOR.createHandle("decoder"), source);
		final List events = new ArrayList();
		decoder.addPlaylistListener(new PlaylistListener() {
			public void onPlaylistEvent(Map attributes) {
				events.add(attributes.get("title") + " by " + attributes.get("artist"));
			}
		});
		PcmSink sink = new PcmSink(decoder, 2);
		sink.begin();
		short[] pcm = Chains.samples(sink.await(20000));
		assertEquals("[Title by Artist]", events.toString());
		assertTrue(Chains.snr(pcm, 8192, Chains.samples(StreamServer.media("tone.ref"))) > 40);
	}

	@Test
	public void skipsBadFramesAndGoesOn() throws Exception {
		byte[] tone = StreamServer.media("tone.aac");
		byte[] bad = new byte[tone.length + 100];
		// The first frame's 13-bit ADTS frame length, in header bytes 3 to 5, is where the second
		// frame starts.
		int second = (((tone[3] & 3) << 11) | ((tone[4] & 0xff) << 3) | ((tone[5] & 0xff) >> 5));
		System.arraycopy(tone, 0, bad, 0, second);
		// garbage between two frames, then a frame whose profile is Main instead of LC
		System.arraycopy(tone, second, bad, second + 100, tone.length - second);
		// The top two bits of ADTS header byte 2 hold the profile, and zero means Main.
		bad[second + 100 + 2] &= 0x3f;
		server.serve("/bad", bad, 1, 0, 0, null);
		Chains.Events events = new Chains.Events();
		short[] pcm = decode("/bad", events);
		// The Main frame is dropped whole, so there are 1024 frames fewer. The garbage adds no
		// samples.
		assertEquals((23552 - 1024) * 2, pcm.length);
		assertTrue(events.errors.size() >= 1);
	}

	@Test
	public void inputBufferAndBitReaderKeepTheirPlace() throws Exception {
		ByteBuffer input = new ByteBuffer();
		input.prepare(8192);
		input.clear();
		input.prepare(100);
		System.arraycopy("ADIF".getBytes(), 0, input.data, 0, 4);
		input.advance(4);
		input.skip(4);
		// Once the 4 written bytes are skipped they must not match again, even though the buffer
		// was grown to 8192 and cleared first.
		assertFalse(input.matchesAscii("ADIF"));
		byte[] data = new byte[10000];
		data[9001] = 0x5a;
		BitReader br = new BitReader(data);
		br.readBits(8);
		// past the bytes that the reader's stream holds at once
		br.flushBits(9000 * 8);
		assertEquals(0x5a, br.readBits(8));
		// 20000 lies beyond the 10000 data bytes. The read must give 0xff rather than fail.
		assertEquals(0xff, new BitReader(data, 20000).readBits(8));
	}

	@Test
	public void roundsFixedPointValuesToTheNearestStep() throws Exception {
		Decoder decoder = Chains.decoder(server.url("/tone"), false);
		// Values are Q14, where 16384 is 1.0. Each inner array is one channel, and the output
		// interleaves them.
		int[][] data = {{-16484, -100}, {24576, -24576}};
		byte[] out = new byte[16];
		short[] pcm16 = Chains.samples(PcmWriter.writePcm(decoder, data, out, (byte) 2, 2, (byte) 1));
		// In whole steps: -16484 is -1.006, giving -1; 24576 is 1.5, giving 2; -100 gives 0;
		// -24576 is -1.5, giving -2. Halves round away from zero.
		assertArrayEquals(new short[] {-1, 2, 0, -2}, java.util.Arrays.copyOf(pcm16, 4));
		java.nio.IntBuffer pcm24 = java.nio.ByteBuffer.wrap(PcmWriter.writePcm(decoder, data, out, (byte) 2, 2, (byte) 2))
			.order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		// In 1/256 steps, as little-endian ints: -16484/64 is -257.6, giving -258; 24576/64 is
		// 384; -100/64 is -1.56, giving -2.
		assertEquals(-258, pcm24.get(0));
		assertEquals(384, pcm24.get(1));
		assertEquals(-2, pcm24.get(2));
		assertEquals(-384, pcm24.get(3));
		// 2 to the power 0.5 in Q14
		assertEquals(1, FixedMath.pow2Fixed(8192));
	}
}
