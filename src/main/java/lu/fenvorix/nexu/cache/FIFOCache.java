package lu.fenvorix.nexu.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries; a new entry beyond that pushes out the oldest one.
 */
public class FIFOCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public FIFOCache(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
