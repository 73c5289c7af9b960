// Stand-in for a Fire OS cover badge (amazon.widget): the "Play" badge.
package amazon.widget;

public class PlayBadgeOptions extends BadgeOptions {
}
