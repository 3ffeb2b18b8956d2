/*
 * Runs a single-screen flashlight toggle: it asks for the camera permission, checks whether the
 * device has a camera flash, and either disables the button or wires it to turn the light on and
 * off. Turning on plays a click sound, starts LightService, starts the pulse animation, swaps the
 * button image and posts an ongoing notification; turning off reverses each step. The
 * isFlashLightOn flag is the shared state that every toggle path, the back button and the image
 * choice read. Destroying the activity or delivering a new intent to it turns the light off.
 */
package com.mellabex.flashlight;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellabex.flashlight.constants.Constants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class MainActivity extends Activity {

    private static final String TAG = Constants.MainActivity;

    ImageButton btnFlashLight;
    /**
     * Guards turnOnFlash and turnOffFlashLight so that a repeated call in the same state does
     * nothing.
     */
    private boolean isFlashLightOn;
    private boolean hasFlashLight;
    PulsatorLayout pulsator;
    MediaPlayer mplayer;
    RelativeLayout layout;

    // Request code for the camera permission
    final int CAMERA_PERMISSION_REQUEST = 101;

    /**
     * Built once in init. It is ongoing and not auto-cancelled, so the notification stays until
     * turnOffFlashLight cancels it by notificationIdOne.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Assigned only in notificationStart, so it stays null until the first turn-on.
     */
    NotificationManager notificationManager;
    private Integer notificationIdOne = 111;

    AdView adView;
    AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The permission request returns at once and its answer arrives later in
        // onRequestPermissionsResult. init must run before the flash check because the dialog and
        // the click listener use btnFlashLight and layout.
        requestPermission();
        init();

        hasFlashLight = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without a flash no click listener is set, and pressing OK whitens the background and
        // hides the button.
        if (hasFlashLight == false) {
            final AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
            alert.setTitle("Information");
            alert.setMessage("Sorry, your device doesn't have flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    layout.setBackgroundColor(Color.WHITE);
                    btnFlashLight.setVisibility(View.INVISIBLE);
                }
            });
            alert.show();
        } else {
            // At start isFlashLightOn is false, so this shows the off image.
            changePwrImg();
            btnFlashLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFlashLightOn) {
                        turnOffFlashLight();
                    } else {
                       turnOnFlash();
                    }
                }
            });
        }
    }

    private void init() {
        adView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();

        btnFlashLight = (ImageButton) findViewById(R.id.btnSwitch);
        pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
        layout = (RelativeLayout) findViewById(R.id.lay);

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Flash Light");
        mBuilder.setContentText("Turn Off");
        mBuilder.setSmallIcon(R.drawable.icon);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
    }

    private void notificationStart() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("notificationId", notificationIdOne);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras with the current notificationId.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationIdOne, mBuilder.build());
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy of Flash light");
        super.onDestroy();
        // Stops the service and clears the notification if the activity is destroyed while the
        // light is on.
        turnOffFlashLight();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "Checkpoint: onNewIntent");
        super.onNewIntent(intent);
        // An intent delivered to this existing activity, such as a tap on the "Turn Off"
        // notification, turns the light off.
        turnOffFlashLight();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading index 0. Either outcome is only logged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Permission is granted");
                } else {
                    Log.e(TAG, "Permission denied");
                }
                break;
        }
    }

    /**
     * Turn ON camera flash
     */
    private void turnOnFlash() {
        if (!isFlashLightOn) {
            playSound();
            startFlashInService();
            pulsator.start();
            // The flag is set before changePwrImg so that the on image is chosen.
            isFlashLightOn = true;
            changePwrImg();
            notificationStart();
        }
    }

    private void startFlashInService() {
        startService(new Intent(this, LightService.class));
    }

    /**
     * Turn OFF camera flash
     */
    private void turnOffFlashLight() {
        if (isFlashLightOn) {
            // The flag is cleared first so that changePwrImg picks the off image.
            isFlashLightOn = false;
            playSound();
            changePwrImg();
            pulsator.stop();
            stopService(new Intent(this, LightService.class));
            // The null check covers the case where the light was never turned on and so no manager
            // was fetched.
            if(notificationManager != null) {
                notificationManager.cancel(notificationIdOne);
            }
        }
    }

    /**
     * Back Button press
     */

    @Override
    public void onBackPressed() {
        Log.e(TAG, "isFlashLight : " + isFlashLightOn);
        if(isFlashLightOn) {
            // While the light is on, the task moves to the background instead of finishing.
            // Finishing leads to onDestroy, which turns the light off.
            moveTaskToBack(true);
        }
        else {
            finish();
        }
    }

    /**
     * Play the button press sound
     */
    private void playSound() {
        // Each call creates a new player, which the completion listener releases. The mplayer
        // field only holds the most recent one.
        mplayer = MediaPlayer.create(this, R.raw.on);
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mplayer.start();
    }

    /**
     * Change button Power Image
     */
    private void changePwrImg() {
        if (isFlashLightOn) {
            btnFlashLight.setImageResource(R.drawable.pwrbutton);
        } else {
            btnFlashLight.setImageResource(R.drawable.pwrbuttonoff);
        }
    }

    /**
     * Runtime permission request for the camera
     */
    private void requestPermission() {

        // If a rationale is due, the toast is shown before the same request is made.
        if (ContextCompat.checkSelfPermission(this, permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a toast explains it before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CAMERA)) {
                Toast.makeText(this, "Permission is required", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            Log.e(TAG, "Not Granted");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads a fresh ad and records the screen view under TAG each time the activity resumes.
        adView.loadAd(adRequest);
        AppController.getInstance().trackScreenView(TAG);
    }
}
