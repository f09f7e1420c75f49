/*
 * Bounded FIFO of strings: add drops the oldest entry once more than 100 are held, so at most 101
 * remain, and poll returns the oldest or an empty string.
 */
package app.signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageQueue {

	private List items = Collections.synchronizedList(new ArrayList());

	public final void add(String message) {
		if(this.items.size() > 100) {
			this.items.remove(0);
		}
		this.items.add(message);
	}

	public final String poll() {
		// Holding the list lock keeps the emptiness check and the removal together against other
		// threads.
		synchronized (this.items) {
			if(!items.isEmpty()) {
				return (String) this.items.remove(0);
			}
		}
		return "";
	}
}
