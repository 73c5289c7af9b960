// Stand-in for a Fire OS cover badge (amazon.widget): a progress bar over the cover, shown as its
// percentage.
package amazon.widget;

public class ProgressBarBadgeOptions extends BadgeOptions {

    private int progress;

    /** Progress in percent. */
    public void setProgress(final int progress) {
        this.progress = progress;
    }

    @Override
    String getLabel() {
        return progress + "%";
    }
}
