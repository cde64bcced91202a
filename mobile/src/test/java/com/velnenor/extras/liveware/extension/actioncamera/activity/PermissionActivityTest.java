/*
 * Robolectric tests of the permission activity. launch() starts PhoneHost, whose returned peer
 * records the texts sent to the watch, builds the activity and keeps the permission request it
 * made. answer() replies to that request with the same result for every permission. So each test
 * first chooses what the application actually grants, then answers.
 */
package com.velnenor.extras.liveware.extension.actioncamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * The expected request in this order, since assertArrayEquals compares position by position.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private DataLayer.Peer mWatch;
    private PermissionActivity mActivity;
    private ShadowActivity.PermissionsRequest mRequest;

    @Before
    public void launch() {
        mWatch = PhoneHost.start();
        mActivity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        PhoneHost.idle();
        mRequest = shadowOf(mActivity).getLastRequestedPermission();
    }

    private void answer(int result) {
        // One result per requested permission, all alike; two permissions answered DENIED give
        // {DENIED, DENIED}.
        int[] results = new int[mRequest.requestedPermissions.length];
        Arrays.fill(results, result);
        mActivity.onRequestPermissionsResult(mRequest.requestCode, mRequest.requestedPermissions, results);
        PhoneHost.idle();
    }

    @Test
    public void missingPermissionsAreAskedAndGrantingStartsMain() {
        assertArrayEquals(PERMISSIONS, mRequest.requestedPermissions);
        // Before any answer, the watch has received only the pending text.
        assertEquals(Arrays.asList("conn/pending_permissions"), mWatch.getReceivedTexts());

        // The grant is made on the application before the answer arrives, so any check made while
        // handling the answer sees both granted.
        shadowOf(PhoneHost.app()).grantPermissions(PERMISSIONS);
        answer(PackageManager.PERMISSION_GRANTED);

        assertEquals(MainActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
        assertEquals(Arrays.asList("conn/pending_permissions", "conn/permissions_granted"),
                mWatch.getReceivedTexts());
    }

    @Test
    public void refusalShowsContinueDialogListingThem() {
        // The results report both as denied while the first is in fact granted, yet the dialog
        // names only the second, so the listed names follow the granted state.
        shadowOf(PhoneHost.app()).grantPermissions(PERMISSIONS[0]);
        answer(PackageManager.PERMISSION_DENIED);

        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(PermissionActivity.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        // It lists the one permission still denied.
        assertArrayEquals(new String[] {PERMISSIONS[1]}, dialog.getArguments().getStringArray("names"));
        // A refusal keeps the activity open behind its dialog.
        assertFalse(mActivity.isFinishing());
    }
}
