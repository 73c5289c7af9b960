package com.amazon.photos.display.configuration;

public interface AbstractConfiguration {
}
