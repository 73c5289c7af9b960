package com.amazon.photos.provider;

public interface ImageCacheStore {
}
