/*
 * Callback through which status changes of cache items are reported by key.
 */
package com.dorretec.lilyalanwalker;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheItemState newStatus);
}
