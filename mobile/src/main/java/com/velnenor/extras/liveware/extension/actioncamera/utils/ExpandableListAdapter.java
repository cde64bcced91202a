/*
 * Feeds an expandable settings list with two groups: group 0 lists timer labels and group 1 lists
 * resolution labels, both taken from the map passed in. Group headers show the map keys in
 * iteration order. Child rows show the option labels, with the current timer or resolution drawn
 * black on light grey and every other row white on transparent. Ids are positions, and the
 * selections are fixed when the adapter is built, so a new adapter is needed to show a different
 * selection.
 */
package com.velnenor.extras.liveware.extension.actioncamera.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.CameraConstants;
import com.velnenor.extras.liveware.extension.actioncamera.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Expandable list adapter.
 *
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Map order decides which key is group 0 and which is group 1; a LinkedHashMap keeps insertion
     * order.
     */
    private final LinkedHashMap<String, List<String>> mSettingsList;
    /**
     * Keys are copied in map order so a group position can be turned into its header text.
     */
    private final ArrayList<String> mOptions;
    private final ArrayList<String> mTimerList;
    private final ArrayList<String> mResList;
    private final String mSelectedResolution;
    /**
     * Compared with the CameraConstants timer values in getChildView.
     */
    private final int mSelectedTimer;

    /**
     * Constructs the expandable list adapter.
     *
     * @param settings current settings list
     * @param currentTimer currently selected timer
     * @param currentResolution current selected resolution
     */
    public ExpandableListAdapter(LinkedHashMap<String, List<String>> settings,
             int currentTimer, String currentResolution) {
        mSettingsList = settings;
        mOptions = new ArrayList<String>();
        mOptions.addAll(mSettingsList.keySet());
        // The map needs at least two keys, and both values must be ArrayList instances, otherwise
        // the index lookup or the cast throws here.
        mTimerList = (ArrayList<String>) mSettingsList.get(mOptions.get(0));
        mResList = (ArrayList<String>) mSettingsList.get(mOptions.get(1));
        mSelectedResolution = currentResolution;
        mSelectedTimer = currentTimer;

    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        String ret = null;
        if (groupPosition == 0) {
            ret = mTimerList.get(childPosition);
        } else if (groupPosition == 1) {
            ret = mResList.get(childPosition);
        } else {
            Log.d(BaseExpandableListAdapter.class.getSimpleName(), "Should " +
                    "not happen! New option added to list?");
        }
        // Positions past 1 return null after the log line.
        return ret;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position is the id, so it is unique only within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View listItemView, ViewGroup parent) {

        View ret = listItemView;
        String item = "";

        /* Views */
        TextView tvItem;

        /* Layout inflater */
        LayoutInflater li = (LayoutInflater) ActionCameraApp.getAppContext()
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* Inflate view */
        if (ret == null) {
            // A new row is inflated only when no recycled view is passed in; otherwise the given
            // view is reused.
            ret = li.inflate(R.layout.list_item_dialog, null);
        }

        /* Get text view */
        tvItem = (TextView) ret.findViewById(R.id.tv_item_list);

        /* Set items */
        if (groupPosition == 0) {
            // Highlighting compares the row text with localized labels, so the list strings must
            // come from the same resources; for example, with TIMER_2_SECONDS selected, only the
            // row whose text equals ACE_X_SECONDS formatted with 2 turns grey.
            item = mTimerList.get(childPosition);
            /* Indicate which timer is selected i.e. grey background */
            if (ActionCameraApp.getAppContext().getString(R.string.ACE_NO_TIMER).equals(item)
                    && mSelectedTimer == CameraConstants.TIMER_NONE) {
                tvItem.setBackgroundColor(0xFFCCCCCC); /* LightGray */
                tvItem.setTextColor(0xFF000000); /* Black */
            } else if (ActionCameraApp.getAppContext().getString(R.string.ACE_X_SECONDS, 2)
                      .equals(item)
                    && mSelectedTimer == CameraConstants.TIMER_2_SECONDS) {
                tvItem.setBackgroundColor(0xFFCCCCCC); /* LightGray */
                tvItem.setTextColor(0xFF000000); /* Black */
            } else if (ActionCameraApp.getAppContext().getString(R.string.ACE_X_SECONDS, 10)
                       .equals(item)
                    && mSelectedTimer == CameraConstants.TIMER_10_SECONDS) {
                tvItem.setBackgroundColor(0xFFCCCCCC); /* LightGray */
                tvItem.setTextColor(0xFF000000); /* Black */
            } else {
                // A recycled view may still carry the grey highlight from another row, so each row
                // that is not selected resets both colours.
                tvItem.setBackgroundColor(Color.TRANSPARENT); /* Clean up */
                tvItem.setTextColor(0xFFFFFFFF); /* White */
            }
        } else if (groupPosition == 1) {
            // The selection is matched against fixed strings: 2M literally, and the original
            // option by the untranslated word Original, while that row's text is matched against
            // the localized label.
            item = mResList.get(childPosition);
            /* Indicate which resolution is selected i.e. grey background */
            if ("2M".equals(item) && "2M".equals(mSelectedResolution)) {
                tvItem.setBackgroundColor(0xFFCCCCCC); /* LightGray */
                tvItem.setTextColor(0xFF000000); /* Black */
            } else if (ActionCameraApp.getAppContext().getString(R.string.ACE_ORIGINAL).equals(item)
                      && "Original".equals(mSelectedResolution)) {
                tvItem.setBackgroundColor(0xFFCCCCCC); /* LightGray */
                tvItem.setTextColor(0xFF000000); /* Black */
            } else {
                tvItem.setBackgroundColor(Color.TRANSPARENT); /* Clean up */
                tvItem.setTextColor(0xFFFFFFFF); /* White */
            }
        }

        // For a group other than 0 or 1 the row shows an empty string.
        tvItem.setText(item);

        return ret;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int ret = 0;
        if (groupPosition == 0) {
            ret = mTimerList.size();
        } else if (groupPosition == 1) {
            ret = mResList.size();
        } else {
            // Groups past 1 report zero children, so they expand to nothing.
            Log.d(BaseExpandableListAdapter.class.getSimpleName(), "Should " +
                    "not happen! New option added to list?");
        }

        return ret;
    }

    @Override
    public List<String> getGroup(int groupPosition) {
        ArrayList<String> ret = null;
        if (groupPosition == 0) {
            ret = mTimerList;
        } else if (groupPosition == 1) {
            ret = mResList;
        } else {
            Log.d(BaseExpandableListAdapter.class.getSimpleName(), "Should not " +
                    "happen! New option group added to list?");
        }

        // Returns the same list object the adapter reads, not a copy, or null for groups past 1.
        return ret;
    }

    @Override
    public int getGroupCount() {
        // Counts every map key, so a third key gives a header with no children.
        return mSettingsList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        View ret = convertView;
        // Header text is the map key at this position.
        String group = mOptions.get(groupPosition);

        /* Views */
        TextView tvItem;

        /* Layout inflater */
        LayoutInflater li = (LayoutInflater) ActionCameraApp.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (ret == null) {
            ret = li.inflate(R.layout.list_item_dialog, null);
        }

        tvItem = (TextView) ret.findViewById(R.id.tv_item_list);
        // Bold is set on each bind, so a reused view keeps the header style.
        tvItem.setTypeface(null, Typeface.BOLD);

        tvItem.setText(group);

        return ret;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they stay stable only while the lists are left unchanged.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every timer and resolution row can be clicked.
        return true;
    }
}
