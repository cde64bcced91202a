package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.app.Activity;
import android.os.Bundle;

import com.velnenor.extras.liveware.extension.actioncamera.R;

/**
 * A informational dialog activity which is started when 
 * an Ellis app sends a tap detected event
 *
 */
public class EllisTapsInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only shows the layout; this activity keeps no state and does nothing else.
        setContentView(R.layout.ellis_taps_info);
   
    }

}
