package com.amazon.photos.layout;

public class LayoutFactory {
}
