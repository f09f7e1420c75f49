/*
 * Caches loggers by name in a Hashtable, creating missing ones through a NameResolver while
 * holding the table's lock. getLogger uses the DefaultNameResolver made in the constructor.
 */
package app.signal;

import java.util.Hashtable;
import java.util.Vector;

public final class LoggerRepository {
	private Vector spare;
	public LookupResource root;
	public boolean configured;
	public Hashtable cache;
	public ClassCache listeners;
	
	private NameResolver defaultFactory;

	
	public LoggerRepository(LookupResource root) {
		this.configured = false;
		this.cache = new Hashtable();
    	this.spare = new Vector(1);
		this.root = root;
		this.listeners = new ClassCache();
		defaultFactory  = new DefaultNameResolver();
	}

	public final LookupResource getLogger(String loggerName) {
		return getOrCreateLogger(loggerName, defaultFactory);
	}
	
	/**
	 * Return the specified logger, or create a new instance.
	 * 
	 * @param loggerName
	 * 		Name of the logger.
	 * 
	 * @param nr
	 * 		Name resolver.
	 * 
	 * @return
	 * 		Logger instance.
	 */
	public final LookupResource getOrCreateLogger(String loggerName, NameResolver nr) {
		LookupResource newInstance;
		// StringKey hashes the name when it is built, so a null name fails here with
		// NullPointerException.
		StringKey stringKey = new StringKey(loggerName);
		
		// The lookup and the put happen under one lock, so two threads asking for the same new
		// name get the same instance.
		synchronized(cache) {
			Object o = cache.get(stringKey);
			
			if(o == null) {
				newInstance = nr.resolve(loggerName);
				cache.put(stringKey, newInstance);
				return newInstance;
			} else if(o instanceof LookupResource) {
				return (LookupResource) o;
			} else if(o instanceof ObjectVector) {
				newInstance = nr.resolve(loggerName);
				cache.put(stringKey, newInstance);
				return newInstance;
			} else {
				return null;
			}
		}
	}
}
