package com.amazon.photos.display.configuration;

public class Main extends Default {
}
