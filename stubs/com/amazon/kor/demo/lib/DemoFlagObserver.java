// Stand-in for the retail-demo library's DemoFlagObserver: told when the device's demo flag changes.
package com.amazon.kor.demo.lib;

public interface DemoFlagObserver {
    void demoFlagChanged(boolean newValue);
}
