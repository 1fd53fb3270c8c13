/*
 * Plays a media item named by the "url" and "event" intent extras, and starts it with a physical
 * trigger. onStart prepares a looping, double-speed VideoView that pauses once ready; "shake",
 * "light" and "wind" start it from the shake detector, the light sensor or microphone loudness.
 * "ebookplus", "ar" and "ms63" show the URL in a WebView instead, and "vr" plays it with ExoPlayer
 * in a StyledPlayerView. The close button and back press release the event's resource and then
 * finish. Microphone and storage permissions are requested in onCreate, and a denial closes every
 * activity in the task.
 */
package com.bramelia.android.reader.BTDI;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bramelia.android.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.squareup.seismic.ShakeDetector;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TestWebView extends AppCompatActivity implements ShakeDetector.Listener, SensorEventListener {

    VideoView videoView;
    WebView webView;
    StyledPlayerView vrView;
    ExoPlayer exoPlayer;
    ShakeDetector shakeDetector;
    /**
     * Index into extensions that picks the suffix of the recording file name; 0 selects ".mp4".
     */
    private final int extensionIndex = 0;
    SensorManager sensorManager;
    Sensor lightSensor;
    private final String[] extensions = {".mp4", ".3gp"};
    MediaRecorder recorder;
    Timer timer;
    PlaybackParams playbackParams;
    ImageView closeButton;
    String url = "";
    String event = "";

    /**
     * Scheduled on the timer thread every 500 ms, it posts each check to the UI thread, where the
     * views and recorder field are used.
     */
    private class NoiseMonitorTask extends TimerTask {
        private final MediaRecorder recorder;

        public NoiseMonitorTask(MediaRecorder recorder) {
            this.recorder = recorder;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the recorder was released after this was posted
                    if (recorder != TestWebView.this.recorder) return;
                    // Converts the peak amplitude since the last call to a decibel-like value. For
                    // example, amplitude 32767 gives about 90.3, so 90 starts the video, while
                    // 10000 gives 80. Amplitude 0 gives negative infinity, which casts to
                    // Integer.MIN_VALUE and stays below the threshold.
                    double volume = 20 * Math.log10(Math.abs(recorder.getMaxAmplitude()));
                    int vol = (int) volume;

                    if (vol >= 90) {
                        Log.v("Noise", String.valueOf(vol));
                        videoView.start();
                    }
                }
            });

        }
    }

    /**
     * Only looks the sensor up; onResume registers the listener with this field, and onStart runs
     * before onResume.
     */
    private void checkLightSensor() {
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor == null) {
            Toast.makeText(getApplicationContext(), "No Sensor", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Letakkan cahaya", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * ShakeDetector reports each shake through hearShake, which starts the video.
     */
    private void startShakeDetection() {
        shakeDetector = new ShakeDetector(this);
        shakeDetector.start(sensorManager);
        Toast.makeText(this, "Goncangkan peranti", Toast.LENGTH_LONG).show();
    }

    private void startVideo(String url) {
        playVideo(url);
    }

    /**
     * The monitor timer starts with no delay, before prepare and start. If prepare or start
     * throws, the exception is only printed and the recorder field stays set.
     */
    private void startRecording() {

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        timer = new Timer();
        long delay = 0;
        long period = 500;
        timer.scheduleAtFixedRate(new NoiseMonitorTask(recorder), delay, period);
        recorder.setOutputFile(createOutputPath());
        try {
            recorder.prepare();
            recorder.start();
            Toast.makeText(this, "Tiup sekarang", Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a path under external DCIM/FILE_NAME/AudioRecorder, creating the directories if
     * needed, and names the file after the current milliseconds plus the chosen suffix.
     */
    private String createOutputPath() {
        String childName = "FILE_NAME";
        String rootpath = Environment.getExternalStorageDirectory() + File.separator +
                Environment.DIRECTORY_DCIM + File.separator + childName;
        File parentFile = new File(rootpath, "AudioRecorder");
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        return parentFile.getAbsolutePath() + "/" + System.currentTimeMillis() + extensions[extensionIndex];
    }

    /**
     * Cancels the timer first so no further checks are scheduled; checks already posted see the
     * field set to null and return. reset and release still run when stop throws.
     */
    private void stopRecording() {
        if (recorder != null) {
            timer.cancel();
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // not started, or stopped before it recorded anything
                e.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder = null;
            Toast.makeText(this, "stopped", Toast.LENGTH_SHORT).show();
        }
    }

    private void unregisterSensors() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Pauses the view, releases the player and drops the view reference.
     */
    private void releaseVr() {
        vrView.onPause();
        exoPlayer.release();
        vrView = null;
    }

    private void stopVideo() {
        videoView.stopPlayback();
    }


    private void resumeVr() {
        vrView.onResume();
    }

    /**
     * Request code 2 is the one onRequestPermissionsResult checks.
     */
    public void askForPermissions() {
        if (
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED
        ) {
            String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 2);
        }
    }


    @Override
    public void hearShake() {
        videoView.start();
    }

    /**
     * Runs the same event cleanup as exitByEvent after the default back handling; each path ends
     * in finish. "wind" only stops recording before the final finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (videoView.isPlaying()) {
            stopVideo();
            finish();
        }

        if (event.equals("ms63")) {
            finish();
        }

        if (event.equals("shake")) {
            shakeDetector.stop();
            finish();

        }

        if (event.equals("light")) {
            unregisterSensors();
            finish();
        }

        if (event.equals("wind")) {
            stopRecording();
        }
        if (event.equals("vr")) {
            releaseVr();
            finish();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_web_view);
        askForPermissions();


        if (getIntent() != null) {
            url = getIntent().getStringExtra("url");
            event = getIntent().getStringExtra("event");
            Log.v("TestWebView", "url: " + url);
        }

        videoView = findViewById(R.id.videoview);
        webView = findViewById(R.id.webview);
        vrView = findViewById(R.id.vr_view);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        closeButton = findViewById(R.id.test_webview_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitByEvent();
            }

        });

        MediaController mediaController = new MediaController(this);
        mediaController.setMediaPlayer(videoView);
        mediaController.hide();
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
    }

    /**
     * The light listener is removed while paused and registered again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // Both permissions asked for must be granted; any other result, including an empty
                // array, shows the toast and closes the task's activities.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "You must give permissions to use this app. App is exiting.", Toast.LENGTH_SHORT).show();
                    finishAffinity();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs for every event, not only "vr", using the view found in onCreate.
        resumeVr();
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            // TYPE_LIGHT reports illuminance in lux in values[0]; 130 lux or more starts the
            // video.
            if (sensorEvent.values[0] >= 130) {
                videoView.start();
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs for every event and on each onStart, so the video is prepared and paused even when
        // another view is shown.
        startVideo(url);

        if (event.equals("ebookplus")) {
            loadWebPage(url);
        }

        if (event.equals("shake")) {
            startShakeDetection();
        }

        if (event.equals("light")) {
            checkLightSensor();
        }

        if (event.equals("ar")) {
            loadWebPage(url);
        }

        // onStart runs again on return: the recorder and player already made stay in use
        if (event.equals("wind") && recorder == null) {
            startRecording();
        }

        if (event.equals("vr") && exoPlayer == null) {
            playVrVideo(url);
        }

        if (event.equals("ms63")) {
            loadWebPage(url);
        }
    }

    /**
     * Used by the close button; same cleanup as onBackPressed, without the default back handling.
     */
    private void exitByEvent() {
        if (videoView.isPlaying()) {
            stopVideo();
            finish();
        }

        if (event.equals("ms63")) {
            finish();
        }

        if (event.equals("shake")) {
            shakeDetector.stop();
            finish();

        }

        if (event.equals("light")) {
            unregisterSensors();
            finish();
        }

        if (event.equals("wind")) {
            stopRecording();
        }
        if (event.equals("vr")) {
            releaseVr();
            finish();
        }
        finish();
    }

    private void playVideo(String url) {
        // Create video uri
        Uri myUri = Uri.parse(url);
        webView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(myUri);
        // Once prepared, the player is set to 2x speed, looping and keeping the screen on, then
        // paused to wait for a trigger.
        videoView.setOnPreparedListener(mediaPlayer -> {
            playbackParams = new PlaybackParams();
            playbackParams.setSpeed(2);
            mediaPlayer.setPlaybackParams(playbackParams);
            mediaPlayer.setLooping(true);
            mediaPlayer.setScreenOnWhilePlaying(true);
            videoView.pause();
        });

    }

    /**
     * A missing gyroscope only raises a toast; playback still starts. ExoPlayer streams the URL as
     * a progressive source and plays as soon as it is ready, with controls hidden and the video
     * filling the view.
     */
    private void playVrVideo(String url) {
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            Toast.makeText(this, "No Gyro Sensor", Toast.LENGTH_SHORT).show();
        }
        vrView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        exoPlayer = new ExoPlayer.Builder(this).build();
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        Uri videoUri = Uri.parse(url);

        ProgressiveMediaSource source = new ProgressiveMediaSource
                .Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(videoUri));
        exoPlayer.setMediaSource(source);

        exoPlayer.setPlayWhenReady(true);
        vrView.setPlayer(exoPlayer);
        vrView.hideController();
        vrView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        vrView.onResume();

    }

    /**
     * Shows the WebView in place of the VideoView, then loads the URL. The settings enable
     * JavaScript, popup windows, file access from file URLs, pinch zoom without buttons, wide
     * viewports and media playback without a user gesture.
     */
    private void loadWebPage(String url) {

        videoView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.loadUrl(url);
    }


}
