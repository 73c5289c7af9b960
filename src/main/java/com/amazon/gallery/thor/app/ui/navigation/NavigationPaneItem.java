/*
 * Fixed catalogue of navigation pane entries. Each constant carries a string resource, a menu item
 * type and, for selectable NORMAL entries, the Page it opens. The pane rebuilds its menu by
 * walking values() in declaration order, so reordering the constants reorders the menu.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import amazon.widget.NavigationPaneMenu;
import amazon.widget.NavigationPaneMenu.MenuItemType;

import com.amazon.gallery.framework.kindle.activity.Page;
import com.amazon.photos.R;

public enum NavigationPaneItem {
    /**
     * Group headers use the two-argument constructor and carry no Page.
     */
    Library(R.string.adrive_gallery_common_breadcrumb_library, MenuItemType.GROUP_HEADER),
    All(R.string.adrive_gallery_common_breadcrumb_all_photos, MenuItemType.NORMAL, Page.ALL),
    Video(R.string.adrive_gallery_common_breadcrumb_videos, MenuItemType.NORMAL, Page.VIDEO),
    CameraRoll(R.string.adrive_gallery_common_dir_camera, MenuItemType.NORMAL, Page.CAMERA_ROLL),
    CloudDriveFiles(R.string.adrive_gallery_common_breadcrumb_folders, MenuItemType.NORMAL, Page.CLOUD_DRIVE_FILES),
    Device(R.string.adrive_gallery_common_breadcrumb_local, MenuItemType.NORMAL, Page.DEVICE),
    More(R.string.adrive_gallery_common_breadcrumb_more, MenuItemType.GROUP_HEADER),
    AddPhoto(R.string.adrive_gallery_common_ftue_add_photos_subheader, MenuItemType.NORMAL, Page.ADD_PHOTO),
    Settings(R.string.adrive_gallery_common_breadcrumb_settings, MenuItemType.NORMAL, Page.SETTINGS),
    Help(R.string.adrive_gallery_common_overflow_menu_help, MenuItemType.NORMAL, Page.HELP);

    private final int res;
    private final MenuItemType type;
    /**
     * Not final, but only the constructors assign it.
     */
    private Page page;

    private NavigationPaneItem(int res, MenuItemType type) {
        this.res = res;
        this.type = type;
        this.page = null;
    }

    private NavigationPaneItem(int res, MenuItemType type, Page page) {
        this.res = res;
        this.type = type;
        this.page = page;
    }

    /**
     * True only for NORMAL entries, and only these get their Page attached as menu data. A header
     * therefore never matches in select and, when tapped, falls into the click listener's
     * no-handler branch.
     */
    final boolean hasData() {
        return this.type == NavigationPaneMenu.MenuItemType.NORMAL;
    }

    final int getResource() {
        return res;
    }

    final MenuItemType getMenuItemType() {
        return type;
    }

    final Page getPage() {
        return page;
    }
}
