// Stand-in for the Fire OS soft key bar (amazon.softkey): told when a soft key is pressed.
package amazon.softkey;

public interface SoftkeyListener {

    boolean onSoftkeyClicked(int keyCode);
}
