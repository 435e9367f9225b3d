package com.calderio.colorful.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;

/**
 * Bound service (action wl.action.service.RecorderService) that records the microphone while a
 * MicStatusListener is set and reports the level in dB to it about ten times a second on the main
 * thread. Without RECORD_AUDIO it asks the main screen for Permissions.RECORDING_MODE and starts
 * once the result grants it.
 */
public class AudioRecorderService extends Service {
    /**
     * 8 kHz mono 16-bit; getMinBufferSize gives its result in bytes for this format.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final long UPDATE_INTERVAL = 100L;

    private final RecorderServiceBinder binder = new RecorderServiceBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read again inside each posted update, so a cleared listener gets no level still waiting in
     * the queue.
     */
    private volatile MicStatusListener micStatusListener;
    /**
     * Non-null while a recording thread is meant to run; it also stops startRecording from opening
     * a second recorder.
     */
    private Thread recordThread;
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A grant starts recording only if a client still wants levels.
            if (micStatusListener != null && PermissionsBroadcastUtils.isGranted(intent, Manifest.permission.RECORD_AUDIO)) {
                startRecording();
            }
        }
    };

    public class RecorderServiceBinder extends Binder {
        public AudioRecorderService getService() {
            return AudioRecorderService.this;
        }
    }

    public interface MicStatusListener {
        void onUpdateAmplitude(double amplitude);
    }

    /**
     * Setting a listener starts recording; null stops it.
     */
    public void setMicStatusListener(MicStatusListener listener) {
        micStatusListener = listener;
        if (listener != null) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter(PermissionsBroadcastUtils.ACTION_PERMISSIONS_RESULT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 最后一个客户端解绑时停止录音
        micStatusListener = null;
        // Returning false means a later bind goes through onBind again, not onRebind.
        stopRecording();
        return false;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        micStatusListener = null;
        stopRecording();
        super.onDestroy();
    }

    private void startRecording() {
        if (recordThread != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // No retry here; the grant in the permission result broadcast calls startRecording
            // again.
            PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this, Permissions.RECORDING_MODE);
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Without a microphone the recorder is not initialised; then nothing is recorded.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return;
        }
        // The buffer size is in bytes and each 16-bit sample takes two, so for example 640 bytes
        // give 320 samples per read.
        recordThread = new Thread(() -> record(audioRecord, bufferSize / 2), "AudioRecorderService");
        recordThread.start();
    }

    private void stopRecording() {
        if (recordThread != null) {
            // Only signals the thread; record() stops and releases its own recorder, and a new
            // thread may start at once with a new recorder.
            recordThread.interrupt();
            recordThread = null;
        }
    }

    /**
     * Runs on the recording thread until it is interrupted: reads a buffer, posts its level to the
     * listener and waits for the next update. The recorder is stopped and released here, so a
     * read never meets a released recorder.
     */
    private void record(AudioRecord audioRecord, int samples) {
        short[] buffer = new short[samples];
        audioRecord.startRecording();
        while (!Thread.currentThread().isInterrupted()) {
            int read = audioRecord.read(buffer, 0, samples);
            if (read > 0) {
                long sum = 0;
                for (int i = 0; i < read; i++) {
                    // One square is at most 32768 * 32768 = 1073741824, which fits an int; the
                    // long sum holds many of them.
                    sum += buffer[i] * buffer[i];
                }
                // 分贝 = 10 * log10(平均平方值)，静音时为 0
                double db = 10 * Math.log10(Math.max((double) sum / read, 1));
                handler.post(() -> {
                    MicStatusListener listener = micStatusListener;
                    if (listener != null) {
                        listener.onUpdateAmplitude(db);
                    }
                });
            }
            try {
                // An interrupt during the sleep ends the loop at once through the catch.
                Thread.sleep(UPDATE_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
        audioRecord.stop();
        audioRecord.release();
    }
}
