/*
 * Robolectric tests that drive MainActivity through its launch, button taps, new intents, back
 * presses and lifecycle, and start LightService directly. Each activity test first calls launch,
 * which sets the flash feature before the activity is built, because the launch itself decides
 * between the no-flash dialog and the power button. The small helpers then read state back through
 * shadows: the button's image resource, notification 111 and which services were started or
 * stopped. From these they check the sound, the pulsator, the service and the notification that
 * the activity and service keep in step.
 */
package com.mellabex.flashlight;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashLightTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Gives every media source an empty MediaInfo, so the shadow player can take the raw on and
     * off sounds and reach the STARTED state that tapTurnsTorchOn checks.
     */
    @Before
    public void setUp() {
        // The host's sound decoder
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Launches MainActivity from the launcher intent on a device with or without a camera flash. */
    private void launch(boolean flash) {
        // This must run before buildActivity; once the activity is built, the feature has already
        // been read during its launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() carries the activity through create, start and resume, so the permission
        // request, ad load and screen tracking have all run when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    private void tap() {
        activity.btnFlashLight.performClick();
    }

    private int image() {
        // Reports the resource id the drawable was inflated from, so tests compare against
        // R.drawable ids instead of bitmaps.
        return shadowOf(activity.btnFlashLight.getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        // Returns null when nothing with id 111 is posted, which is how the tests check that
        // turning off cancels the notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
    }

    private boolean isLightService(Intent intent) {
        // Matches on the component because the started-service list can hold services other than
        // LightService.
        return intent != null && new ComponentName(app, LightService.class).equals(intent.getComponent());
    }

    @Test
    public void launchShowsOffImageAsksForCameraAndTracksEachResume() {
        launch(true);
        assertEquals(R.drawable.pwrbuttonoff, image());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.adView.isLoading());
        assertEquals("MainActivity", AppController.getInstance().mTracker.get("&cd"));
        // Clearing the screen name before pause and resume proves that resume sets it again, not
        // only the first launch.
        AppController.getInstance().mTracker.setScreenName(null);
        controller.pause().resume();
        assertEquals("MainActivity", AppController.getInstance().mTracker.get("&cd"));
    }

    @Test
    public void rationaleShowsToastThenAsksAndResultIsLogged() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        launch(true);
        assertEquals("Permission is required", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Feeds a granted result and then a denied one, so the log must hold both messages in that
        // order.
        activity.onRequestPermissionsResult(activity.CAMERA_PERMISSION_REQUEST, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(activity.CAMERA_PERMISSION_REQUEST, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Keeps only messages that start with "Permission", since the same tag may log other
        // lines.
        assertEquals("[Permission is granted, Permission denied]", ShadowLog.getLogsForTag("MainActivity").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("Permission")).toList().toString());
    }

    @Test
    public void noFlashDialogOkWhitensBackgroundAndHidesButton() {
        launch(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Information", shadowOf(dialog).getTitle());
        assertEquals("Sorry, your device doesn't have flash light!", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's click is handled through the main looper, so it must idle before the
        // background and visibility are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, ((ColorDrawable) activity.layout.getBackground()).getColor());
        assertEquals(View.INVISIBLE, activity.btnFlashLight.getVisibility());
    }

    @Test
    public void tapTurnsTorchOn() {
        launch(true);
        tap();
        assertEquals(R.raw.on, shadowOf(activity.mplayer).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mplayer).getState());
        // The ads SDK starts a service of its own too
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(this::isLightService));
        assertTrue(activity.pulsator.isStarted());
        assertEquals(R.drawable.pwrbutton, image());
        Notification notification = notification();
        assertEquals("Flash Light", shadowOf(notification).getContentTitle());
        assertEquals("Turn Off", shadowOf(notification).getContentText());
        assertTrue(shadowOf(notification).isOngoing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void secondTapTurnsTorchOff() {
        launch(true);
        tap();
        Object onSound = activity.mplayer;
        tap();
        // Turning off swaps in a new player for the off sound instead of reusing the one that
        // played the on sound.
        assertNotSame(onSound, activity.mplayer);
        assertEquals(R.drawable.pwrbuttonoff, image());
        assertFalse(activity.pulsator.isStarted());
        assertTrue(isLightService(shadowOf(app).getNextStoppedService()));
        assertNull(notification());
    }

    @Test
    public void notificationTapTurnsTorchOffOnlyWhenOn() {
        launch(true);
        // A plain intent while the light is off must neither build a player nor stop the service.
        controller.newIntent(new Intent(app, MainActivity.class));
        assertNull(activity.mplayer);
        assertNull(shadowOf(app).getNextStoppedService());
        tap();
        // Replays the intent saved in the notification's PendingIntent, which is what tapping the
        // notification would deliver.
        controller.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
        assertEquals(R.drawable.pwrbuttonoff, image());
        assertTrue(isLightService(shadowOf(app).getNextStoppedService()));
        assertNull(notification());
    }

    @Test
    public void backKeepsLitActivityAndFinishesWhenOff() {
        launch(true);
        tap();
        // While lit, back leaves the activity running with its notification, so the light keeps
        // going; once off, the same key finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(notification());
        tap();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingWhileLitTurnsTorchOff() {
        launch(true);
        tap();
        // Tearing down the activity while lit must stop the service and cancel the notification,
        // so the light is not left on.
        controller.pause().stop().destroy();
        assertTrue(isLightService(shadowOf(app).getNextStoppedService()));
        assertNull(notification());
    }

    @Test
    public void lightServiceHoldsTorchWhileStarted() {
        // startCommand(0, 1) passes no flags and start id 1; the service opens the camera and sets
        // torch mode during this call.
        ServiceController<LightService> service = Robolectric.buildService(LightService.class).create().startCommand(0, 1);
        Camera camera = service.get().mblCamera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        // Destroy must set the flash mode to off, stop the preview and release the camera, so
        // another open can take it later.
        service.destroy();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = UnopenableCamera.class)
    public void cameraThatCannotOpenIsLogged() {
        // With UnopenableCamera in place, the exception is logged instead of thrown, and the tag
        // holds exactly the start line and that message.
        Robolectric.buildService(LightService.class).create().startCommand(0, 1);
        assertEquals("[Start Service, RuntimeException : java.lang.RuntimeException: Fail to connect to camera service]",
                ShadowLog.getLogsForTag("LightService").stream().map(log -> log.msg).toList().toString());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class UnopenableCamera {
        /**
         * Replaces the static Camera.open, so every open attempt in this test fails as when the
         * camera is busy.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }
}
