// Stand-in for a Fire OS cover badge (amazon.widget): the "Selected" badge.
package amazon.widget;

public class SelectedBadgeOptions extends BadgeOptions {
}
