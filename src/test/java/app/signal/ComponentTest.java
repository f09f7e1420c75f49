/*
 * JUnit checks of the stream components, run against a local StreamServer that serves the same
 * 100000 seeded random bytes at "/file" and "/endless" with different settings. The chain tests
 * build a buffer through Chains, put a PcmSink behind it, and check what arrives and when: order,
 * holding on suspend, pacing by demand, and download threads ending. The remaining tests drive
 * NamedComponent, ListenerList, TaskExecutor, pooled chunks and StreamBuffer directly and check
 * the order of events or what is left queued.
 */
package app.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ComponentTest {
	private static StreamServer server;
	private static byte[] data = new byte[100000];

	@BeforeClass
	public static void serve() throws Exception {
		// Seed 7 gives the same bytes on every run, and chainDeliversTheStreamInOrder compares
		// against this array.
		new Random(7).nextBytes(data);
		server = new StreamServer();
		server.serve("/file", data, 1, 0, 0, null);
		server.serve("/endless", data, 0, 32000, 0, null);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static int downloadThreads() {
		int n = 0;
		// Ten spare slots leave room for threads started between activeCount and enumerate, which
		// returns how many it copied.
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			if (threads[i] instanceof DownloadThread) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void chainDeliversTheStreamInOrder() throws Exception {
		PcmSink sink = new PcmSink(Chains.buffer(server.url("/file"), false), 1);
		sink.begin();
		// The whole stream must arrive within 20 s, byte for byte and in order.
		assertArrayEquals(data, sink.await(20000));
	}

	@Test
	public void suspendHoldsTheChainBeginGoesOnTerminateStopsTheDownload() throws Exception {
		StreamBuffer buffer = Chains.buffer(server.url("/endless"), true);
		final PcmSink sink = new PcmSink(buffer, 1);
		sink.begin();
		assertTrue(Chains.waitFor(10000, new Chains.Condition() {
			public boolean holds() { return sink.bytes.size() > 20000; }
		}));
		buffer.suspend();
		// The 300 ms lets chunks already on their way arrive before the count is taken; after
		// that, one more second must add nothing.
		Thread.sleep(300);
		int held = sink.bytes.size();
		Thread.sleep(1000);
		assertEquals(held, sink.bytes.size());
		buffer.begin();
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			// After begin, the sink must get more than 24576 bytes past the 20000 mark.
			public boolean holds() { return sink.bytes.size() > 20000 + 8192 * 3; }
		}));
		sink.terminate();
		// Terminating the sink must also terminate its buffer, and every DownloadThread must then
		// exit within 5 s.
		assertTrue(buffer.isTerminated());
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			public boolean holds() { return downloadThreads() == 0; }
		}));
	}

	@Test
	public void bufferPassesOnOnlyWhatIsAskedFor() throws Exception {
		final PcmSink sink = new PcmSink(Chains.buffer(server.url("/file"), false), 0);
		sink.begin();
		Thread.sleep(3000);
		int first = sink.bytes.size();
		// With asks at 0, at most 8192 bytes arrive in 3 s; setting asks to 1 must then carry the
		// stream to its end.
		assertTrue(first <= 8192);
		sink.asks = 1;
		assertTrue(Chains.waitFor(20000, new Chains.Condition() {
			public boolean holds() { return sink.ended; }
		}));
	}

	@Test
	public void componentRunsItsHooksAndTellsItsListeners() throws Exception {
		final List calls = new ArrayList();
		NamedComponent component = new NamedComponent(Chains.EXECUTOR.createHandle("test")) {
			public void start() { calls.add("start"); }
			public void pause() { calls.add("pause"); }
			public void close() { calls.add("close"); }
			public void onStart() { calls.add("onStart"); }
			public void update() {
				if (calls.contains("fail")) {
					throw new IllegalStateException();
				}
				// nextDelay keeps update running every 5 ms until it throws.
				nextDelay = 5;
			}
		};
		component.addListener(new Chains.Events(calls));
		component.begin();
		Thread.sleep(200);
		component.begin();
		component.suspend();
		Thread.sleep(200);
		component.begin();
		Thread.sleep(200);
		calls.add("fail");
		Thread.sleep(200);
		component.terminate();
		assertTrue(component.isTerminated());
		// A second begin while running adds only onStart, a begin after suspend adds no onStart,
		// the failing update brings onError, close, onClose and onComplete, and close appears
		// once. The begin after terminate must add nothing, so the count stays at 13.
		assertEquals("[start, onOpen, onStart, onStart, pause, onClose, start, onOpen, fail, "
			+ "onError, close, onClose, onComplete]", calls.toString());
		component.begin();
		Thread.sleep(100);
		assertEquals(13, calls.size());
	}

	@Test
	public void aListenerLeavingDuringAnEventSkipsNoOther() {
		final ListenerList list = new ListenerList();
		Chains.Events other = new Chains.Events();
		StreamListener leaving = new Chains.Events() {
			public void onOpen(Stream s) { list.removeListener(this); }
		};
		list.addListener(leaving);
		list.addListener(other);
		// The leaving listener sits both before and after other; removing itself during dispatch
		// must not make other miss its single onOpen.
		list.addListener(leaving);
		list.onOpen(null);
		assertEquals("[onOpen]", other.names.toString());
	}

	@Test
	public void theExecutorRunsTheTasksAfterOneThatFails() throws Exception {
		TaskExecutor executor = new TaskExecutor();
		final List ran = Collections.synchronizedList(new ArrayList());
		DecoderConfig handle = executor.createHandle("test");
		handle.schedule(new Runnable() {
			public void run() { throw new IllegalStateException(); }
		}, 1);
		// The first task throws after 1 ms; the one due at 20 ms must still run.
		handle.schedule(new Runnable() {
			public void run() { ran.add("next"); }
		}, 20);
		assertTrue(Chains.waitFor(2000, new Chains.Condition() {
			public boolean holds() { return ran.size() == 1; }
		}));
		executor.shutdown();
	}

	@Test
	public void pooledChunksLoadFromAnOffsetAndCopyApart() {
		// The arguments are offset 2 and end 6, not a count: the chunk holds 3, 4, 5, 6, so its
		// length is 4.
		Chunk chunk = StreamPool.obtain(new byte[] {1, 2, 3, 4, 5, 6}, 2, 6);
		assertEquals(4, chunk.length());
		assertEquals(3, chunk.data()[0]);
		chunk.setProperty("start", "8000");
		Chunk copy = chunk.copy();
		assertNotSame(chunk, copy);
		assertEquals("8000", chunk.getProperty("start"));
		// The copy is a separate object and keeps the same bytes, the last being 6.
		assertEquals(6, copy.data()[3]);
	}

	@Test
	public void aFullBufferDropsItsOldestChunks() throws Exception {
		NamedComponent source = new NamedComponent(Chains.EXECUTOR.createHandle("source")) { };
		StreamBuffer buffer = new StreamBuffer(Chains.EXECUTOR.createHandle("buffer"), source);
		buffer.setBufferSizes(8192, 1024 * 1024);
		buffer.onFrame(source, StreamPool.obtain(new byte[10000], 0, 10000));
		// the first send raises the threshold past 1 MiB
		buffer.update();
		// 600000 + 600000 = 1200000 bytes exceeds the 1048576-byte maximum, so the older
		// 600000-byte chunk is dropped and only newest is left.
		buffer.onFrame(source, StreamPool.obtain(new byte[600000], 0, 600000));
		Chunk newest = StreamPool.obtain(new byte[600000], 0, 600000);
		buffer.onFrame(source, newest);
		assertSame(newest, buffer.takeChunk());
		assertNull(buffer.takeChunk());
	}
}
