/*
 * Wraps a string as a hash key, computing its hash once at construction; equality compares the
 * strings and requires exactly the StringKey class.
 */
package app.signal;

public class StringKey {
	
	public int hash;
	public String key;

	
	public StringKey(String key) {
		this.key = key;
		this.hash = key.hashCode();
	}
	
	@Override
	public final int hashCode() {
		return hash;
	}

	
	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		
		if (other == null || StringKey.class != other.getClass()) {
			return false;
		}

		return key.equals(((StringKey) other).key);
	}
}
