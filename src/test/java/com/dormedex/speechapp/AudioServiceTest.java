package com.dormedex.speechapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void recorderViewKeepsTheServiceInTheForegroundWhileAttached() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpeechRateView view = new SpeechRateView(activity);
        activity.setContentView(view);

        Intent start = app.getNextStartedService();
        assertEquals(AudioService.ACTION_START_FOREGROUND, start.getAction());
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Speech Rate", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.notification_icon, notification.getSmallIcon().getResId());
        assertFalse(service.isForegroundStopped());

        ((ViewGroup) view.getParent()).removeView(view);
        Intent stop = app.getNextStartedService();
        assertEquals(AudioService.ACTION_STOP_FOREGROUND, stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }
}
