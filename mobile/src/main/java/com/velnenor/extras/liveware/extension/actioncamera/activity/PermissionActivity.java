package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.content.Intent;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.wear.MessagingLayer;

/**
 * A Dialog activity that ask the user for permission needed to use the
 * application.
 * 
 * Extends checking for permissions from
 * {@link PermissionSupportActivity}
 * 
 */
public class PermissionActivity extends PermissionSupportActivity {

    @Override
    public void startApplication() {
        // The message goes out before MainActivity is launched.
        MessagingLayer.getInstance().sendDataLayerMessage("conn/permissions_granted");
        Intent intent = new Intent(ActionCameraApp.getAppContext(), MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finished so the permission dialog does not remain on the back stack.
        finish();
    }

    @Override
    public String[] getPermissions() {
        return ActionCameraApp.getMandatoryPermissions();
    }

}
