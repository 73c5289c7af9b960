package com.amazon.photos.layout;

public class SplitImageEater extends ImageEater {
}
