// Stand-in for a Fire OS cover badge (amazon.widget): the "Error" badge.
package amazon.widget;

public class ErrorBadgeOptions extends BadgeOptions {
}
