// Stand-in for a Fire OS cover badge (amazon.widget): the sash across a cover's corner, showing
// the cover's state.
package amazon.widget;

public class SashBadgeOptions extends BadgeOptions {

    public enum SashBadgeState {
        New
    }

    private final SashBadgeState state;

    public SashBadgeOptions(final SashBadgeState state) {
        this.state = state;
    }

    @Override
    String getLabel() {
        return state.name();
    }
}
