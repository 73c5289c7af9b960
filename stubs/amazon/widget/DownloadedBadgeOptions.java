// Stand-in for a Fire OS cover badge (amazon.widget): the "Downloaded" badge.
package amazon.widget;

public class DownloadedBadgeOptions extends BadgeOptions {
}
