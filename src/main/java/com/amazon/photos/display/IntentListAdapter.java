/*
 * Shows a list of resolved activities as single-line rows, each a white label with its app icon on
 * the left. The constructor reads the row height and paddings once, and getView builds a row only
 * when none is recycled, then rebinds it.
 */
package com.amazon.photos.display;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class IntentListAdapter extends BaseAdapter {
    private final Context context;
    private final PackageManager packageManager;
    private final List<ResolveInfo> list;
    /**
     * Pixel sizes read once in the constructor; getDimension returns a float, and the cast drops
     * any fraction.
     */
    final int ROW_HEIGHT;
    final int PADDING_LEFT;
    final int PADDING_RIGHT;

    public IntentListAdapter(List<ResolveInfo> list, Context context) {
        this.list = list;
        this.context = context;
        packageManager = context.getPackageManager();
        // framework-internal dimension resources
        ROW_HEIGHT = (int)context.getResources().getDimension(17104964);
        PADDING_LEFT = (int)context.getResources().getDimension(17104963);
        PADDING_RIGHT = (int)context.getResources().getDimension(17104962);
    }

    public int getListItemSize() {
        return ROW_HEIGHT;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Every position returns id 0, so ids don't tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        final ResolveInfo rInfo = (ResolveInfo)getItem(position);

        // A TextView is built only when the list offers no recycled row.
        if (convertView == null) {
            final TextView textView = new TextView(context);
            final AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ROW_HEIGHT);
            textView.setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 0);
            textView.setLayoutParams(param);
            textView.setGravity(Gravity.CENTER_VERTICAL);

            final Resources.Theme theme = context.getTheme();
            final TypedValue typedValue = new TypedValue();
            // The text appearance applies only if the theme resolves the attribute; white is set
            // afterwards so it overrides that appearance's color.
            if (theme.resolveAttribute(android.R.attr.textAppearanceLargeInverse, typedValue, true)) {
                textView.setTextAppearance(context, typedValue.resourceId);
            }
            textView.setTextColor(Color.WHITE);

            // Equal min and max heights pin each row at ROW_HEIGHT.
            textView.setMinHeight(ROW_HEIGHT);
            textView.setMaxHeight(ROW_HEIGHT);
            textView.setCompoundDrawablePadding(PADDING_RIGHT);
            row = textView;
        } else {
            row = convertView;
        }

        // The cast assumes any recycled row is one of the TextViews built above.
        final TextView cell = (TextView)row;
        // Tag, label and icon are rebound on every call, so a recycled row never keeps the
        // previous entry; the tag lets a handler get the ResolveInfo back.
        cell.setTag(rInfo);
        cell.setText(rInfo.loadLabel(packageManager));
        cell.setCompoundDrawablesWithIntrinsicBounds(rInfo.loadIcon(packageManager), null, null, null);

        return row;
    }
}
