package app.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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
		Thread.sleep(300);
		int held = sink.bytes.size();
		Thread.sleep(1000);
		assertEquals(held, sink.bytes.size());
		buffer.begin();
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			public boolean holds() { return sink.bytes.size() > 20000 + 8192 * 3; }
		}));
		sink.terminate();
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
		assertEquals("[start, onOpen, onStart, onStart, pause, onClose, start, onOpen, fail, "
			+ "onError, close, onClose, onComplete]", calls.toString());
		component.begin();
		Thread.sleep(100);
		assertEquals(13, calls.size());
	}
}
