/*
 * Holds one audio cache entry: path, name, size, downloaded flag and status. A new entry has empty
 * strings, size 0 and status READY.
 */
package com.soltazo.animals;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String name = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
