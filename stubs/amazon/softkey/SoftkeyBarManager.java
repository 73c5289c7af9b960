// Stand-in for the Fire OS soft key bar (amazon.softkey): the system service ("softkeybar") that
// holds an app's soft key bar. No such service runs outside Fire OS, so getSystemService gives
// none and the app goes without one.
package amazon.softkey;

public class SoftkeyBarManager {

    private final SoftkeyBar softkeyBar = new SoftkeyBar();

    public SoftkeyBar getSoftkeyBar() {
        return softkeyBar;
    }

    /** Shows the bar's keys as they are now. */
    public void update() {
    }
}
