/*
 * Keeps the camera flash lit in torch mode from a started service, so the light stays on while the
 * activity is in the background. onStartCommand opens the camera through getCamera, switches it to
 * torch mode and starts a preview. onDestroy switches the flash off, stops the preview and
 * releases the camera. The two fields hold the open camera and its parameters between those calls.
 */
package com.mellabex.flashlight;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

public class LightService extends Service {

    private static final String TAG = "LightService";
    /**
     * Null until getCamera opens a camera, and still null if opening fails.
     */
    Camera mblCamera;
    Camera.Parameters parameters;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Start Service");

        try {
            getCamera();
            // When no camera could be opened, the service stops itself and asks the system not to
            // restart it.
            if(mblCamera == null || parameters == null) {
                stopService(new Intent(this, LightService.class));
                return Service.START_NOT_STICKY;
            }

            parameters = mblCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mblCamera.setParameters(parameters);
            mblCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Exception while onStartCommand : " + e);
        }
        // START_STICKY asks the system to recreate the service if its process is killed while the
        // torch is on.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if(mblCamera != null && parameters != null) {
                getCamera();
                parameters = mblCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mblCamera.setParameters(parameters);
                mblCamera.stopPreview();
                // Releasing the camera lets other apps open it again.
                mblCamera.release();
                super.onDestroy();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception ::: " + e );
            super.onDestroy();
        }
    }


    /**
     * Opens the default camera once. If Camera.open throws, or returns null so that getParameters
     * throws, the exception is logged and parameters stays null.
     */
    private void getCamera() {
        if (mblCamera == null) {
            try {
                mblCamera = Camera.open();
                parameters = mblCamera.getParameters();
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException : " + e);
            }
        }
    }
}
