package com.amazon.photos.display.configuration;

public class Resume extends Default {
}
