package com.amazon.photos.layout;

public class FillRectImageEater extends ImageEater {
}
