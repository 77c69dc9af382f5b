package com.fenvavio.songmoiradellatorrenew;

/**
 * Marks the cache service as the one that keeps and loads the audio cache. The screens hold a
 * request waiting on it under this type.
 */
public interface CacheLoaderTask {
}
