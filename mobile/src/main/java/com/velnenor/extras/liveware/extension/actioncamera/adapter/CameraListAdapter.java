/*
 * Backs a list view with camera network names, showing each as a title row and marking the row
 * equal to the connected SSID with a visible subtitle. Callers fill it through add and clear, and
 * setConnectedSSID picks the marked row; each of these calls notifyDataSetChanged so the list
 * redraws. getView reuses rows by keeping a ViewHolder in the row's tag, so a recycled row skips
 * the view lookups.
 */
package com.velnenor.extras.liveware.extension.actioncamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to present the list of detected cameras
 */
public class CameraListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    /**
     * Names kept in insertion order; add keeps this list free of duplicates.
     */
    private List<String> mItems;

    /**
     * Compared with equals against each item in getView; while null, no row is marked.
     */
    private String mConnectedSSID;

    public CameraListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<>();
    }

    @SuppressWarnings("unused")
    public void add(String item) {
        // contains uses equals, so adding the same name twice leaves one entry, though the list is
        // still notified.
        if (!mItems.contains(item)) {
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Set the SSID of connected camera (e.g. selected)
     */
    public void setConnectedSSID(String ssid) {
        mConnectedSSID = ssid;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // With a non-null root, inflate attaches the layout to that new LinearLayout and
            // returns the wrapper, so the row view is the wrapper and the holder finds the text
            // views inside it.
            view = mInflater.inflate(R.layout.dialog_list_item, new LinearLayout(mInflater.getContext()));
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.titleView.setText(getItem(position));
        // For example, with connected SSID "CamA" and items "CamA" and "CamB", row 0 shows the
        // subtitle and row 1 hides it with GONE, which also clears a subtitle left visible on a
        // recycled row.
        if (getItem(position).equals(mConnectedSSID)) {
            holder.subtitleView.setText(R.string.ACE_CONNECTED);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * View holder helper for all means optimization (recycling)
     */
    class ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;

        public ViewHolder(View root) {
            titleView = (TextView) root.findViewById(R.id.tv_title);
            subtitleView = (TextView) root.findViewById(R.id.tv_subtitle);
        }
    }
}
