/*
 * Tests TestWebView, which reads a media url and an event name from its intent and ties playback
 * to a trigger: a light sensor, a shake, an AR web page, a VR player, or wind heard through a
 * microphone recorder with a timer. start builds the activity with those two extras. The tests
 * then drive sensors, listeners, clicks, back presses and lifecycle steps through Robolectric
 * shadows, and read the public fields playbackParams, exoPlayer, vrView, recorder and timer. They
 * check that the recorder is released on leaving, that the recorder and the player survive a
 * restart, and that the screen finishes when a permission is refused.
 */
package com.bramelia.android.reader.BTDI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.webkit.WebView;
import android.widget.VideoView;

import com.bramelia.android.R;
import com.google.android.exoplayer2.ExoPlayer;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TestWebViewTest {

    /**
     * setup runs create, start and resume, so whatever those callbacks register is in place before
     * the test acts.
     */
    static TestWebView start(String url, String event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestWebView.class).putExtra("url", url).putExtra("event", event);
        return Robolectric.buildActivity(TestWebView.class, intent).setup().get();
    }

    @Test
    public void preparesTheVideoAndStartsItWhenTheLightComes() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The light sensor must be added before the activity starts, or getDefaultSensor finds
        // none to register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        String url = "https://media.example/stu_media/btdixm/ms23-solar.mp4";
        TestWebView screen = start(url, "light");
        VideoView video = screen.findViewById(R.id.videoview);
        assertEquals(url, shadowOf(video).getVideoURIString());
        // The shadow VideoView never prepares, so the prepared callback is fired by hand with a
        // fresh MediaPlayer. The activity sets looping on it and speed 2 in playbackParams, yet
        // leaves the video paused.
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertEquals(2f, screen.playbackParams.getSpeed(), 0);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        // A reading of 20 keeps the video paused and 150 starts it; only these two values are
        // checked, so the switch lies somewhere between them.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{20}).build());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{150}).build());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void otherTriggersStartTheirMedia() {
        TestWebView shake = start("https://media.example/stu_media/btdixm/ms23-wave.mp4", "shake");
        // The shake callback is called directly, and it starts the video.
        shake.hearShake();
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) shake.findViewById(R.id.videoview)).getCurrentVideoState());

        String ar = "https://media.example/stu_media/demo003/ar_android.iframe/index.html";
        // For "ar" the url is loaded into the WebView instead of the VideoView.
        assertEquals(ar, shadowOf((WebView) start(ar, "ar").findViewById(R.id.webview)).getLastLoadedUrl());

        TestWebView vr = start("https://media.example/stu_media/demo003/vr.mp4", "vr");
        // For "vr" the ExoPlayer is set to play when ready and attached to the VR view.
        assertTrue(vr.exoPlayer.getPlayWhenReady());
        assertSame(vr.exoPlayer, vr.vrView.getPlayer());
    }

    @Test
    public void leavingWindReleasesTheMicrophoneAndStopsItsTimer() {
        // Runs once leaving by the close button and once by back; both paths must release the
        // recorder and cancel the timer.
        for (boolean back : new boolean[]{false, true}) {
            TestWebView screen = start("https://media.example/stu_media/btdixm/ms23-wind.mp4", "wind");
            MediaRecorder recorder = screen.recorder;
            if (back) screen.onBackPressed(); else screen.findViewById(R.id.test_webview_close).performClick();
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
            // a cancelled timer takes no more tasks
            assertThrows(IllegalStateException.class, () -> screen.timer.schedule(new TimerTask() { public void run() { } }, 0));
        }
    }

    @Test
    public void returningToWindOrVrKeepsTheirRecorderAndPlayer() {
        Intent wind = new Intent(RuntimeEnvironment.getApplication(), TestWebView.class)
                .putExtra("url", "https://media.example/stu_media/btdixm/ms23-wind.mp4").putExtra("event", "wind");
        ActivityController<TestWebView> screen = Robolectric.buildActivity(TestWebView.class, wind).setup();
        MediaRecorder recorder = screen.get().recorder;
        // assertSame needs the same MediaRecorder after pause, stop and restart, so returning to
        // the screen must not create a new one.
        screen.pause().stop().restart().start().resume();
        assertSame(recorder, screen.get().recorder);

        // Copies the wind intent and overrides both of its extras.
        Intent vr = new Intent(wind).putExtra("url", "https://media.example/stu_media/demo003/vr.mp4").putExtra("event", "vr");
        screen = Robolectric.buildActivity(TestWebView.class, vr).setup();
        ExoPlayer player = screen.get().exoPlayer;
        screen.pause().stop().restart().start().resume();
        assertSame(player, screen.get().exoPlayer);
    }

    @Test
    public void asksForTheMicrophoneAndLeavesWhenRefused() {
        TestWebView screen = start("https://media.example/stu_media/btdixm/ms23-wind.mp4", "wind");
        // The request code is read from the last permission request, so the test does not depend
        // on its value.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        // Both permissions granted keeps the screen open; one denied out of the two finishes it.
        screen.onRequestPermissionsResult(code, permissions, new int[]{granted, granted});
        assertFalse(screen.isFinishing());
        screen.onRequestPermissionsResult(code, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }
}
