package com.amazon.photos.provider;

public class BitmapHelper {
}
