/*
 * Shows a web page passed in the launch intent inside a WebView, with four floating buttons for
 * back, forward, home and close. Meanwhile a bound AudioRecorderService reports microphone
 * amplitude to this activity. Binding happens in onResume and unbinding in onPause, so amplitude
 * callbacks arrive only while the screen is in front. Each amplitude is scaled to a 0 to 100
 * percent and sent through BluetoothUtil to the connected addresses held by CommonControl.
 */
package com.calderio.colorful.activity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calderio.colorful.R;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.AudioRecorderService;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.views.floatingactionbutton.FloatingActionButton;

import java.util.Random;

public class OnlineMusicActivity extends BaseActivity implements View.OnClickListener,
        AudioRecorderService.MicStatusListener {
    private FloatingActionButton floatingActionButtonBack;
    private FloatingActionButton floatingActionButtonNext;
    private FloatingActionButton floatingActionButtonHome;
    private FloatingActionButton floatingActionButtonClose;
    private AudioRecorderService recorderService;
    private boolean isServiceBind;

    private WebView webView;
    private String url;


    /**
     * Links open inside this WebView: shouldOverrideUrlLoading loads the URL itself and returns
     * true, so no other app is asked to handle it.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type, which works only for a service
            // bound in this app's process.
            AudioRecorderService.RecorderServiceBinder binder =
                    (AudioRecorderService.RecorderServiceBinder) service;
            recorderService = binder.getService();
            // Because the listener is registered here and not in onResume, amplitude updates start
            // only after the bind completes.
            recorderService.setMicStatusListener(OnlineMusicActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recorderService = null;
        }
    };

    /**
     * With true, this binds unless a service reference already exists. With false, it unbinds only
     * if bindService had returned true, then drops the reference in either case.
     */
    private void startRecorder(boolean isStart) {
        if (isStart) {
            if (null == recorderService) {
                Intent intent = new Intent("wl.action.service.RecorderService");
                // Setting the package makes the action intent explicit, which bindService requires
                // on current Android versions.
                intent.setPackage(getPackageName());
                // isServiceBind records whether the bind was accepted, so no unbind is attempted
                // after a failed bind.
                isServiceBind = bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
            }
        } else {
            if (isServiceBind) {
                unbindService(serviceConnection);
                isServiceBind = false;
            }
            recorderService = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fab_navigation_back:
                // Back and forward do nothing when the history has no entry in that direction.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.id_fab_navigation_next:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.id_fab_navigation_home:
                // Home reloads the start page that onCreate read from the intent.
                webView.loadUrl(url);
                break;
            case R.id.id_fab_navigation_close:
                finish();
                break;
            default:
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_web_view);
        floatingActionButtonBack = findViewById(R.id.id_fab_navigation_back);
        floatingActionButtonNext = findViewById(R.id.id_fab_navigation_next);
        floatingActionButtonHome = findViewById(R.id.id_fab_navigation_home);
        floatingActionButtonClose = findViewById(R.id.id_fab_navigation_close);
        floatingActionButtonBack.setOnClickListener(this);
        floatingActionButtonNext.setOnClickListener(this);
        floatingActionButtonHome.setOnClickListener(this);
        floatingActionButtonClose.setOnClickListener(this);

        webView = findViewById(R.id.id_wb_music_website);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持弹出窗口
        webSettings.setDomStorageEnabled(true); // 开启DOM存储
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        // The page address comes from the intent extra and is kept in url for the home button.
        url = getIntent().getStringExtra("wl.extra.online.music.url");

        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps back through page history first. Only when there is no
        // history does it fall through to the default handling, which leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // onPause detaches the listener and unbinds; onResume binds again, and the listener is
        // set again when that bind completes.
        if (null != recorderService) {
            // 停止接收振幅回调
            recorderService.setMicStatusListener(null);
        }
        startRecorder(false);
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // This bind pairs with the unbind in onPause; the listener is attached in
        // onServiceConnected once the bind finishes.
        startRecorder(true);
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onUpdateAmplitude(double amplitude) {
        // Maps amplitude linearly from the range 20 to 83 onto 0 to 100, then clamps the result.
        // For example, 51.5 gives 31.5*100/63 = 50, 10 gives -15 and then 0, and 90 gives 111 and
        // then 100. The int cast truncates toward zero.
        int percent = (int) (((amplitude - 20.0) * 100.0) / (83.0 - 20.0));
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        // A new Random is created on each call. Its nextInt is passed together with the percent,
        // the connected address list and true to sendMusicAmplitude.
        Random rand = new Random();
        BluetoothUtil.getInstance().sendMusicAmplitude(this,
                CommonControl.getInstance().getSelectConnectedAddressList(),
                rand.nextInt(), percent, true);
    }
}
