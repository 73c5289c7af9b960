package com.amazon.photos.metrics;

public class MiniLayoutView {
}
