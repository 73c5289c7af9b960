package com.amazon.photos.provider;

public interface ImageLoadedCallback<T> {
}
