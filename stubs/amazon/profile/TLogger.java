// Stand-in for the device's Trapz profiler SDK (amazon.profile): a trace logger that gives each
// trace point label an id and writes the points it is given to the Android log.
package amazon.profile;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TLogger {

    private final String name;
    private final List<String> labels = new ArrayList<>();
    private boolean log;
    private boolean trapz;

    TLogger(String name) {
        this.name = name;
    }

    public TLogger enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public TLogger enableTrapz(boolean enable) {
        trapz = enable;
        return this;
    }

    /** Returns the id of a trace point label, the same for every call with that label. */
    public synchronized int getTraceId(String label) {
        int id = labels.indexOf(label);
        if (id < 0) {
            labels.add(label);
            id = labels.size() - 1;
        }
        return id;
    }

    /** Records the trace point with the given id. */
    public synchronized void l(int traceId) {
        if (log && trapz && traceId >= 0 && traceId < labels.size()) {
            Log.i(name, labels.get(traceId) + " at " + SystemClock.uptimeMillis());
        }
    }
}
