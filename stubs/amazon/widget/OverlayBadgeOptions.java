// Stand-in for a Fire OS cover badge (amazon.widget): the "Overlay" badge.
package amazon.widget;

public class OverlayBadgeOptions extends BadgeOptions {
}
