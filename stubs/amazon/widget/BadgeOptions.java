// Stand-in for the Fire OS cover badges (amazon.widget): a badge that a BadgeableCoverView shows
// over its cover. A view holds at most one badge of each kind (class); the badge shows its label.
package amazon.widget;

public abstract class BadgeOptions {

    /** The text the badge shows. */
    String getLabel() {
        return getClass().getSimpleName().replace("BadgeOptions", "");
    }
}
