/*
 * Side navigation pane that builds its menu from NavigationPaneItem, filters entries through
 * validators keyed by class, and keeps the highlighted entry in sync with a Page. The public
 * constructor registers five validators. onResume registers one DAO observer for album, folder and
 * source tag types and onPause removes it, so the two calls must be paired. Whenever watched tags
 * change, LocalOnlyNavigationPaneValidator is toggled by the folder count and the menu is rebuilt
 * on the UI thread, restoring the prior selection. An enabled flag gates opening and closing the
 * SidePanel and notifies one listener when it flips.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import amazon.widget.NavigationPane;
import amazon.widget.NavigationPaneMenu;
import amazon.widget.NavigationPaneMenuItem;
import amazon.widget.SidePanel;
import amazon.widget.SidePanelLayout;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagTypeObserver;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.dao.tag.TagTagTypeObserver;
import com.amazon.gallery.framework.kindle.activity.Page;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.photos.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ThorNavigationPane
    extends NavigationPane
{
    /**
     * Single callback that setSideBarEnabled fires only when the enabled flag actually changes
     * value.
     */
    public interface EnabledChangedListener
    {
        public void OnEnabledChanged ();
    }

    private static final String TAG = ThorNavigationPane.class.getName();
    private TagDao tagDao = null;
    private MediaItemDao mediaItemDao = null;
    /**
     * The page last passed to select, or read back from the highlighted item before a rebuild, so
     * the rebuild can re-select it.
     */
    Page selectedPage = null;
    private SidePanelLayout sidePanelLayout;
    /**
     * Set only when the activity layout contains sidePanelLayout; open, close, setSideBarEnabled
     * and setSidePanelListener assume it is present.
     */
    private SidePanel sidePanel = null;
    private EnabledChangedListener enabledChangedListener;
    private SidePanel.PanelListener panelListener = null;
    private Activity activity;
    private boolean enabled;
    /**
     * Tag types watched for changes; notify ignores any other type.
     */
    private Set<TagType> tagTypes = EnumSet.of(TagType.ALBUM, TagType.FOLDER, TagType.SOURCE);
    private final TagTypeDaoObserver tagObserver = new TagTypeDaoObserver();
    /**
     * Keyed by concrete class, so registering a second validator of the same class replaces the
     * first. enableNavigationPaneValidator looks validators up by that same class.
     */
    private Map<Class<? extends NavigationPaneItemValidator>, NavigationPaneItemValidator> itemValidators = new HashMap();

    private void putItemValidator(NavigationPaneItemValidator itemValidator) {
        this.itemValidators.put(itemValidator.getClass(), itemValidator);
    }

    /**
     * Installs an empty menu; real entries appear only once enableNavigationPaneValidator runs,
     * which onResume triggers.
     */
    private ThorNavigationPane(final Activity activity, int topOffset, NavigationPane.NavigationPaneConfiguration configuration) {
        super(activity, configuration);

        setMenu(new NavigationPaneMenu());
        expandAllGroups();
        sidePanelLayout = (SidePanelLayout) activity.findViewById(R.id.sidePanelLayout);
        if (sidePanelLayout != null) {
            sidePanel = sidePanelLayout.getLeftPanel();
            // Places this pane in the left panel and pads that panel's content from the top by
            // topOffset.
            sidePanel.setContent(this);
            View leftNavPaneLayout = sidePanelLayout.getLeftPanel().getContent();
            leftNavPaneLayout.setPadding(0, topOffset, 0, 0);
        }
    }

    public ThorNavigationPane(final Activity activity, TagDao tagDao, MediaItemDao mediaItemDao, int topOffset, NavigationPane.NavigationPaneConfiguration configuration) {
        this(activity, topOffset, configuration);
        this.tagDao = tagDao;
        this.mediaItemDao = mediaItemDao;

        this.enabled = true;
        this.activity = activity;

        // Each validator starts with enabled false, so registering them hides nothing until one is
        // switched on.
        putItemValidator(new ChooserNavigationPaneValidator(activity.getIntent()));
        putItemValidator(new FreeTimeNavigationPaneValidator());
        putItemValidator(new CameralessNavigationPaneValidator());
        putItemValidator(new LocalOnlyNavigationPaneValidator());
        putItemValidator(new WhisperPlayNavigationPaneValidator());
    }

    public final void onResume() {
        Iterator<TagType> it = tagTypes.iterator();
        while (it.hasNext()) {
            TagType tagType = it.next();
            tagDao.registerObserver(tagObserver, tagType);
            mediaItemDao.registerObserverByTagType(this.tagObserver, tagType);
        }
        // Enabled exactly when there are no FOLDER tags: zero folders hides CloudDriveFiles, while
        // one or more shows it. This call also builds the first populated menu.
        enableNavigationPaneValidator(LocalOnlyNavigationPaneValidator.class, !(this.tagDao.getTagsByType(TagType.FOLDER).size() > 0));
    }

    public final void onPause() {
        Iterator<TagType> it = tagTypes.iterator();
        while (it.hasNext()) {
            TagType tagType = it.next();
            // The null checks let onPause run even when the DAO fields were never assigned.
            if (tagDao != null) {
                tagDao.unregisterObserver(tagObserver, tagType);
            }
            if (mediaItemDao != null) {
                mediaItemDao.unregisterObserver(tagObserver, tagType);
            }
        }
    }

    /**
     * An item is shown only if every validator accepts it. A disabled validator accepts
     * everything, so with none enabled every item passes.
     */
    final boolean isItemValid(NavigationPaneItem item) {
        for (NavigationPaneItemValidator itemValidator : itemValidators.values()) {
            if (!itemValidator.isItemValid(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The flag changes immediately on the calling thread, and a validator class that was never
     * registered is skipped. The menu is still rebuilt either way, through runOnUiThread, which
     * runs at once on the UI thread and otherwise posts the work.
     */
    public final void enableNavigationPaneValidator(Class<? extends NavigationPaneItemValidator> validator, boolean enabled) {
        NavigationPaneItemValidator itemValidator = itemValidators.get(validator);
        if (itemValidator != null) {
            itemValidator.enabled = enabled;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Captures the current selection before the menu is replaced, so it can be
                // selected again afterwards.
                NavigationPaneMenuItem item = ThorNavigationPane.this.getSelectedItem();
                if (item != null) {
                    ThorNavigationPane.this.selectedPage = (Page)item.getData();
                }

                NavigationPaneMenu menu = new NavigationPaneMenu();
                // Iterates in enum order. Headers are added without data, and NORMAL entries carry
                // their Page.
                for (NavigationPaneItem menuItem : NavigationPaneItem.values()) {
                    if (ThorNavigationPane.this.isItemValid(menuItem)) {
                        if (menuItem.hasData()) {
                            menu.addItem(ThorNavigationPane.this.getResources().getString(menuItem.getResource()), menuItem.getMenuItemType()).setData(menuItem.getPage());
                        } else {
                            menu.addItem(ThorNavigationPane.this.getResources().getString(menuItem.getResource()), menuItem.getMenuItemType());
                        }
                    }
                }

                // Debug builds append an extra Debug entry that no validator filters.
                if (DebugAssert.isDebugBuild) {
                    menu.addItem("Debug", NavigationPaneMenu.MenuItemType.NORMAL).setData(Page.DEBUG);
                }

                ThorNavigationPane.this.setMenu(menu);
                if (ThorNavigationPane.this.selectedPage != null) {
                    ThorNavigationPane.this.select(ThorNavigationPane.this.selectedPage);
                }
            }
        });
    }

    /**
     * Does nothing while the sidebar is disabled, and likewise open below.
     */
    public final void close() {
        if(enabled && sidePanel.isOpened()) {
            sidePanel.close();
        }
    }

    public final void open() {
        if(enabled && !sidePanel.isOpened()) {
            sidePanel.open();
        }
    }
    
    public void setSideBarEnabled(boolean newEnable)
    {
        /* always close sidebar when it is disabled otherwise we can still stuck in opened sidebar */
        sidePanel.setInteractive(newEnable);
        sidePanel.close();
        
        boolean oldEnable = enabled;
        enabled = newEnable;
        
        // Fires only on a real change; for example false to true notifies, but true to true does
        // not.
        if (oldEnable != enabled && enabledChangedListener != null)
        {
            enabledChangedListener.OnEnabledChanged();
        }
    }
    
    public boolean getSideBarEnabled()
    {
        return enabled;
    }
    
    /*
     * allow outer class to add listener to get informed every time the left side bar enabler flag is change.
     */
    public void setEnabledChangedListener (EnabledChangedListener listener)
    {
        enabledChangedListener = listener;
    }

    /**
     * Stores the page even when no entry matches, so a later rebuild can still restore it.
     */
    public final void select(Page page) {
        this.selectedPage = page;
        NavigationPaneMenuItem target = null;
        // Scans every item, including submenu items, comparing data with equals. If several items
        // match, the last one wins.
        for (int i = 0; i < getMenu().sizeIncludingSubmenus(); i++) {
            NavigationPaneMenuItem item = getMenu().getItem(i);
            Object data = item.getData();
            if (data != null && data.equals(page)) {
                target = item;
            }
        }

        // With no match, the existing highlight is left as it was.
        if (target != null) {
            setSelectedItem(target);
        }
    }

    public final void reloadLeftPanelConfig(Configuration newConfig) {
        sidePanelLayout.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps at most one listener registered by removing the previous one before adding the new
     * one.
     */
    public void setSidePanelListener (SidePanel.PanelListener listener)
    {
        // Remove any previously set listers
        if (this.panelListener != null)
        {
            sidePanel.removeListener(this.panelListener);
        }

        this.panelListener = listener;
        sidePanel.addListener(this.panelListener);
    }

    /**
     * Both DAO callback kinds funnel into one check that recounts folder tags and rebuilds the
     * menu.
     */
    private final class TagTypeDaoObserver implements MediaTagTypeObserver, TagTagTypeObserver {
        @Override
        public final void onTagsChanged(final TagType tagType, final ChangeList<Tag> changeList) {
            notify(tagType);
        }

        @Override
        public final void onMediaItemCollectionChanged(final TagType tagType) {
            notify(tagType);
        }

        private void notify(final TagType tagType) {
            // Only watched tag types trigger the recount, and each such event rebuilds the whole
            // menu.
            if (ThorNavigationPane.this.tagTypes.contains(tagType)) {
                ThorNavigationPane.this.enableNavigationPaneValidator(LocalOnlyNavigationPaneValidator.class, !(ThorNavigationPane.this.tagDao.getTagsByType(TagType.FOLDER).size() > 0));
            }
        }
    }
}
