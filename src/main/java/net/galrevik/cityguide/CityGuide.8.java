package net.galrevik.cityguide;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;
import net.galrevik.geonet.R;

public class CityGuide extends Activity {
    private static int commandState = -1;
    private static boolean appExiting = true;
    private static String dataDir;
    private static int licenceType;
    private static int screenHeight;
    protected static boolean dialogShowing;
    private static MapSurfaceView mapView;
    private static Handler mainHandler;
    private static boolean resetText;
    private static MediaPlayer mediaPlayer;
    private static boolean gpsRequested;
    private static long gpsTimestamp;
    private static Handler paintHandler;
    private static Runnable paintTask;
    static CityGuide instance;
    public static int audioStream = 3;
    private static boolean autostart = true;
    private static String speechText = "";
    private static int speechPos = 0;
    private static int keyboardHeight = -2;
    private static final Vector<String> keyboardQueue = new Vector<>();
    private static final Object keyboardLock = new Object();
    private static int loadType = 0;
    private static LocationSource locationSource = null;
    static ActionHelper actionHelper = null;
    static AudioFocusRequest audioFocusRequest = null;
    private static int audioBufferSize = 0;
    private static long abortProcessTime = 0L;
    private static Vector<byte[]> mediaList = null;
    private static Vector<String> reportList = null;
    private static int mediaRecordingMode = 0;
    private static byte[] tempMediaBuff = null;
    private static AudioCaptureThread audioCaptureThread = null;
    private static BroadcastReceiver batteryReceiver = null;
    private static String licenseKey;
    private boolean active;
    private float scaleDown1;
    private float translateUp1;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;
    private InfoDialog2 infoDialog2 = null;
    private int keyboardY = -1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyboardY > 0) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustVolume(1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustVolume(-1);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    OnNativeSystemMessage(272, 27, 0, 0, 0, 0, 0, 0, 0);
                    setCompassMode(15 * 4);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                OnNativeSystemMessage(272, keyCode, 0, 0, 0, 0, 0, 0, 0);
                if (event.getRepeatCount() == 0)
                    setCompassMode(15 * 4);
                return true;
        }
        KeyCharacterMap keyMap = KeyCharacterMap.load(event.getDeviceId());
        int pressedChar = 0;
        if (keyMap.isPrintingKey(keyCode))
            pressedChar = keyMap.get(keyCode, event.getMetaState());
        if (pressedChar != 0)
            OnNativeSystemMessage(272, pressedChar, 0, 0, 0, 0, 0, 0, 0);
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        String variableChar = event.getCharacters();
        if ((keyboardY > 0) && (variableChar != null) && (variableChar.length() != 0)) {
            int i = 0;
            while (i < variableChar.length()) {
                OnNativeSystemMessage(274, variableChar.charAt(i), 0, 0, 0, 0, 0, 0, 0);
                i++;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyboardY > 0) {
            int pressedChar;
            int eventType = 274;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                eventType = 272;
                pressedChar = 13;
            } else {
                if ((keyCode == KeyEvent.KEYCODE_DEL) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                    pressedChar = 8;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    pressedChar = 13;
                } else {
                    pressedChar = event.getUnicodeChar();
                }
                if (pressedChar == 0)
                    return true;
            }
            OnNativeSystemMessage(eventType, pressedChar, 0, 0, 0, 0, 0, 0, 0);
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        OnNativeSystemMessage(273, keyCode, 0, 0, 0, 0, 0, 0, 0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        OnNativeSystemMessage(1425, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        handleIntentExtras(intent);
        String gal = intent.getStringExtra("GalleryResult");
        if (gal != null) {
            handleCommand("cgcmd mediafile " + gal);
        } else {
            handleIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnNativeSystemMessage(1427, 1000, 0, 0, 0, 0, 0, 0, 0);
        if (onGlobalLayoutListener != null) {
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            onGlobalLayoutListener = null;
        }
        if (infoDialog2 != null) infoDialog2.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perm, int[] grantResults) {
        String strData = null;
        switch (requestCode) {
            case 8:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    openCamera();
                    return;
                } else {
                    strData = (BuildFlags.isRussian()) ? "Камера запрещена к использованию\n\nCamera is not permitted" : "Camera is not permitted";
                }
                break;
            case 64:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    strData = (BuildFlags.isRussian()) ? "Разрешение получено, требуется перезапуск программы\n\nPermission accepted, restart program please" : "Permission accepted, restart program please";
                } else {
                    // отказался использовать данные
                    return;
                }
                break;
            case 2:
                updateChecksum(2);
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    showError((BuildFlags.isRussian()) ? "Для идентификации устройства требуется разрешение на доступ к телефону!\n\nPhone state permission required!" : "Phone state permission required!");
                    return;
                }
                try {
                    final Intent target = getIntent();
                    finish();
                    startActivity(target);
                    return;
                } catch (Exception ex) {
                    strData = ex.getLocalizedMessage();
                }
                break;
            case 16:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    checkNetworkState();
                else
                    OnSetNetworkState(NetworkHelper.getNetworkType(null));
                updateChecksum(16);
                return;
            case 4:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRecording(mediaRecordingMode);
                    return;
                } else {
                    mediaRecordingMode = 0;
                    strData = (BuildFlags.isRussian()) ? "Микрофон запрещен к использованию\n\nMicrophone is not permitted" : "Microphone is not permitted";
                }
                break;
            case 1:
                gpsRequested = false;
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showBackgroundLocationHint(true);
                    setActive(true);
                    return;
                } else {
                    setActive(false);
                    gpsTimestamp = 0;
                    strData = (BuildFlags.isRussian()) ? "GPS запрещен к использованию\n\nGPS is not permitted" : "GPS is not permitted";
                }
                break;
            case 65:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSpeechRecognition();
                    return;
                } else {
                    handleCommand("cgcmd speechrecognize OK");
                    strData = (BuildFlags.isRussian()) ? "Микрофон запрещен к использованию\n\nMicrophone is not permitted" : "Microphone is not permitted";
                }
                break;
            default:
                return;
        }
        Toast.makeText(this, strData, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!appExiting && (licenseKey == null)) {
            if (onGlobalLayoutListener == null) {
                onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (keyboardY == 0)
                            return;
                        if ((keyboardY >= 0) || (infoDialog2 != null)) {
                            Window window = getWindow();
                            int dy;
                            if (window == null) {
                                dy = infoDialog2.keyboardHelper.getKeyboardHeight();
                            } else {
                                Rect rect = new Rect();
                                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                                dy = rect.bottom;
                            }
                            if ((dy > 0) && (dy <= screenHeight - 10)) {
                                keyboardHeight = dy;
                                requestReapply();
                                return;
                            }
                            resetPlaybackState();
                        }
                    }
                };
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            }
            setActive(gpsTimestamp != 0);
            startInitThread();
            initCommandLoop();
            OnNativeSystemMessage(1427, 30, 0, 0, 0, 0, 0, 0, 0);
            OnNativeSystemMessage(832, 0, 0, 0, 0, 0, 0, 0, 0);
            checkNetworkState();
            audioBufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (paintHandler != null) {
            switch (commandState) {
                case -2:
                    commandState = 10;
                    break;
                case -1:
                    commandState = 10;
                    paintHandler.post(paintTask);
                    break;
            }
        }
        if (loadType > 0) stopTracking();
        if (licenceType != 0) {
            String dat = ((BuildFlags.isRussian()) ? "Внимание! Будет переактивирована лицензия программы" : "Program license will be reactivated!");
            dat += ((licenceType == 2) ? "\r\n\r\n" + ((BuildFlags.isRussian()) ? "Потребуется подтвердить номер лицензии" : "License Number confirmation required") : "" );
            licenceType = 0;
            logError(dat);
        }
        if (dialogShowing) {
            dialogShowing = false;
            setProgressDialogVisible(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseTracking();
        if (commandState != 0)
            commandState = (commandState == 10) ? -2 : -1;
        ReleaseNativePaint();
        if (commandState == 0)
            ReleaseCommand();
        OnNativeSystemMessage(1425, 0, 0, 0, 0, 0, 0, 0, 0);
        if (commandState == 0) {
            if (batteryReceiver != null) {
                try {
                    unregisterReceiver(batteryReceiver);
                } catch (java.lang.Exception ignored) {
                }
                batteryReceiver = null;
            }
            cancelNotifications();
            appExiting = true;
            finish();
        } else {
            System.gc();
        }
    }

    protected void importMedia(Uri od) {
        String resp = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver cr = getContentResolver();
        FileOutputStream fos;
        InputStream is;
        if (od != null) {
            Cursor cursor = cr.query(od, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int cIndex = cursor.getColumnIndex(projection[0]);
                    if (cIndex >= 0) {
                        resp = cursor.getString(cIndex);
                    }
                }
                cursor.close();
                if (resp != null) {
                    try {
                        String name = resp.substring(resp.lastIndexOf(47));
                        is = cr.openInputStream(od);
                        fos = new FileOutputStream(dataDir + name, false);
                        int k = is.available();
                        if (k > 4 * 1024 * 1024)
                            k = 4 * 1024 * 1024;
                        byte buffer[] = new byte[k + 16];
                        while (true) {
                            k = is.read(buffer, 0, buffer.length);
                            if (k < 0)
                                break;
                            fos.write(buffer, 0, k);
                        }
                        fos.close();
                        is.close();
                        resp = '*' + dataDir + name;
                    } catch (java.lang.Exception ex) {
                        Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        if (resp != null) handleCommand("cgcmd mediafile " + resp);
    }

    void onSpeechText(String text) {
    }

    void onDialogResult(String txt, String decision, String session) {
    }

    private class InfoDialog2 extends Dialog {
        KeyboardHeighterDialog keyboardHelper;
        final InputEditText editText;

        InfoDialog2(Context context, String source, int caretPos) {
            super(context);
            keyboardHelper = new KeyboardHeighterDialog(context);
            super.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.setCanceledOnTouchOutside(false);
            super.setCancelable(false);
            super.setTitle(null);
            editText = new InputEditText(context);
            setContentView(editText);
            setInputText(source, caretPos);

            Window window = getWindow();
            if (window == null)
                return;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // настройка окна
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // скрытие панели
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 0.01f;
            params.y = -1000;
            window.setAttributes(params);
            // после появления окна сразу скрываем панель ввода
            editText.animate().alpha(0).setDuration(0);
        }

        void setSelection(int newPos) {
            speechPos = newPos;
            editText.setSelection(speechPos);
        }

        void setInputText(String _src, final int caretPos) {
            final String src = _src;
            speechPos = -1;
            editText.setText(src, TextView.BufferType.EDITABLE);
            speechPos = caretPos;
            editText.setSelection(speechPos);
            clearPending();
        }

        @Override
        public void dismiss() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            if (keyboardHelper != null) keyboardHelper.dismiss();
            super.dismiss();
        }

        // касания выше клавиатуры передаются карте
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            float dx = event.getRawX();
            float dy = event.getRawY();
            if ((keyboardHeight >= 0) && (dy >= keyboardHeight))
                return super.dispatchTouchEvent(event);
            final MotionEvent mappedEvent = MotionEvent.obtain(event);
            mappedEvent.setLocation(dx, dy);
            mapView.dispatchTouchEvent(mappedEvent);
            return false;
        }

        @Override
        public void show() {
            if (keyboardHelper != null) keyboardHelper.show();
            super.show();
            CityGuide.OnNativeSystemMessage(807, 1, 0, 0, 0, 0, 0, 0, 0);
            editText.requestFocus();
        }
    }

    private class InputEditText extends EditText {
        String previousText;

        public InputEditText(Context context) {
            super(context);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

            // изменения текста передаются посимвольно: сначала удаления, затем вставки
            addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (speechPos < 0)
                        return;
                    speechText = s.toString();
                    if (speechText.equals(previousText))
                        return;
                    char cEdited;
                    int m = speechText.length();
                    int n = previousText.length();
                    int k = (m < n) ? m : n;
                    int i = 0;
                    CharSequence previous = previousText.subSequence(0, n);
                    while (i < k && (s.charAt(i) == previous.charAt(i)))
                        i++;
                    while ((m > i) && (n > i) && (s.charAt(m - 1) == previous.charAt(n - 1))) {
                        m--;
                        n--;
                    }
                    String tag = previousText;
                    while (n > i) {
                        tag = tag.substring(0, n - 1) + tag.substring(n);
                        n--;
                        enqueueSpeech(tag, n, 8);
                    }
                    speechPos = m;
                    while (i < m) {
                        cEdited = s.charAt(i);
                        tag = tag.substring(0, i) + cEdited + tag.substring(i);
                        enqueueSpeech(tag, ++i, cEdited);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previousText = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    OnNativeSystemMessage(272, 13, 0, 0, 0, 0, 0, 0, 0);
                    speechText = "";
                    speechPos = 0;
                    clearPending();
                    if (infoDialog2 != null)
                        infoDialog2.dismiss();
                    return true;
                }
            });
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return false;
            if (infoDialog2 != null)
                infoDialog2.dismiss();
            return false;
        }
    }

    private class KeyboardHeighterDialog extends Dialog {
        View heighterView;

        KeyboardHeighterDialog(Context context) {
            super(context);
            super.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.setCanceledOnTouchOutside(false);
            super.setCancelable(false);
            super.setTitle(null);
            setContentView(getLayoutInflater().inflate(R.layout.kbdheighter, null));

            Window window = getWindow();
            if (window == null)
                return;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // после появления окна сразу скрываем панель ввода
            heighterView = findViewById(R.id.heighter);
            heighterView.setAlpha(0);
        }

        public int getKeyboardHeight() {
            if (heighterView == null)
                return 0;
            int[] location = new int[2];
            heighterView.getLocationOnScreen(location);
            return location[1] + heighterView.getHeight();
        }

    }

    private class InfoDialog extends Dialog {
        ProgressBar spinner;

        InfoDialog(Context context) {
            super(context);
            super.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.setCanceledOnTouchOutside(true);
            super.setCancelable(true);
            super.setTitle(null);
            setContentView(getLayoutInflater().inflate(R.layout.waitspinner, null));

            Window window = getWindow();
            if (window == null)
                return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER);
            spinner = (ProgressBar) findViewById(R.id.progresser);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            instance.dispatchKeyEvent(event);
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            instance.dispatchKeyEvent(event);
            return false;
        }

        @Override
        protected void onStop() {
            dialogShowing = false;
            super.onStop();
        }

    }

}
