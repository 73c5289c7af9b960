package com.amazon.photos.provider;

public class CloudDriveInputStream {
}
