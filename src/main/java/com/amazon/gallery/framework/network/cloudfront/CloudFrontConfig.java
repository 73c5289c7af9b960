package com.amazon.gallery.framework.network.cloudfront;

/**
 * The settings of the content delivery network the cloud's content addresses point to. The app
 * holds it as a bean; no part of it reads a setting yet.
 */
public final class CloudFrontConfig {
}
