package com.amazon.photos.launcher;

public class CMSDB {
}
