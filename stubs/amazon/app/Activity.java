// Stand-in for the Fire OS activity base class (amazon.app.Activity): the platform's themed
// activity. It behaves as android.app.Activity.
package amazon.app;

public class Activity extends android.app.Activity {
}
