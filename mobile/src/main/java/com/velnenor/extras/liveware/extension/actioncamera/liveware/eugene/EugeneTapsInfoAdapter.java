/*
 * Supplies four usage tips, each a title, an HTML description and an image, to a list-style
 * Android view. The constructor reads every tip from resources once, so the list and its order
 * never change afterwards. getView inflates or recycles a row, fills it through a cached
 * ViewHolder, and tints the title with the accent colour. getAccentColor is static and repeats its
 * lookup on each call, so binding one row looks the colour up twice.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.eugene;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

import java.util.ArrayList;
import java.util.List;

public class EugeneTapsInfoAdapter extends BaseAdapter {

    /**
     * Package searched for the two accent colour names below; getIdentifier returns 0 when a name
     * is absent there.
     */
    private static final String DEF_PACKAGE = "com.sonyericsson.uxp";

    private static final String DEF_TYPE_COLOR = "color";

    private static final String SOMC_THEME_COLOR_LIGHT = "somc_theme_accent_color_light";

    private static final String SEMC_THEME_COLOR = "semc_theme_accent_color";


    /**
     * Filled only in the constructor, so getCount, getItem and getItemId all index the same four
     * entries in constructor order.
     */
    private final List<EugeneTapInfo> mTipsList;

    public EugeneTapsInfoAdapter() {

        mTipsList = new ArrayList<EugeneTapInfo>();

        // Strings are resolved here, once, so a later locale change shows up only in a newly
        // created adapter.
        Resources resources = ActionCameraApp.getAppContext().getResources();

        EugeneTapInfo firstInfo = new EugeneTapInfo(
                resources.getString(R.string.ACE_EUGENE_TIPS_FIRST_TITLE),
                resources.getString(R.string.ACE_EUGENE_TIPS_FIRST_DESC),
                R.drawable.usagetips_1
        );
        mTipsList.add(firstInfo);

        EugeneTapInfo secondInfo = new EugeneTapInfo(
                resources.getString(R.string.ACE_EUGENE_TIPS_SECOND_TITLE),
                resources.getString(R.string.ACE_EUGENE_TIPS_SECOND_DESC),
                R.drawable.usagetips_2
        );
        mTipsList.add(secondInfo);

        EugeneTapInfo thirdInfo = new EugeneTapInfo(
                resources.getString(R.string.ACE_EUGENE_TIPS_THIRD_TITLE),
                resources.getString(R.string.ACE_EUGENE_TIPS_THIRD_DESC),
                R.drawable.usagetips_3
        );
        mTipsList.add(thirdInfo);

        EugeneTapInfo fourthInfo = new EugeneTapInfo(
                resources.getString(R.string.ACE_EUGENE_TIPS_FOURTH_TITLE),
                resources.getString(R.string.ACE_EUGENE_TIPS_FOURTH_DESC),
                R.drawable.usagetips_4
        );
        mTipsList.add(fourthInfo);
    }

    /**
     * Return the themes accent color value. If the color value can not be fetched for some reason
     * the default holo_blue_light color is used
     * @return the color value
     */
    public static int getAccentColor() {
        int color;
        try {
            // A missing name yields identifier 0, which getColor rejects with
            // Resources.NotFoundException; that exception is what moves control to the next
            // candidate name.
            color = ActionCameraApp.getAppContext().getResources().getColor(
                    ActionCameraApp.getAppContext().getResources().getIdentifier(
                            SOMC_THEME_COLOR_LIGHT,
                            DEF_TYPE_COLOR,
                            DEF_PACKAGE
                    ));
        } catch (Resources.NotFoundException exception) {
            try {
                color = ActionCameraApp.getAppContext().getResources().getColor(
                        ActionCameraApp.getAppContext().getResources().getIdentifier(
                                SEMC_THEME_COLOR,
                                DEF_TYPE_COLOR,
                                DEF_PACKAGE
                        ));
            } catch (Resources.NotFoundException exception2) {
                Log.d(EugeneTapsInfoAdapter.class.getSimpleName(),
                        "Exception when trying to get color from resources: ", exception2);
                // This framework colour is looked up outside any catch, so a failure here
                // propagates to the caller.
                color = ActionCameraApp.getAppContext().getResources().getColor(
                        android.R.color.holo_blue_light);
            }
        }
        return color;
    }

    @Override
    public int getCount() {
        return mTipsList.size();
    }

    @Override
    public EugeneTapInfo getItem(final int position) {
        return mTipsList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Positions double as ids, which stay stable because the list is never modified.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View currentView = convertView;
        ViewHolder viewHolder;

        // Set up the view by recycling a view
        if (currentView == null) {

            // Inflated without a parent, so the row gets default layout parameters rather than
            // ones from the list.
            currentView = View.inflate(
                    ActionCameraApp.getAppContext(),
                    R.layout.activity_eugene_tap_info_item,
                    null
            );

            viewHolder = new ViewHolder(currentView);
            // Storing the holder as the tag lets a recycled row skip the three findViewById calls;
            // the else branch relies on every recycled row having come through this path.
            currentView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        EugeneTapInfo item = getItem(position);
        // The description resource acts as a format string with the accent colour int as its only
        // argument, so tip text can embed the colour before HTML parsing; a description without a
        // specifier comes back unchanged.
        String description = String.format(item.mDescription, getAccentColor());

        viewHolder.mTitle.setText(item.mTitle);
        viewHolder.mTitle.setTextColor(getAccentColor());

        viewHolder.mDescription.setText(
                Html.fromHtml(description),
                TextView.BufferType.SPANNABLE
        );

        // Sets only the default colour; spans produced from the HTML keep their own colours over
        // it.
        viewHolder.mDescription.setTextColor(Color.BLACK);

        viewHolder.mImage.setImageResource(item.mImage);

        return currentView;
    }

    private static class EugeneTapInfo {

        private String mTitle;
        private String mDescription;
        private int mImage;

        public EugeneTapInfo(String title, String description, int image) {
            mTitle = title;
            mDescription = description;
            mImage = image;
        }
    }

    private static class ViewHolder {

        private final TextView mTitle;

        private final TextView mDescription;

        private final ImageView mImage;

        public ViewHolder(View item) {

            mTitle = (TextView) item.findViewById(R.id.activity_eugene_tap_info_title);
            mDescription = (TextView) item.findViewById(R.id.activity_eugene_tap_info_description);
            mImage = (ImageView) item.findViewById(R.id.activity_eugene_tap_info_image);
        }
    }
}
