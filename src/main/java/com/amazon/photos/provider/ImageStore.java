package com.amazon.photos.provider;

public interface ImageStore {
    interface ImageStoreLoadedCallback {
    }

}
