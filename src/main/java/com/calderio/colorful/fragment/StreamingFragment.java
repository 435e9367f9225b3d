/*
 * Binds to the recorder service and turns each amplitude callback into two results. One is a UI
 * level posted to a main-thread handler. The other is a brightness spike, measured against a
 * running baseline, that is sent to the selected Bluetooth devices. Spikes are sent only while the
 * phone microphone is chosen and sending is switched on. With the external microphone, the
 * fragment instead sends that microphone's on/off state and EQ mode. The fragment also sends a
 * sensitivity level. Binding, listener registration and the handler are torn down when the view is
 * destroyed or the fragment is hidden, and re-established when it is shown again.
 */
package com.calderio.colorful.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.AudioRecorderService;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.ListUtil;
import com.calderio.colorful.utils.Utils;
import com.calderio.colorful.views.CircleProgressView;
import com.calderio.colorful.views.KeyRadioGroupV1;
import com.calderio.colorful.views.VoiceLineView;

import java.util.ArrayList;
import java.util.Random;

public class StreamingFragment extends Fragment implements AudioRecorderService.MicStatusListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private TextView recordingDb;
    private VoiceLineView voiceLineView;
    private CircleProgressView circleProgressView;
    private SeekBar sensitiveSeekBar;
    private TextView sensitiveText;
    private ImageView ivSensitiveSub;
    private ImageView ivSensitiveAdd;
    private ImageView startRecording;
    private AudioRecorderService recorderService;
    /**
     * Toggled by the record button and forced back on whenever the microphone source changes. For
     * the phone mic it gates amplitude sending. For the external mic it is sent as the on/off
     * state.
     */
    private boolean isSendAmplitude = true;
    private AppCompatRadioButton phoneMic;
    private AppCompatRadioButton externalMic;
    private RadioGroup rgTop;
    private boolean isServiceBind;
    private View externalMicOptions;
    private FrameLayout flVlvVoice;
    /**
     * Derived in showTopView: the phone mic is assumed unless a supported external mic is present
     * and its button is checked.
     */
    private boolean isPhoneMic = true;
    /**
     * EQ mode index 0 to 7, set from the mode radio group. The starting value 3 is the index that
     * radio group assigns to the rolling button.
     */
    private int externalMicEqMode = 3;
    private Handler handler;

    public StreamingFragment() {
    }

    /**
     * Baseline samples of recent dB values used by calculateVolume. Entries are only ever added,
     * never removed.
     */
    private ArrayList<Double> temporaryList = new ArrayList<>();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            recorderService = ((AudioRecorderService.RecorderServiceBinder) binder).getService();
            // Amplitude callbacks begin only once the service is connected and this listener is
            // registered.
            recorderService.setMicStatusListener(StreamingFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            recorderService = null;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_streaming, container, false);
        recordingDb = rootView.findViewById(R.id.id_tv_recording_db);
        phoneMic = rootView.findViewById(R.id.id_rb_phone_mic);
        externalMic = rootView.findViewById(R.id.id_rb_external_mic);
        rgTop = rootView.findViewById(R.id.id_rg_top);
        flVlvVoice = rootView.findViewById(R.id.id_fl_vlv_voice);

        KeyRadioGroupV1 keyRadioGroupV1 = rootView.findViewById(R.id.krg_mic_mode);
        keyRadioGroupV1.setOnCheckedChangeListener((group, checkedId) -> {
            updateExternalMicEqMode(group, checkedId);
        });
        phoneMic.setOnCheckedChangeListener(this);
        externalMic.setOnCheckedChangeListener(this);
        externalMicOptions = rootView.findViewById(R.id.id_ll_external_mic_options);
        sensitiveText = rootView.findViewById(R.id.id_tv_sensitive);
        sensitiveSeekBar = rootView.findViewById(R.id.id_sb_sensitive);
        sensitiveSeekBar.setOnSeekBarChangeListener(this);
        ivSensitiveSub = rootView.findViewById(R.id.id_iv_sensitive_sub);
        ivSensitiveAdd = rootView.findViewById(R.id.id_iv_sensitive_add);

        ivSensitiveSub.setOnClickListener(v -> {
            decreaseSensitivity(v);
        });

        ivSensitiveAdd.setOnClickListener(v -> {
            increaseSensitivity(v);
        });

        voiceLineView = rootView.findViewById(R.id.id_vlv_voice);
        circleProgressView = rootView.findViewById(R.id.id_cpv_amplitude);
        startRecording = rootView.findViewById(R.id.id_iv_start_recording);
        startRecording.setOnClickListener(this);
        // Binding is asynchronous. Callbacks can start only after onServiceConnected, and
        // onUpdateAmplitude skips posting while the handler field is null.
        startRecorder(true);
        showTopView();
        // Messages carry the clamped strength in arg1 and the whole-number dB in arg2, so the
        // views are updated on the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE) {
                    int strength = msg.arg1;
                    int db = msg.arg2;
                    circleProgressView.setProgress(strength);
                    recordingDb.setText("Brightness=" + strength + "\nDB=" + db);
                    voiceLineView.setVolume(strength);
                }
            }
        };
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener first stops new callbacks. Removing queued messages and clearing
        // the handler then keeps pending updates from reaching views that are being destroyed.
        if (recorderService != null) {
            recorderService.setMicStatusListener(null);
        }
        handler.removeMessages(Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE);
        handler = null;
        startRecorder(false);
        super.onDestroyView();

    }

    private void updateExternalMicEqMode(KeyRadioGroupV1 radioGroup, int checkedId) {
        // Maps each EQ button to an index. An unrecognised id returns early, so nothing is sent.
        if (checkedId == R.id.id_rb_energic) {
            externalMicEqMode = 0;
        } else if (checkedId == R.id.id_rb_rhythm) {
            externalMicEqMode = 1;
        } else if (checkedId == R.id.id_rb_spectrum) {
            externalMicEqMode = 2;
        } else if (checkedId == R.id.id_rb_rolling) {
            externalMicEqMode = 3;
        } else if (checkedId == R.id.id_rb_energic_two) {
            externalMicEqMode = 4;
        } else if (checkedId == R.id.id_rb_rhythm_two) {
            externalMicEqMode = 5;
        } else if (checkedId == R.id.id_rb_spectrum_two) {
            externalMicEqMode = 6;
        } else if (checkedId == R.id.id_rb_rolling_two) {
            externalMicEqMode = 7;
        } else {
            return;
        }
        BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each radio switch also fires an unchecked event for the other button. Only the newly
        // checked one is handled.
        if (isChecked) {
            switch (compoundButton.getId()) {
                case R.id.id_rb_phone_mic:
                    isPhoneMic = true;
                    // Changing the source always re-enables sending, so the new microphone starts
                    // active.
                    if (!isSendAmplitude) {
                        isSendAmplitude = true;
                        startRecording.setImageResource(R.drawable.ic_microphone);
                    }
                    externalMicOptions.setVisibility(View.GONE);
                    flVlvVoice.setVisibility(View.VISIBLE);
                    setLayoutWeight();
                    BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), false, true);
                    break;
                case R.id.id_rb_external_mic:
                    isPhoneMic = false;
                    if (!isSendAmplitude) {
                        isSendAmplitude = true;
                        startRecording.setImageResource(R.drawable.ic_microphone);
                    }
                    externalMicOptions.setVisibility(View.VISIBLE);
                    flVlvVoice.setVisibility(View.GONE);
                    setLayoutWeight();
                    BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), true, true);
                    // Turning the external mic on is followed by the current EQ mode, so the
                    // device starts in the mode shown on screen.
                    BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_iv_start_recording:
                isSendAmplitude = !isSendAmplitude;
                startRecording.setImageResource(isSendAmplitude ? R.drawable.ic_microphone : R.drawable.ic_microphone_normal);
                // For the phone mic, the flag alone controls whether audioEffects sends anything.
                // The external mic must be told explicitly, and it gets the EQ mode again only
                // when switched back on.
                if (!isPhoneMic) {
                    BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), isSendAmplitude, true);
                    if (isSendAmplitude) {
                        BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                    }
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        sensitiveText.setText("" + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The sensitivity is sent once when a drag ends rather than on every step. The plus and
        // minus buttons send their own value because setProgress does not trigger this callback.
        BluetoothUtil.getInstance().sendSensitiveMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), seekBar.getProgress(), true);
    }

    /**
     * Only called once the list has at least 200 entries, so the size is never zero here. The int
     * compound assignment truncates the running sum after each addition.
     */
    private int calculateAverage() {
        int sum = 0;
        for (Double number : temporaryList) {
            sum += number;
        }
        return sum / temporaryList.size();
    }

    private void calculateVolume(double db) {
        int effect = 0;
        if (db < 0)
            db = 0;
        // During warm-up, each reading is added ten times, so twenty readings fill the baseline,
        // and nothing is sent until then.
        if (temporaryList.size() < 200) {
            for (int i = 0; i < 10; i++) {
                temporaryList.add(db);
            }
        } else {
            int avg = calculateAverage();
            // Readings under avg + 5 are folded into the baseline at random positions in the first
            // 200 slots and produce effect 0. Louder readings give the excess: with avg 40 and db
            // 52.7, effect is 12. The db > avg test is always true on that branch.
            if (db < avg + 5) {
                for (int i = 0; i < 5; i++) {
                    temporaryList.add(new Random().nextInt(200), db);
                }
            } else if (db > avg) {
                effect = (int) (db - avg);
            }
            audioEffects(effect);
        }
    }

    private void audioEffects(int brightness) {
        // An effect of 0 is still sent, as black, so devices go dark between spikes.
        int color = brightness == 0 ? Color.BLACK : Utils.getMusicSingleColor();
        if (isSendAmplitude && isPhoneMic) {
            BluetoothUtil.getInstance().sendMusicAmplitude(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), color, brightness, true);
        }
    }

    @Override
    public void onUpdateAmplitude(double amplitude) {
        calculateVolume(amplitude);
        // strength = (当前值 - 最小值)/(最大值-最小值)*（目标最大值-目标最小值）+目标最小值
        int strength = (int) (((amplitude - 20) * 100) / (83 - 20));
        // Read once: onDestroyView may clear the field on the main thread meanwhile.
        Handler handler = this.handler;
        if (handler != null) {
            if (strength < 0)
                strength = 0;
            else if (strength > 100)
                strength = 100;
            Message message = Message.obtain();
            message.arg1 = strength;
            message.arg2 = (int) amplitude;
            message.what = Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE;
            handler.sendMessage(message);
        }
    }

    private void startRecorder(boolean isStart) {
        if (isStart) {
            if (recorderService == null) {
                // The implicit action is limited to this app's package by setPackage. The bind
                // result is recorded so that unbinding happens only after a successful bind.
                Intent intent = new Intent("wl.action.service.RecorderService");
                intent.setPackage(getActivity().getPackageName());
                isServiceBind = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            if (isServiceBind) {
                getActivity().unbindService(serviceConnection);
                isServiceBind = false;
            }
            // The reference is cleared even when no bind happened, so the next start always binds
            // again.
            recorderService = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding performs the same teardown as onDestroyView but keeps the handler, which is
        // needed again when the fragment is shown.
        if (hidden) {
            if (recorderService != null) {
                recorderService.setMicStatusListener(null);
            }
            handler.removeMessages(Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE);

            startRecorder(false);
        } else {
            startRecorder(true);
            showTopView();
            // When shown again with the external mic active, its on/off state and EQ mode are
            // re-sent. Unlike the user-triggered sends, these pass false as the last argument.
            if (!isPhoneMic && isSendAmplitude) {
                BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), true, false);
                BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, false);
            }
        }
    }

    private void increaseSensitivity(View v) {
        int progress = sensitiveSeekBar.getProgress();
        // The limits 0 and 100 are fixed here and are not read from the seek bar's max.
        if (progress < 100) {
            progress++;
            sensitiveSeekBar.setProgress(progress);
            BluetoothUtil.getInstance().sendSensitiveMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        }
    }

    private void decreaseSensitivity(View v) {
        int progress = sensitiveSeekBar.getProgress();
        if (progress > 0) {
            progress--;
            sensitiveSeekBar.setProgress(progress);
            BluetoothUtil.getInstance().sendSensitiveMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        }
    }

    private boolean isSupportedMic() {
        return ListUtil.isContainsSupportedMic(CommonControl.getInstance().getSelectConnectedDeviceNameList());
    }

    private void setLayoutWeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) externalMicOptions.getLayoutParams();
        // The options panel gets weight 4 when it replaces the voice line and 3 when they share
        // the row.
        params.weight = flVlvVoice.getVisibility() == View.GONE ? 4 : 3;
        externalMicOptions.setLayoutParams(params);
    }

    private void showTopView() {
        // Without a supported external mic, the source selector is hidden and the phone-mic layout
        // is forced, whatever button was last checked.
        rgTop.setVisibility(isSupportedMic() ? View.VISIBLE : View.GONE);
        externalMicOptions.setVisibility(isSupportedMic() && externalMic.isChecked() ? View.VISIBLE : View.GONE);
        flVlvVoice.setVisibility(isSupportedMic() && externalMic.isChecked() ? View.GONE : View.VISIBLE);
        isPhoneMic = !isSupportedMic() || !externalMic.isChecked();
        setLayoutWeight();
    }
}
