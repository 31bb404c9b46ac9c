package com.ixdevo.kwessi;

/** What a cache holder offers its clients: word of every item state change. */
public interface AudioCacheClient {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }
}
