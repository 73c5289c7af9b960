package com.amazon.gallery.framework.network.cloudfront;

public class CloudFrontConfig {
}
