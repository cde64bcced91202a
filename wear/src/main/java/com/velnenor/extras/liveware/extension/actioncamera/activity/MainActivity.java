/*
 * Runs the watch's main screen as a state machine over the process-wide Configuration. Each
 * Configuration.State decides which fragments fill the CustomGridViewPager, and the dots indicator
 * and the swipe lock follow that state. Camera messages arrive through the MessageReceiver
 * callbacks, which are registered only between onResume and onPause. Those callbacks either update
 * the Configuration, whose listener rebuilds the pager through handleStateChange, or call into the
 * photo, movie and preview fragments directly. Fragments are created lazily and cached, so each
 * rebuilt adapter reuses the same instances, and outgoing requests go out as plain strings through
 * sendMessage.
 */
package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.velnenor.actioncamerawearbase.connectionUtils.WearConnectionActivityBase;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.adapter.CustomGridViewPager;
import com.velnenor.extras.liveware.extension.actioncamera.adapter.GridAdapter;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.MovieFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.PendingPermissionFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.PhotoFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.PreviewFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.StabilizingConnectionFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.WaitingActionCameraFragment;
import com.velnenor.extras.liveware.extension.actioncamera.listener.OnButtonListener;
import com.velnenor.extras.liveware.extension.actioncamera.model.Configuration;
import com.velnenor.extras.liveware.extension.actioncamera.model.ConfigurationChangeListener;
import com.velnenor.extras.liveware.extension.actioncamera.model.SimpleConfigurationChangedListener;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.MessageReceiver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends WearConnectionActivityBase
        implements MessageApi.MessageListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MessageReceiver.MessageReceivedListener,
        GridViewPager.OnPageChangeListener,
        OnButtonListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * {@link ConfigurationChangeListener} used for listening to {@link Configuration} changes.
     */
    private ConfigurationChangeListener mConfigurationChangeListener
            = new SimpleConfigurationChangedListener() {

        @Override
        public void onModeSwitchAvailable() {
            // Builds the idle pager directly without writing IDLE into the Configuration, so the
            // stored state is unchanged by this callback.
            handleStateChange(Configuration.State.IDLE);
            mDotsPageIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStateChanged(Configuration.State newState, Configuration.State oldState) {

            // Only a real transition rebuilds the pager, and while isConfigurationComplete is
            // false every transition also sends "conn/query/status" again.
            if (oldState != newState){
                handleStateChange(newState);
                if (!mConfiguration.isConfigurationComplete()){
                    sendMessage("conn/query/status");
                }
            }
        }

    };
    /**
     * View pager containing all the available fragments
     */
    private CustomGridViewPager mGridViewPager;
    /**
     * Adapter for the Pager
     */
    private GridAdapter mGridViewAdapter;
    /**
     * Page indicator for the pager.
     */
    private DotsPageIndicator mDotsPageIndicator;
    /**
     * Object containing the extension configuration.
     */
    private Configuration mConfiguration;
    /**
     * Broadcast servie receiving message from the action camera.
     */
    private MessageReceiver mMessageReceiver;

    /**
     * Fragment Taking photos.
     */
    private PhotoFragment mPhotoFragment;

    /**
     * Fragment Recording movies.
     */
    private MovieFragment mMovieFragment;

    /**
     * Fragment Splash screen.
     */
    private StabilizingConnectionFragment mSplashFragment;

    /**
     * Fragment Preview from the action camera.
     */
    private PreviewFragment mPreviewFragment;

    /**
     * Fragment waiting for the action camera.
     */
    private WaitingActionCameraFragment mWaitActioncamera;

    /**
     * Permisssions related fragment
     */
    private Fragment mPendingPermissionFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on ambient mode, which is what makes onEnterAmbient, onExitAmbient and
        // onUpdateAmbient below get called.
        setAmbientEnabled();
        View mainView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (mainView!=null){
            mainView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Records the screen shape for LayoutResource.getLayoutId. Insets are
                    // dispatched after this listener is installed, so the layout chosen below uses
                    // the shape stored before this point, which starts as rectangular.
                    ActionCameraApp.setIsRound(insets.isRound());
                    return insets;
                }
            });
        }
        setContentView(ActionCameraApp.LayoutResource.MAIN.getLayoutId());
        mGridViewPager = (CustomGridViewPager) findViewById(R.id.activity_pager);
        // mGridViewAdapter is still null at this point; the first real adapter is set by the
        // handleStateChange call further down.
        mGridViewPager.setAdapter(mGridViewAdapter);
        mGridViewPager.setOnPageChangeListener(this);
        mConfiguration = ActionCameraApp.getConfiguration();
        // Every new instance starts in WAITING_ACTIONCAMERA whatever the shared Configuration
        // held. The listener is added only after this call, so the first pager comes from the
        // explicit handleStateChange below.
        mConfiguration.setCurrentState(Configuration.State.WAITING_ACTIONCAMERA);
        mConfiguration.addListener(mConfigurationChangeListener);
        // Must be looked up before handleStateChange, which changes its visibility and attaches it
        // to the pager.
        mDotsPageIndicator = (DotsPageIndicator) findViewById(R.id.view_indicator);
        handleStateChange(mConfiguration.getCurrentState());
        mMessageReceiver = new MessageReceiver();
        sendMessage("conn/query/status");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so message callbacks reach this activity only
        // while it is in the foreground.
        mMessageReceiver.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMessageReceiver.unregisterReceiver();
    }


    /**
     * @return the fragment for taking photos.
     */
    private PhotoFragment getPhotoFragment() {
        // Cached so that every rebuilt GridAdapter and every direct call such as
        // startTakingPicture reach the same instance; the two getters below work the same way.
        if (mPhotoFragment == null) {
            mPhotoFragment = new PhotoFragment();
        }
        return mPhotoFragment;
    }

    /**
     * @return the fragment for recording movies.
     */
    private MovieFragment getMovieFragment() {
        if (mMovieFragment == null) {
            mMovieFragment = new MovieFragment();
        }
        return mMovieFragment;
    }

    /**
     * @return the fragment showing the preview.
     */
    private PreviewFragment getPreviewFragment() {
        if (mPreviewFragment == null) {
            mPreviewFragment = new PreviewFragment();
        }
        return mPreviewFragment;
    }

    private List<Fragment> getIdleFragmentList(){
        // Builds the idle page order: movie if "movie" is offered, then photo if "still" is
        // offered, and preview always last. With both modes the list is [movie, photo, preview],
        // size 3, and with only "still" it is [photo, preview], size 2.
        List<Fragment> data = new ArrayList<>();
        if (mConfiguration.getAvailableShootModes().contains("movie")) {
            data.add(getMovieFragment());
        }
        if (mConfiguration.getAvailableShootModes().contains("still")) {
            data.add(getPhotoFragment());
        }
        data.add(getPreviewFragment());
        return data;
    }

    private List<Fragment> getWaitActionCameraList(){
        // Like the next two methods, creates its single fragment once and wraps it in a fresh
        // one-element list for each new adapter.
        if (mWaitActioncamera==null){
            mWaitActioncamera = (WaitingActionCameraFragment) WaitingActionCameraFragment.getNewInstance();
        }
        List<Fragment> data = new ArrayList<>();
        data.add(mWaitActioncamera);
        return data;
    }

    private List<Fragment> getPendingPermissionList(){
        if (mPendingPermissionFragment ==null){
            mPendingPermissionFragment = PendingPermissionFragment.getNewInstance();
        }
        List<Fragment> data = new ArrayList<>();
        data.add(mPendingPermissionFragment);
        return data;
    }

    private List<Fragment> getSplashFragmentList(){
        if (mSplashFragment==null){
            mSplashFragment = (StabilizingConnectionFragment) StabilizingConnectionFragment.getNewInstance();
        }
        List<Fragment> data = new ArrayList<>();
        data.add(mSplashFragment);
        return data;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Sends "app/start" every time the GoogleApiClient connects, including any reconnection.
        sendMessage("app/start");
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Method used for setting up the content of the pager.
     * @param state The {@link Configuration.State}.
     */
    private void handleStateChange(Configuration.State state){
        // The replaced adapter is kept so the dots indicator can be told which adapter it is
        // swapping from.
        GridAdapter oldAdapter = mGridViewAdapter;
        boolean set = true;
        // Captured before the swap and restored afterwards, so a rebuild tries to keep the same
        // row and column.
        Point currSelection = mGridViewPager.getCurrentItem();
        switch (state){
            // IDLE falls through into TAKING_PICTURE and RECORDING, so only IDLE re-enables touch
            // and all three share the idle list. For example, RECORDING with both modes hides the
            // dots, builds [movie, photo, preview] and calls startRecording on the cached movie
            // fragment.
            case IDLE: ;
                mGridViewPager.setIsTouch(true);
            case TAKING_PICTURE: ;
            case RECORDING:
                if (state==Configuration.State.IDLE){
                    mDotsPageIndicator.setVisibility(View.VISIBLE);
                } else{
                    mDotsPageIndicator.setVisibility(View.INVISIBLE);
                }
                mGridViewAdapter = new GridAdapter(getFragmentManager(), getIdleFragmentList());
                if (state.equals(Configuration.State.RECORDING)){
                    getMovieFragment().startRecording();
                }
                break;
            case WAITING_ACTIONCAMERA:
                mDotsPageIndicator.setVisibility(View.GONE);
                mGridViewAdapter = new GridAdapter(getFragmentManager(), getWaitActionCameraList());
                break;
            case STABILIZING_CONNECTION:
                mDotsPageIndicator.setVisibility(View.GONE);
                mGridViewAdapter = new GridAdapter(getFragmentManager(), getSplashFragmentList());
                break;
            // Leaves the dots indicator visibility as it was.
            case PENDING_PERMISSION:
                mGridViewAdapter = new GridAdapter(getFragmentManager(), getPendingPermissionList());
                break;
            default:
                // Any other state, such as ERROR, keeps the current adapter, but the indicator is
                // still re-attached and notified below.
                set = false;
        }
        if (mGridViewPager!=null) {
            if (set) {
                mGridViewPager.setAdapter(mGridViewAdapter);
                // Passing false restores the page without a scroll animation.
                mGridViewPager.setCurrentItem(currSelection.x, currSelection.y, false);
            }
            // Re-attaching and calling onAdapterChanged keeps the dot count in step with the
            // adapter that is now installed.
            mDotsPageIndicator.setPager(mGridViewPager);
            mDotsPageIndicator.onAdapterChanged(oldAdapter, mGridViewAdapter);
            mGridViewAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public String onDisconneting(){
        // Returns "app/finish" in every case, but sends it and finishes only when the activity is
        // not being recreated for a configuration change.
        String response = "app/finish";
        if (!isChangingConfigurations()){
            sendMessage("app/finish");
            finish();
        }
        return response;
    }

    @Override
    protected void onDestroy() {
        // On a real teardown the finish message goes out and the shared Configuration is emptied.
        // On a configuration-change recreation both are left for the new instance.
        if (!isChangingConfigurations()){
            onDisconneting(); //MAKE SURE THE EXTENSION STOPS
            mConfiguration.clear();
        }
        // Always removed, because the Configuration lives in ActionCameraApp and outlives this
        // activity, so it would otherwise keep calling into a destroyed instance.
        mConfiguration.removeListener(mConfigurationChangeListener);
        super.onDestroy();
    }

    @Override
    public void onShootingModeChanged(String shootMode) {
        mConfiguration.setCurrentShootMode(shootMode);

    }

    @Override
    public void onTakingPicture() {
        // Locks swiping and jumps to the capture page. With two idle pages column 0 is used, which
        // is the photo page for [photo, preview], and with three pages DEFAULT_PHOTO_COLUMN is
        // used.
        mGridViewPager.setIsTouch(false);
        if (getIdleFragmentList().size()==2){
            mGridViewPager.setCurrentItem(CustomGridViewPager.DEFAULT_ROW, 0);
        } else {
            mGridViewPager.setCurrentItem(CustomGridViewPager.DEFAULT_ROW,
                    CustomGridViewPager.DEFAULT_PHOTO_COLUMN);
        }
        mDotsPageIndicator.setVisibility(View.INVISIBLE);
        getPhotoFragment().startTakingPicture();
    }

    @Override
    public void onSetTimer(String item) {
        mConfiguration.setCurrentTimer(item);
    }

    @Override
    public void onPicturePreview(Bitmap picture) {
        // Dots come back and the photo fragment leaves its capture state before the picture is
        // handled, and touch is re-enabled at the end even when picture is null.
        mDotsPageIndicator.setVisibility(View.VISIBLE);
        getPhotoFragment().stopTakingPicture();
        if (picture!=null) {
            if (!isAmbient()){
                // When interactive, opens FragmentActivity with the photo preview fragment,
                // passing the bitmap as a quality-100 JPEG byte array under the "preview/display/"
                // extra.
                Intent intent = new Intent(this, FragmentActivity.class);
                intent.putExtra(FragmentActivity.EXTRA_FRAGMENT, FragmentActivity.FRAGMENT_PHOTO_PREVIEW);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                intent.putExtra("preview/display/", stream.toByteArray());
                // Request code 0, which onPreviewDismiss finishes.
                startActivityForResult(intent, 0);
            } else {
                // In ambient mode no preview opens and the bitmap's memory is released
                // immediately.
                picture.recycle();
            }
        }
        mGridViewPager.setIsTouch(true);
    }

    @Override
    public void onCameraStatusChanged(String status) {
        if (TextUtils.equals("status/recording", status)) {
            // Setting RECORDING notifies mConfigurationChangeListener, which rebuilds the pager
            // only if the state really changed. The lock and hidden dots below apply either way.
            mConfiguration.setCurrentState(Configuration.State.RECORDING);
            getMovieFragment().startRecording();
            mGridViewPager.setIsTouch(false);
            mDotsPageIndicator.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals("status/idle", status)) {
            // On idle, a running recording is stopped first. Otherwise a picture in progress is
            // stopped unless its countdown is still running. Touch and dots come back only if,
            // after these calls, there is no countdown and no recording, so a running timer keeps
            // the pager locked.
            mConfiguration.setCurrentState(Configuration.State.IDLE);
            PhotoFragment photoFragment = getPhotoFragment();
            MovieFragment movieFragment = getMovieFragment();
            if (movieFragment.isRecording()) {
                movieFragment.stopRecording();
            } else if (photoFragment.isTakingPicture()) {
                if (photoFragment.isCountingDown()){
                } else {
                    photoFragment.stopTakingPicture();
                }
            }
            if (!photoFragment.isCountingDown() && !movieFragment.isRecording()) {
                mGridViewPager.setIsTouch(true);
                mDotsPageIndicator.setVisibility(View.VISIBLE);
            }
        } else if (TextUtils.equals("status/error", status)) {
            // Resets to IDLE and stops both the recording and the picture without condition,
            // unlike the idle branch, which spares a running countdown.
            mConfiguration.setCurrentState(Configuration.State.IDLE);
            mGridViewPager.setIsTouch(true);
            mDotsPageIndicator.setVisibility(View.VISIBLE);
            getMovieFragment().stopRecording();
            getPhotoFragment().stopTakingPicture();
        } else if ("conn/pending_permissions".equals(status)) {
            // Rebuilds the pager directly without storing PENDING_PERMISSION in the Configuration.
            // Any other status string is ignored.
            handleStateChange(Configuration.State.PENDING_PERMISSION);
        }
    }


    @Override
    public void onMovieRecordingStarted() {
        if (getIdleFragmentList().size()==2){
            mGridViewPager.setCurrentItem(CustomGridViewPager.DEFAULT_ROW,
                    CustomGridViewPager.DEFAULT_VIDEO_COLUMN, false);
        } else {
            mGridViewPager.setCurrentItem(CustomGridViewPager.DEFAULT_ROW,
                    CustomGridViewPager.DEFAULT_VIDEO_COLUMN, false);
        }
        // Swiping stays locked until an idle or error status, an IDLE rebuild or onCameraError
        // unlocks it again.
        mGridViewPager.setIsTouch(false);
        getMovieFragment().startRecording();
    }

    @Override
    public void onMovieRecordingStopped() {
        getMovieFragment().stopRecording();
    }

    @Override
    public void onPreviewReady(byte[] buffer) {
        // Every frame goes to the cached preview fragment, even when the preview page is not the
        // one on screen.
        getPreviewFragment().updatePreviewImage(buffer);
    }

    @Override
    public void onAvailableTimerList(List<String> timers) {
        mConfiguration.setAvailableTimers(timers);
    }

    @Override
    public void onSetResolution(String resolution) {
        mConfiguration.setCurrentResolution(resolution);
    }

    @Override
    public void onConnectionClosed(){
        // Fragment activity is stopped first. The Configuration is then cleared before
        // WAITING_ACTIONCAMERA is stored, so the waiting state sits on an emptied configuration.
        getMovieFragment().stopRecording();
        getPhotoFragment().stopTakingPicture();
        mConfiguration.clear();
        mConfiguration.setCurrentState(Configuration.State.WAITING_ACTIONCAMERA);
    }

    @Override
    public void onStablishingConnection(){
        mConfiguration.setCurrentState(Configuration.State.STABILIZING_CONNECTION);
    }

    @Override
    public void onFinishApplication() {
        // onDisconneting skips sending and finishing during a configuration change, but the
        // explicit finish below ends the activity in every case.
        onDisconneting();
        mConfiguration.clear();
        finish();
    }

    @Override
    public void onPreviewDismiss(){
        finishActivity(0);
    }

    @Override
    public void onModeAvailable(String mode){
        // Modes accumulate in the Configuration, and getIdleFragmentList reads them as "movie" and
        // "still" the next time the idle pager is built.
        mConfiguration.addAvailableShootMode(mode);
    }

    @Override
    public void onPageScrolled(int rowPosition, int colPosition, float rowOffset, float colOffset, int rowOffsetPixels, int colOffsetPixels) {

    }

    @Override
    public void onPageSelected(int rowPosition, int colPosition) {
        // isAdded covers the case where the adapter has not attached the preview fragment or has
        // removed it, so resetLayout runs only on an attached fragment.
        if (mPreviewFragment!=null&&mPreviewFragment.isAdded()) {
            mPreviewFragment.resetLayout();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClickButton(ButtonLayout button) {
        // Movie and photo presses hide the dots and lock swiping before capture begins, and any
        // other ButtonLayout is ignored.
        switch (button){
            case MOVIE:
            case PHOTO:
                mDotsPageIndicator.setVisibility(View.INVISIBLE);
                mGridViewPager.setIsTouch(false);
                break;
        }
    }

    @Override
    public void onCameraError() {
        Point currSelection = mGridViewPager.getCurrentItem();
        // Storing ERROR triggers the listener, but handleStateChange keeps the current adapter for
        // ERROR. That is why the idle list is rebuilt here and the earlier page is restored
        // without animation.
        mConfiguration.setCurrentState(Configuration.State.ERROR);
        getPhotoFragment().stopTakingPicture();
        mDotsPageIndicator.setVisibility(View.VISIBLE);
        mGridViewAdapter = new GridAdapter(getFragmentManager(), getIdleFragmentList());
        mGridViewPager.setIsTouch(true);
        mGridViewPager.setAdapter(mGridViewAdapter);
        mGridViewPager.setCurrentItem(currSelection.x, currSelection.y,false);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // Forwarded to whichever adapter is current, so after a rebuild only the newest adapter
        // receives ambient events; the two methods below do the same.
        mGridViewAdapter.onEnterAmbient();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        mGridViewAdapter.onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        mGridViewAdapter.onAmbientUpdate();
    }
}
