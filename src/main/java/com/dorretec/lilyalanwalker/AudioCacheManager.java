package com.dorretec.lilyalanwalker;

/**
 * The audio cache as the screens hold it; AudioCacheService is the one that keeps it.
 */
public interface AudioCacheManager {
}
