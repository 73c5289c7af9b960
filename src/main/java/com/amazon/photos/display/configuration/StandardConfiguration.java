package com.amazon.photos.display.configuration;

public abstract class StandardConfiguration implements AbstractConfiguration {
}
