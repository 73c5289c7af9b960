package com.amazon.photos.layout;

public class RootImageEater extends ImageEater {
}
