package com.amazon.photos.display;

public class PreloadHelper {
}
