package com.velnenor.extras.liveware.extension.actioncamera.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

import java.util.List;

/**
 * This class is based on the PopupWindow class. It is meant to be used to create a simple
 * Dialog-like popup. It supports multiple types for showing list items.
 */
public class PopupDialog extends PopupWindow {

    /**
     * Describes the possible vertical alignments of a Dialog relative to its anchor.
     */
    public enum Gravity {
        TOP,
        BOTTOM,
        CENTER_VERTICAL
    }

    /**
     * A Listener for Click events on the list items inside a PopupDialog.
     */
    public interface OnItemClickedListener {

        /**
         * This method will be called when one of the list items is clicked.
         *
         * @param dialog the PopupDialog the interaction happened for
         * @param item the View that was clicked in the Dialog
         * @param position the position of the list item that was clicked starting with 0
         */
        void onItemClicked(PopupDialog dialog, View item, int position);
    }

    /**
     * This value is in dips and is scaled by density when measuring. At density 2 the popup
     * content is capped at 640 px wide.
     */
    private static final int MAXIMUM_WINDOW_WIDTH = 320;

    /**
     * The margins are in dips and are used only by show(View, int, int).
     */
    private static final int DEFAULT_MARGIN_LEFT = 20;
    private static final int DEFAULT_MARGIN_TOP = 15;

    private ListView mListView;
    private OnItemClickedListener mOnItemClickListener;
    private int mXPosition;
    private int mYPosition;
    private Gravity mGravity;

    /**
     * Instantiates a PopupDialog with the given view as its content.
     *
     * @param content the View that is used as the content of the Dialog
     */
    public PopupDialog(View content) {
        super(content.getContext());
        setContentView(content);
        initialize();
    }

    /**
     * Creates a new PopupDialog showing a list of items
     *
     * @param parent the Context this Popup is displayed in
     * @param items the list of items that are displayed on the popup
     */
    public PopupDialog(Context parent, List<ListItem> items) {
        super(parent);
        mListView = new ListView(parent);
        // The adapter inflates rows with the application context, not the given parent.
        mListView.setAdapter(new DialogListAdapter(
                ActionCameraApp.getAppContext(), items));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, a click simply dismisses the popup. With a listener,
                // dismissing is left to the listener.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(PopupDialog.this, view, position);
                } else {
                    PopupDialog.this.dismiss();
                }
            }
        });
        setContentView(mListView);

        initialize();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.PopupWindow#setContentView(android.view.View)
     */
    @Override
    public void setContentView(View contentView) {
        // The size is taken from the measured content before the view is handed to super, so width
        // and height are set by the time it is attached.
        setSizeBasedOnContent(contentView);
        super.setContentView(contentView);
    }

    private void initialize() {
        setFocusable(true);
        setAnimationStyle(R.style.PopupDialogAnimation);
        update();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.PopupWindow#updatePopupContent()
     */
    @Override
    public void updatePopupContent() {
        // The current content is re-measured on every refresh, so the popup follows content that
        // changed size.
        setSizeBasedOnContent(getContentView());
        super.updatePopupContent();
    }

    /**
     * Updates the content of the popup by replacing the adapter of its ListView with one
     * for the given items and resizing the popup accordingly.
     *
     * @param items the list of items that are to be displayed on the popup menu
     */
    public void updatePopupContent(List<ListItem> items) {
        // This is only valid for popups built with the list constructor. Otherwise mListView is
        // null.
        mListView.setAdapter(new DialogListAdapter(ActionCameraApp.getAppContext(), items));
        setSizeBasedOnContent(mListView);
        super.updatePopupContent();
    }

    private void setSizeBasedOnContent(View contentView) {
        DisplayMetrics dm = contentView.getContext().getResources().getDisplayMetrics();

        // Measure the content limited to the maximum window width and the screen height
        int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec((int)(MAXIMUM_WINDOW_WIDTH * dm.density),
                        View.MeasureSpec.AT_MOST);
        // AT_MOST with the full screen height caps content taller than the screen at the screen
        // height.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.heightPixels,
                View.MeasureSpec.AT_MOST);
        contentView.measure(widthMeasureSpec, heightMeasureSpec);
        // Laying out at the measured size keeps the content's bounds consistent with the width and
        // height set below.
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());

        // The window size is the content plus the background's padding. For example, 300 px
        // content with 8 px on each side gives 316 px.
        setWidth(contentView.getMeasuredWidth() + getHorizontalPadding());
        setHeight(contentView.getMeasuredHeight() + getVerticalPadding());
    }

    private int getVerticalPadding() {
        int padding = 0;
        Rect tempRect = new Rect();
        Drawable background = getBackground();
        if (background != null) {
            background.getPadding(tempRect);
            padding = tempRect.top + tempRect.bottom;
        }
        return padding;
    }

    private int getHorizontalPadding() {
        int padding = 0;
        Rect tempRect = new Rect();
        Drawable background = getBackground();
        if (background != null) {
            background.getPadding(tempRect);
            padding = tempRect.left + tempRect.right;
        }
        return padding;
    }

    /**
     * Sets a listener for click events on the items inside a PopupDialog.
     *
     * @param listener the OnItemClickedListener that is to be binded to the clicks
     *            on the list items
     */
    public void setOnItemClickListener(OnItemClickedListener listener) {
        // The listener is ignored for popups built from a content view, since there is no list to
        // click.
        if (mListView != null) {
            mOnItemClickListener = listener;
        }
    }

    /**
     * Returns the gravity of the Dialog.
     *
     * @return the Gravity of the Dialog
     */
    public Gravity getGravity() {
        return mGravity;
    }

    /**
     * Displays the Dialog anchored to the given view using the specified alignment.
     *
     * @param anchor the view in which the dialog will be anchored to
     * @param gravity the gravity that will be used to align the dialog
     */
    public void show(View anchor, Gravity gravity) {
        // The x position is always the anchor's right edge, so the popup opens to the right of the
        // anchor.
        mXPosition = anchor.getRight();
        mYPosition = 0;
        mGravity = gravity;
        switch (gravity) {
            case BOTTOM:
                // BOTTOM aligns the popup's bottom edge with the anchor's bottom edge.
                mYPosition = anchor.getBottom() - getHeight();
                break;
            case CENTER_VERTICAL:
                int height = anchor.getBottom() - anchor.getTop();
                // Centred on the anchor. For example, anchor top 300, height 200 and popup height
                // 100 give y 350.
                mYPosition = anchor.getTop() + (height / 2) - (getHeight() / 2);
                break;
            // TOP aligns the top edges.
            default:
                mYPosition = anchor.getTop();
                break;
        }
        // The position is clamped before showing, so the coordinates passed to showAtLocation stay
        // on screen.
        fixPosition();
        super.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, mXPosition, mYPosition);
        // Runs after showing, so the size is re-measured against the attached window.
        updatePopupContent();
    }

    /**
     * Displays the Dialog next to the given anchor view, at the given point.
     *
     * @param anchor the view the dialog is shown next to, that also serves as a container
     *            of the coordinates
     * @param x the x coordinate of the anchor point
     * @param y the y coordinate of the anchor point
     */
    public void show(View anchor, int x, int y) {
        DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
        // Example: anchor right 100, x 40, density 2 gives 100 + 40 + 40 = 180.
        mXPosition = (int)(anchor.getRight() + x + DEFAULT_MARGIN_LEFT * dm.density);
        // The popup is centred on y, then shifted down by 15 dip. Example: y 300, height 200,
        // density 2 gives 300 - 100 + 30 = 230.
        mYPosition = (int)(y - (getHeight() / 2) + DEFAULT_MARGIN_TOP * dm.density);
        fixPosition();
        super.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, mXPosition, mYPosition);
        updatePopupContent();
    }

    private void fixPosition() {
        // Makes sure that no part is clipped when pointing to
        // a point that is too far on any side of the screen
        // and readjusts it
        DisplayMetrics dm = ActionCameraApp.getAppContext()
                .getResources().getDisplayMetrics();
        // Right or bottom overflow takes priority. A popup wider or taller than the screen ends up
        // at a negative coordinate, because the zero check sits in the else branch.
        if (mXPosition + getWidth() > dm.widthPixels) {
            mXPosition = dm.widthPixels - getWidth();
        } else if (mXPosition < 0) {
            mXPosition = 0;
        }
        if (mYPosition + getHeight() > dm.heightPixels) {
            mYPosition = dm.heightPixels - getHeight();
        } else if (mYPosition < 0) {
            mYPosition = 0;
        }
    }

    private class DialogListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private List<ListItem> mItems;

        public DialogListAdapter(Context context, List<ListItem> listItems) {
            mInflater = LayoutInflater.from(context);
            mItems = listItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ListItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // A new row is inflated only when there is no recycled view. The holder in the tag
            // avoids repeated lookups.
            if (view == null) {
                // With a non-null root and no attach flag, inflate attaches the item to the new
                // LinearLayout and returns that LinearLayout. findViewById still finds the
                // children.
                view = mInflater.inflate(R.layout.dialog_list_item,
                        new LinearLayout(mInflater.getContext()));

                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            ListItem item = getItem(position);
            holder.titleView.setText(item.getTitle());
            // Visibility is set in both branches because a recycled row may carry the state of an
            // earlier descriptive item.
            if (item.getItemType().equals(ListItem.ItemType.DESCRIPTIVE)) {
                holder.subtitleView.setText(item.getSubtitle());
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
            return view;
        }

        class ViewHolder {

            private TextView titleView;

            private TextView subtitleView;

            public ViewHolder(View view) {
                titleView = (TextView)view.findViewById(R.id.tv_title);
                subtitleView = (TextView)view.findViewById(R.id.tv_subtitle);
            }
        }
    }

    /**
     * Representation of a PopupDialog's list item
     */
    public static class ListItem {

        enum ItemType {
            SIMPLE,
            DESCRIPTIVE
        }

        private String mTitle;

        private ItemType mItemType;

        private String mSubtitle;

        /**
         * Creates a new simple item for use with a PopupDialog.
         *
         * @param title the title of the item
         */
        public ListItem(String title) {
            mTitle = title;
            // Simple items leave mSubtitle null.
            mItemType = ItemType.SIMPLE;
        }

        /**
         * Creates a new descriptive item for use with a PopupDialog.
         *
         * @param title the title of the item
         * @param subtitle the subtitle of the item
         */
        public ListItem(String title, String subtitle) {
            mTitle = title;
            mSubtitle = subtitle;
            mItemType = ItemType.DESCRIPTIVE;
        }

        /**
         * Returns the title of this list item.
         *
         * @return the title of this list item
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * Returns the subtitle of this descriptive list item. If its type is Simple, null is
         * returned.
         *
         * @return the subtitle of this list item
         */
        public String getSubtitle() {
            return mSubtitle;
        }

        /**
         * Returns the list item type.
         */
        public ItemType getItemType() {
            return mItemType;
        }
    }
}
