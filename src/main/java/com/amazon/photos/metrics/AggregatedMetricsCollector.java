package com.amazon.photos.metrics;

import android.content.Context;

import com.amazon.dcp.metrics.CentralDeviceMetricsCollector;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsTimer;
import com.amazon.photos.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AggregatedMetricsCollector class providing APIs for recording timing metrics and application state aggregated metrics for the current session.
 * The recorded timings and counters are aggregated here and later sent through the device metrics collector.
 */
public class AggregatedMetricsCollector {
    /**
     * Used as the domain of every MetricIdentifier built here, for timers, counters and the
     * session timer alike.
     */
    public static final String DOMAIN = "Photos";
    public static final String TAG = AggregatedMetricsCollector.class.getName();
    private MetricsTimer sessionTimer;
    private CentralDeviceMetricsCollector collector;
    /**
     * Keyed by MetricIdentifier equality, one list per domain/component/event. Each list holds at
     * most one timer per name, because createTimer returns a matching timer before adding a new
     * one.
     */
    ConcurrentHashMap<MetricIdentifier, List<AggregatedMetricsTimer>> aggregatedTimers = new ConcurrentHashMap<MetricIdentifier, List<AggregatedMetricsTimer>>();
    /**
     * Same layout as aggregatedTimers: one list per identifier, with at most one counter per name
     * in it.
     */
    ConcurrentHashMap<MetricIdentifier, List<AggregatedMetricsCounter>> aggregatedCounters = new ConcurrentHashMap<MetricIdentifier, List<AggregatedMetricsCounter>>();
    private long diskCacheSize;

    /**
     * AggregatedMetricsCollector constructor that is passed an application Context that is used to create the
     * CentralDeviceMetricsCollector used to record the metrics.
     * @param context of the application whose state-based metrics will be gathered and aggregated
     */
    public AggregatedMetricsCollector(Context context) {
        collector = new CentralDeviceMetricsCollector(context);
    }

    public void updateDeviceName() {
    }

    /**
     * Returns the timer with the given name for this component/event, creating it if it doesn't exist yet.
     * @param component Context from which this metric is being recorded
     * @param event MetricsEvent that is being recorded for aggregation
     * @param timerName String that identifies the name of each timer produced by a Metrics Event
     * @return the existing or newly created timer
     */
    public AggregatedMetricsTimer createTimer(String component, MetricsEvent event, String timerName) {
        // Create the MetricIdentifier that will be associated with each timer of this component/event
        MetricIdentifier metricIdentifier = new MetricIdentifier(DOMAIN, component, event.getEventName());

        // Check if any aggregated metrics timers already exist for this component/event identifier
        List<AggregatedMetricsTimer> timersList = aggregatedTimers.get(metricIdentifier);
        AggregatedMetricsTimer retVal = null;

        // Check if any timers exist for this component/event
        if (timersList != null) {
            // Check if specified timerName already exists for this component/event
            for (int i = 0; i < timersList.size(); i++) {
                retVal = timersList.get(i);
                // Names are matched with equals, so a difference in case or spacing creates a
                // separate timer.
                if (retVal.getName().equals(timerName)) {
                    // Return a reference to the existing timer
                    return retVal;
                }
            }
        } else {
            // Create a new list of timer's associated with this MetricIdentifier
            timersList = new ArrayList<AggregatedMetricsTimer>();
            // The list goes into the map while still empty. The map keeps this same list object,
            // so the add below makes the new timer reachable from the map.
            aggregatedTimers.put(metricIdentifier, timersList);
        }

        // Create new AggregatedMetricsTimer and insert into AggregatedMetricsTimer list for this MetricsIdentifier
        retVal = new AggregatedMetricsTimer(collector, metricIdentifier, timerName);
        // Reached only when no timer of this name exists. Later calls with the same name return
        // this instance.
        timersList.add(retVal);

        return retVal;
    }

    /**
     * Starts the current session's timer that tracks the duration between this call
     * and a call to stopping the session timer.
     */
    public void startSessionTimer() {
        final String sessionTimerName = "SessionTimer";
        // Create the MetricIdentifier that will be associated with the sessionTimer recording session specific events
        MetricIdentifier metricIdentifier = new MetricIdentifier(DOMAIN, TAG, MetricsEvent.PHOTOS_BEGIN_SESSION.getEventName());
        // Each call replaces the previous session timer, and only the newest one can be stopped
        // through stopSessionTimer.
        sessionTimer = new MetricsTimer(collector, metricIdentifier, sessionTimerName);
        sessionTimer.start();
    }

    /**
     * Stops the current session's timer that tracks the duration since the session timer was started.
     * The recorded value is reported under the PhotosBeginSession metric.
     */
    public void stopSessionTimer() {
        // Null until startSessionTimer has run, so stopping before any start does nothing.
        if (sessionTimer != null) {
            sessionTimer.stop();
        }
    }

    /**
     * increments a counter event
     * @param component context from which this metric is being recorded
     * @param event MetricsEvent being recorded to the metrics service
     * @param counterName Name of the counter being incremented
     */
    public void incrementMetricCounter(String component, MetricsEvent event, String counterName) {
        // Create the MetricIdentifier that will be associate with each counter of this component/event
        MetricIdentifier metricIdentifier = new MetricIdentifier(DOMAIN, component, event.getEventName());

        // Check if any aggregation metric counters already exist for this component/event identifier
        List<AggregatedMetricsCounter> counterList = aggregatedCounters.get(metricIdentifier);
        AggregatedMetricsCounter retCounter = null;

        if (counterList != null) {
            // Check if a counter with the specified counterName already exists
            for (int cIndex = 0; cIndex < counterList.size(); cIndex++) {
                retCounter = counterList.get(cIndex);
                if (retCounter.getName().equals(counterName)) {
                    // Increment the existing AggregatedMetricsCounter instance
                    retCounter.incrementAggregatedMetricsCounter();
                    return;
                }
            }
        } else {
            // Create a new list of Counters associated with this MetricIdentifier
            counterList = new ArrayList<AggregatedMetricsCounter>();
            aggregatedCounters.put(metricIdentifier, counterList);
        }

        // New  AggregatedMetricCounter needs to be created
        retCounter = new AggregatedMetricsCounter(metricIdentifier, counterName);
        // A new counter starts at zero, so the first call for a name leaves it at 1.
        retCounter.incrementAggregatedMetricsCounter();
        counterList.add(retCounter);
    }

    /**
     * Sends the current recorded timings of all aggregated timers to the metrics collector.
     * The timings of each timer are reset afterwards to record timings from scratch.
     */
    public void recordTimers(){
        // Iterating a ConcurrentHashMap view does not throw ConcurrentModificationException if
        // entries are added meanwhile. Timers with no recordings since the last call send nothing.
        for (List<AggregatedMetricsTimer> timersList : aggregatedTimers.values()) {
            // Iterate and record each timer from the list of timers associated with this metric identifier
            for (int i = 0; i < timersList.size(); i++){
                AggregatedMetricsTimer tempTimer = timersList.get(i);
                tempTimer.recordAggregatedTimings();
            }
        }
    }

    /**
     * Iterates through the aggregated counter map and records all of the session's counters and resets all of the counters to zero.
     */
    public void recordCounters() {
        Log.v(TAG, "Recording Aggregated Counters for this session");

        // Sends one report per identifier, carrying all of its counter names. Counters are read
        // and then reset, so each report holds only the increments since the previous one. For
        // example, three increments report "3", and a later report with no increments in between
        // sends "0" for the same name.
        for (Map.Entry<MetricIdentifier,List<AggregatedMetricsCounter>> entry : aggregatedCounters.entrySet()) {
            // Each entry will contain a list of counters
            List<AggregatedMetricsCounter> tempCounterList = entry.getValue();
            Map<String, String> countersToRecord = new HashMap<String, String>();

            // Iterate through each counter of this map and update countersToRecord map with counters from the counter list
            for (int cIndex = 0; cIndex < tempCounterList.size(); cIndex++){
                AggregatedMetricsCounter tempCounter = tempCounterList.get(cIndex);
                countersToRecord.put(tempCounter.getName(), String.valueOf(tempCounter.getValue()));
                tempCounter.resetCounter();
            }

            // Record countersToRecord list to metrics service
            collector.incrementStateMetricCounter(entry.getKey(), countersToRecord);
        }
    }

    /**
     * Stores the total for the directory from getCacheDir in diskCacheSize and logs it. Nothing is
     * returned.
     */
    public void getCurrentDiskCacheSize(Context appContext) {
        File diskCacheDir = appContext.getCacheDir();

        if (diskCacheDir == null) {
            Log.w(TAG, "No external Cache Directory");
        } else {
            Log.v(TAG, "Disk Directory: %s", diskCacheDir.toString());
            diskCacheSize = getDirectorySize(diskCacheDir);
            Log.v(TAG, "Disk Cache Size for getCacheDir = %d", diskCacheSize);
        }
    }

    /**
     * Returns the sum in bytes of all regular file lengths below directory, recursing into
     * subdirectories. Directories themselves add nothing, and an empty directory gives 0.
     */
    public long getDirectorySize(File directory) {
        long dirSize = 0;
        File dirFiles[] = directory.listFiles();

        for (int fIndex = 0; fIndex < dirFiles.length; fIndex++) {
            if (dirFiles[fIndex].isDirectory()) {
                Log.v(TAG, "Disk Cache Is Directory is true");
                dirSize += getDirectorySize(dirFiles[fIndex]);
            } else {
                dirSize += dirFiles[fIndex].length();
            }
        }
        return dirSize;
    }
}
