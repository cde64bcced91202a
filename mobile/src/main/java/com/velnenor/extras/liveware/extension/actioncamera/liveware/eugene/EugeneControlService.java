package com.velnenor.extras.liveware.extension.actioncamera.liveware.eugene;

import android.os.Messenger;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.smartwear.swr30.Control;
import com.velnenor.smartwear.swr30.ControlService;

/**
 * The service through which the wristband host creates the extension's control.
 */
public class EugeneControlService extends ControlService {

    /**
     * @param controlInstanceId id of the control instance.
     * @param messenger messenger of the host.
     * @return a {@link ControlExtensionEugene} for the host.
     */
    @Override
    protected Control createControl(String controlInstanceId, Messenger messenger) {
        return new ControlExtensionEugene(ActionCameraApp.getAppContext(), controlInstanceId,
                messenger);
    }
}
