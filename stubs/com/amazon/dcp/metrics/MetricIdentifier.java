// Stand-in for the device's metrics service (com.amazon.dcp.metrics): names a metric by its
// domain, component and event.
package com.amazon.dcp.metrics;

public class MetricIdentifier {

    private final String domain;
    private final String component;
    private final String event;

    public MetricIdentifier(String domain, String component, String event) {
        this.domain = domain;
        this.component = component;
        this.event = event;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MetricIdentifier)) {
            return false;
        }
        final MetricIdentifier other = (MetricIdentifier) obj;
        return domain.equals(other.domain) && component.equals(other.component) && event.equals(other.event);
    }

    @Override
    public int hashCode() {
        return (domain.hashCode() * 31 + component.hashCode()) * 31 + event.hashCode();
    }

    @Override
    public String toString() {
        return domain + "/" + component + "/" + event;
    }
}
