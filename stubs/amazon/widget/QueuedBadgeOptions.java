// Stand-in for a Fire OS cover badge (amazon.widget): the "Queued" badge.
package amazon.widget;

public class QueuedBadgeOptions extends BadgeOptions {
}
