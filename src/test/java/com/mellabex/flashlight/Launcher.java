/*
 * Runs the Launcher class through JUnitCore from main, so that run executes inside a Robolectric
 * environment and the exit status shows whether it failed. run builds MainActivity as the launcher
 * would, maps each input line to a button click, a replay of the notification's saved intent, or
 * back, and calls report after each one. report builds LightService from its recorded start and
 * destroys it on a recorded stop, so the printed flash mode comes from a camera the service really
 * opened.
 */
package com.mellabex.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app in Robolectric, its host here, as the launcher does, on a device with a
 * camera flash. Reads one user action a line: tap, notification or back; end of input closes the
 * activity. After each action it prints the button's image, the flash mode and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Going through JUnitCore is what applies the Robolectric runner; calling run straight
        // from main would have no Android environment.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits with 0 only when run finished without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LightService> service;
    /**
     * Kept after the service is destroyed, so later reports still show that camera's last flash
     * mode instead of none.
     */
    private Camera camera;

    @Test
    public void run() throws Exception {
        // Set before the activity is built, so the activity sees a flash during launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stops reading once the activity is finishing, for example after back while the torch is
        // off, or at end of input.
        for (String line; !activity.isFinishing() && (line = in.readLine()) != null; ) {
            if (line.equals("tap")) {
                activity.btnFlashLight.performClick();
            } else if (line.equals("notification") && notification() != null) {
                controller.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
            } else if (line.equals("back")) {
                activity.onBackPressed();
            }
            report(activity);
        }
        // Closes the activity at the end in every case; if the torch is still lit, this records a
        // stop that the final report acts on.
        controller.pause().stop().destroy();
        report(activity);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
    }

    /** Plays the system's part for LightService, then prints one line. */
    private void report(MainActivity activity) {
        ShadowApplication system = shadowOf(app);
        // Drains every recorded start, including those of other services, and builds LightService
        // only once.
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            if (service == null && new ComponentName(app, LightService.class).equals(intent.getComponent())) {
                service = Robolectric.buildService(LightService.class, intent).create().startCommand(0, 1);
                camera = service.get().mblCamera;
            }
        }
        if (system.getNextStoppedService() != null && service != null) {
            // Destroying the built service is what turns the flash off in the printed line.
            service.destroy();
            service = null;
        }
        Notification notification = notification();
        // Prints the image's resource entry name, for example pwrbutton when lit and pwrbuttonoff
        // when off.
        System.out.println("image: " + app.getResources().getResourceEntryName(shadowOf(activity.btnFlashLight.getDrawable()).getCreatedFromResId())
                + ", flash: " + (camera == null ? "none" : camera.getParameters().getFlashMode())
                + ", notification: " + (notification == null ? "none" : shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText()));
    }
}
