package com.amazon.gallery.framework.network.disk;

public class NetworkStore {
}
