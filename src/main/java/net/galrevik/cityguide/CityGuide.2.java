package net.galrevik.cityguide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.galrevik.geonet.R;

public class CityGuide extends Activity
{
    private boolean active = false;
    private long lastTouchTime, endTime;
    private int gestureState2;
    private float gestureScale2, touchStartY, gestureDeltaX, gestureDeltaY;
    private SpeechRecognizer speechRecognizer = null; 
    private InfoDialog2 infoDialog2 = null;
    private int inputMode = -1;
    static ActionHelper actionHelper = null;
    private static Vector<String> logQueue = null;
    private static boolean appExiting = true;
    private static int commandState = -1; // 0 once the application is exiting
    private static String logPath;
    private static FileWriter logWriter; 
    private static long permissionFlags, lastGcTime;
    private static Handler commandHandler;
    private static Runnable commandRunnable;
    private static int renderMode;
    private static long commandStartTime, lastFixTime;
    private static Location lastLocation;
    public static int audioStream = AudioManager.STREAM_MUSIC;
    private static boolean autoStart = true, useMediaPlayer;
    private static float volume = 1.0f;
    private static final String recognitionPrompt = DeviceInfo.isRussian() ? "Распознавание..." : "Recognition...";
    private static boolean speechAvailable = false;
    private static String currentText = "";
    private static int cursorPosition = 0;
    private static final Vector<String> pendingCommands = new Vector<String>();
    public static boolean locationEnabled = false;
    private static MapSurfaceView mapView;
    private static MediaPlayer mediaPlayer2;
    private static AudioPlaybackThread audioPlayback = null;
    private static boolean recognizerBusy = false, audioBusy = false;
    private static long speechStartTime = 0;
    private static GpsListener gpsListener;
    private static ExecutorService backgroundExecutor;
    private static byte[] pendingAudio = null;
  
    private class KeyboardHeighterDialog extends Dialog
    {
        View heighterView;
      
        KeyboardHeighterDialog(Context context)
        {
            super(context); 

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The panel cannot be dismissed by touch or the back key, so it has to be closed from
            // code.
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            setTitle(null);
          
            setContentView(getLayoutInflater().inflate(R.layout.kbdheighter, null)); 
          
            Window window = getWindow();
            // A transparent full-width panel at the bottom, used to measure the soft keyboard
            if(window == null) return;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            heighterView = (View)findViewById(R.id.heighter);
            // Invisible but still laid out, so its position can be measured.
            heighterView.setAlpha(0.0f);
        }
      
        public int getKeyboardHeight()
        {
            // Stays null when the dialog had no window, because the constructor returns before
            // assigning it.
            if(heighterView == null) return 0;
          
            int[] location = new int[2];
            heighterView.getLocationOnScreen(location);
          
            // This is the screen Y of the view's bottom edge, not a height: a view at y=1500 with
            // height 0 gives 1500.
            return location[1] + heighterView.getHeight();
        }
    }

    // Returns the index of the first character that cannot be part of a number
    private static int skipNumber(String text,int index)
    {
        int length = text.length();

        while(index < length) {
            char ch = text.charAt(index);

            // '-' and '.' are accepted anywhere, so "1-2.3.4" counts as one run.
            // skipNumber("12.5km",0) returns 4, and an index at or past the end returns the
            // length.
            if(ch != '-' && ch != '.' && (ch < '0' || ch > '9')) return index;

            index++;
        }

        return length;
    }

    public static void showNotification(Context context,int nid, String header,String message) { 
        try { 
            // Request code 1 keeps this PendingIntent apart from the running notification's, which
            // uses 0. The flag value differs from API 31 on.
            PendingIntent contentIntent = PendingIntent.getActivity(context,1,
                                                                    new Intent(context,CityGuide.class),
                                                                    Build.VERSION.SDK_INT >= 31 ? 33554432 | 134217728 : 134217728);
            String channel = context.getString(R.string.default_notification_channel_id);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            c.g_2.b_2 builder = new c.g_2.b_2(context,channel);
            builder.k(R.drawable.notification_icon);
            builder.g(header);
            builder.f(message); 
            builder.j(1);
            builder.d(true);
            builder.l(soundUri); 
            builder.h(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
            builder.e(contentIntent);
            Notification notification = builder.a();
            
            // An extra flag is OR-ed in when DeviceInfo.allowClearNotification() returns false.
            if(!DeviceInfo.allowClearNotification()) { 
                notification.flags |= 0x20;
            } 
        
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
            if(manager != null) {
                // Reusing nid replaces the earlier notification with the same id. Any failure
                // while building or posting is ignored.
                manager.notify(nid,notification);
            } 
        } catch(Exception ex) {} 
    } 

    private void showRunningNotification()
    {
        // Nothing is posted while locationEnabled is set.
        if(locationEnabled) return;

        try {
            PendingIntent contentIntent = PendingIntent.getActivity(this,0,
                                                                    new Intent(this,CityGuide.class),
                                                                    Build.VERSION.SDK_INT >= 31 ? 33554432 | 134217728 : 134217728);
            c.g_2.b_2 builder = new c.g_2.b_2(this,getPackageName() + ".channel_id");
            builder.k(R.drawable.notification_icon);
            builder.g(getResources().getString(R.string.app_name));
            builder.f("Running");
            builder.e(contentIntent);
            Notification notification = builder.a();

            if(!DeviceInfo.allowClearNotification()) {
                notification.flags |= 0x20;
            }

            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if(manager != null) {
                // The fixed id means repeated calls update a single notification.
                manager.notify(14157,notification);
            }
        } catch(Exception ex) {}
    }

    private void cancelNotifications()
    {
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager != null) {
            manager.cancelAll();
        }
    }

    private void checkNetworkState()
    { 
        try { 
            if(d.c_2.a(this,"android.permission.ACCESS_NETWORK_STATE") != 0) {
            
                // Ask for the permission only once
                if(!hasPermissionFlag(16)) {
            
                    // The bit is set before the request, so even a refused request is not repeated
                    // for the life of the process; permissionFlags is static and kept only in
                    // memory.
                    setPermissionFlag(16);
            
                    c.c_2.d(this,new String[] {"android.permission.ACCESS_NETWORK_STATE"},16);
                }
            } else { 
                ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            
                OnSetNetworkState(NetworkHelper.getNetworkState(connManager));
            } 
        } catch(Exception ex) {} 
    } 

    private static String getInterfaceMac()
    {
        try { 
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        
            for(NetworkInterface intf:interfaces) {
            
                // Only the first interface named wlan0, in any letter case, is examined.
                if(intf.getName().equalsIgnoreCase("wlan0")) {
            
                    byte[] mac = null;
                
                    try { 
                        mac = intf.getHardwareAddress();
                    } catch(Exception ex) { 
                    } 
                
                    if(mac == null) return null;
                
                    StringBuilder buf = new StringBuilder();
                
                    for(byte aMac:mac) { 
                        // Formatter adds 256 to a negative Byte, so each byte prints as two hex
                        // digits: {0x0a,(byte)0xff} gives "0a:ff" once the trailing colon is
                        // removed. An empty address gives "".
                        buf.append(String.format(Locale.US,"%02x:",aMac)); 
                    }
                        
                    if(buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    } 
                
                    return buf.toString();
                } 
            } 
        } catch(Exception ex) { 
        } 

        return null;
    } 

    private static String getMacAddress(WifiManager wifiManager)
    {
        String macAddress = null;
        int state;
      
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
            if(wifiInfo != null) {
            
                macAddress = wifiInfo.getMacAddress();
            
                // This placeholder value is treated as no address, and the lookup falls through to
                // the interface and file readers.
                if(macAddress != null && !macAddress.equals("02:00:00:00:00:00")) {
                    return macAddress;
                } 
            } 
        
            state = wifiManager.getWifiState();
        
            // Wi-Fi has to be switched on for a while to read the hardware address
            if(state == WifiManager.WIFI_STATE_DISABLED && !WifiHelper.setWifiEnabled(wifiManager,true)) { 
                return null;
            } 
            
            macAddress = getInterfaceMac();
            
            if(macAddress == null) {
                try {
                    // Only the first line of the file is used.
                    BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
                
                    macAddress = reader.readLine();
            
                    reader.close();
                } catch (Exception ex) {
                }  
            }
        } catch(Exception ex) {
            return macAddress;
        } 
        
        // Wi-Fi is switched back off only if it was disabled on entry. Reaching here means state
        // was assigned, because every earlier failure returns from the catch.
        if(state == WifiManager.WIFI_STATE_DISABLED) { 
            try {
                WifiHelper.setWifiEnabled(wifiManager,false);
            } catch(Exception ex) {
            }
        } 
        
        return macAddress;
    } 

    private void setVolume(int percent)
    {
        // The factor is clamped to 0..1 even though percent itself is not; the stream branch
        // clamps separately against maxLevel.
        volume = (float)(percent * 0.01);

        if(volume > 1.0f) {
            volume = 1.0f;
        } else if(volume < 0.0f) {
            volume = 0.0f;
        }

        String message;

        if(!useMediaPlayer) {

            // The music stream keeps its system level; only the stored factor changes and nothing
            // is logged.
            if(audioStream == AudioManager.STREAM_MUSIC) return;

            AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            if(manager == null) return;

            int level = 1;

            if(percent == 0) {
                level = 0;
            } else {
                int maxLevel = manager.getStreamMaxVolume(audioStream);
                // Integer scaling truncates. With a maximum of 15, 50% gives 7 and 5% gives 0,
                // which stays at level 1 so a nonzero percent never mutes the stream. 200% gives
                // 30 and is capped at 15.
                int scaled = maxLevel * percent / 100;

                if(scaled != 0) {
                    level = scaled > maxLevel ? maxLevel : scaled;
                }
            }

            manager.setStreamVolume(audioStream,level,0);

            message = "stream[" + audioStream + "] volume " + level + "/" + manager.getStreamMaxVolume(audioStream) + " (" + percent + "%)";
        } else {
            MediaPlayer player = mediaPlayer2;

            if(player == null) return;

            player.setVolume(volume,volume);

            message = "player volume " + String.format(Locale.US,"%.2f",volume) + " (" + percent + "%)";
        }

        writeLog(message);
    }

    private static boolean hasPermissionFlag(int id)
    {
        // id is a bit mask; with several bits set this is true when any one of them is set.
        return 0L != (permissionFlags & id);
    } 

    private static void setPermissionFlag(int id)
    {
        permissionFlags |= id;
    } 

    private void logError(String message)
    {
        // Shows the message in a modal dialog with one OK button; nothing is written to a log.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok,null);
        builder.setCancelable(false);
        builder.create().show();
    } 
    
    private void showLocationRationale()
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                // The request is made only after the user acknowledges the explanation, with
                // request code 1.
                c.c_2.d(CityGuide.this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION},1);
            } 
        };
                            
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            
        builder.setMessage(DeviceInfo.isRussian() ? 
            "Данное приложение использует фоновое определение местоположения для навигации и ведения по маршруту." : 
            "This application will use location in the background for navigation and routing."); 
        builder.setNeutralButton(R.string.ok,listener);
        builder.setCancelable(false);
        builder.create().show();
    } 

    private void showError(String message)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                appExiting = true;
                finish();
                // The process is ended right after finish(), so nothing queued after this runs.
                System.exit(0);
            } 
        };
        
        // isExiting() turns true as soon as the dialog appears, before the user presses Exit.
        commandState = 0;
        
        cancelNotifications();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(message);
        builder.setNeutralButton(R.string.exit,listener);
        builder.setCancelable(false);
        builder.create().show();
    } 
    
    public static native void OnNativeDevCompasLean(double dir, double data);    
    public static native void OnSetSystemLanguage(String language);
    public static native void OnSetDeviceData(int x,int y,double density,String text,String text2,String text3,int width,int height);
    public static native void OnReapplicate(String path,int height,int flags);
    public static native void OnSetEditText(String text);
    public static native void OnExtCommand(String command);

    public static native void OnNativeInitialize();
    public static native int OnNativePaint(int[] buffer,int viewState,int renderMode);
    public static native void ReleaseNativePaint();
    public static native void ReleaseCommand();
    public static native void WaitCommand();
    public static native String OnGetCommand();

    public static native void OnSetToken(int token,int accessToken,String url);
    public static native void OnNativeGPS(double latitude,double longitude,double altitude,double speed,int hour,int minute,int second,int direction,int satellites,int state);
    public static native void OnNativeSystemMessage(int message,int param1,int param2,int param3,int param4,double x,double y,double x2,double y2);
    public static native String OnGetEditText();
    public static native void OnSetNativeWindow(Object surface);
    public static native void OnSoundData(byte[] data,int data2,int state,int data3);
    public static native void OnHttpRequestData(int request,byte[] data,int offset,int size);
    public static native void OnSetMapPathes(String pathes);
    public static native void OnRoutesData(byte[] data,int state,String fullLabel);
    public static native void OnSetNetworkState(int state);
    public static native void SetAPIVesrion(int version);

    private void runTask(int request,String label,String data)
    {
        // The executor is static and created on first use, so it outlives this activity and is
        // shared by every instance. A cached pool runs tasks concurrently with no ordering between
        // them.
        if(backgroundExecutor == null) backgroundExecutor = Executors.newCachedThreadPool();
        
        backgroundExecutor.execute(new HttpDownloadTask(request,label,data));
    } 

    private void initCommandHandler()
    {
        // The handler binds to the looper of the thread that first calls this, and is built once
        // per process.
        if(commandHandler != null) return;

        commandHandler = new Handler();
        commandRunnable = new Runnable() {
            @Override
            public void run()
            {
                if(logPath != null) {
                    // Measured from commandStartTime; reported only when a log path is set and the
                    // wait exceeds 500 ms.
                    long delay = System.currentTimeMillis() - commandStartTime;

                    if(delay > 500L) {
                        writeLog("*** delay " + delay + " ms");
                    }
                }

                // Process every command queued by the native side
                while(true) {
                    // The queue is drained in one pass, and a null command ends this run.
                    String command = OnGetCommand();

                    if(command == null) return;

                    handleCommand(command);
                }
            }
        };
    }

    public static boolean isExiting()
    {
        return commandState == 0;
    }

    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch(Exception ex) {}
    }

    private boolean isGpsEnabled()
    {
        // Any failure reads as disabled.
        boolean enabled = false;

        try {
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

            if(manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                enabled = true;
            }
        } catch(Exception ex) {}

        return enabled;
    }

    private void startSpeechRecognition()
    {
        if(speechAvailable) {
            try {
                Package pkg = getClass().getPackage();

                // Returning here sends no error command and leaves speechStartTime unchanged.
                if(pkg == null) return;

                InfoDialog2 dialog = infoDialog2;

                if(dialog != null) {
                    dialog.dismiss();
                }

                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("calling_package",pkg.getName());
                intent.putExtra("android.speech.extra.PROMPT",recognitionPrompt);
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL","free_form");
                intent.putExtra("android.speech.extra.MAX_RESULTS",16);

                // Set before the activity starts so isSoundBlocked holds sound back until a result
                // arrives or the minute runs out.
                speechStartTime = System.currentTimeMillis();

                // The result comes back through onActivityResult with this request code, so the
                // two have to stay in step.
                startActivityForResult(intent,49630);
            } catch(Exception ex) {}

            return;
        }

        // Without speech support the request is answered at once with an error command.
        speechStartTime = 0L;

        sendCommand("cgcmd speechrecognize ERROR_NOT_SUPPORTED");
    }

    // True while speech recognition, another recognizer or audio is busy, or a phone call is active
    private boolean isSoundBlocked()
    {
        if(!isSpeechActive() && !recognizerBusy && !audioBusy) {
            try {
                TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                // A missing TelephonyManager counts as busy, while an exception while asking
                // counts as free.
                return manager == null || manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            } catch(Exception ex) {
                return false;
            }
        }

        return true;
    }

    private void stopSpeechRecognition()
    {
        SpeechRecognizer recognizer = speechRecognizer;

        if(recognizer == null) return;

        speechStartTime = 0L;

        // The timestamp is cleared first, so sound is unblocked even if stopListening throws.
        recognizer.stopListening();
    }

    // A recognition request older than a minute is treated as finished
    private boolean isSpeechActive()
    {
        // Reading this has a side effect: a timestamp older than 60 s is cleared, so a recognition
        // that never reported back stops blocking sound after a minute.
        if(speechStartTime > 0L && System.currentTimeMillis() - speechStartTime > 60000L) {
            speechStartTime = 0L;
        }

        return speechStartTime > 0L;
    }

    private boolean setLocationTracking(boolean enabled)
    {
        try {
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
            if(manager == null) return false;
        
            if(!enabled) {
        
                if(gpsListener != null) { 
                    manager.removeUpdates(gpsListener);
                    gpsListener = null;
                }
                
                onLocationState(false);
                
                lastLocation = null;
                lastFixTime = 0;
                
                return true;
            } else onLocationState(true);
            
            // An existing listener means tracking is already registered, so it is not registered
            // again, although onLocationState(true) has already been reported.
            if(gpsListener != null) return true;
            
            lastLocation = null;
            lastFixTime = 0;
            
            gpsListener = new GpsListener();
        
            int trackingMode = 0;
            String message = "";

            try {
                if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS updates come with no minimum time or distance; the network provider
                    // below is limited to one per 1000 ms. Bit 0x01 marks GPS and 0x02 network.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,gpsListener);
                
                    trackingMode |= 0x01;
                } else message = message + "\nGPS: disabled";
            } catch(SecurityException ex) {
                message = message + "\nGPS: " + ex.getLocalizedMessage();
            } catch(Exception ex) {
                message = message + "\nGPS: " + ex.getLocalizedMessage();
            } 

            try {
                if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { 
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000,0,gpsListener); 
                    trackingMode |= 0x02;
                } else message = message + "\nA-GPS: disabled";
            } catch(SecurityException ex) {
                message = message + "\nA-GPS: " + ex.getLocalizedMessage();
            } catch(Exception ex) {
                message = message + "\nA-GPS: " + ex.getLocalizedMessage();
            }
            
            // A line is logged only when at least one provider failed, since 0x03 means both
            // registered.
            if(logWriter != null && trackingMode != 0x03) {
        
                try {
                    String timestamp = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US).format(new Date());
                
                    if(trackingMode == 0) {
                        timestamp += "GPS failure:\r" + message;
                    } else if(trackingMode == 1) {
                        timestamp += "GPS is On:\r" + message;
                    } else if(trackingMode == 2) {
                        timestamp += "A-GPS is On:\r" + message;
                    } 
                
                    logWriter.write(timestamp + "\r\n");
                    logWriter.flush();
                } catch(Exception ex) {} 
            } 
            
            if(trackingMode != 0) { 
                // Only the network provider works, so the user is shown why GPS is missing, but
                // tracking still counts as started.
                if(trackingMode == 2) {
                    Toast.makeText(this,"GPS error: " + message,Toast.LENGTH_LONG).show();
                } 
                
                return true;
            } 
    
            // Neither provider registered: the unused listener is dropped and the state reported
            // off, so the next call starts from scratch.
            gpsListener = null;
            
            onLocationState(false);
        
            lastLocation = null;
            lastFixTime = 0;
        
            Toast.makeText(this,"GPS error: " + message,Toast.LENGTH_LONG).show();
        } catch(Exception ex) { 
        } 
        
        return false;        
    } 

    private static String formatCoordinates(double latitude,double longitude)
    {
        // The sign becomes the hemisphere letter, with five decimals and a dot from Locale.US:
        // (55.75, -37.6) gives " {N55.75000 W37.60000}".
        return (latitude < 0.0 ? String.format(Locale.US," {S%.5f",-latitude) : String.format(Locale.US," {N%.5f",latitude))
             + (longitude < 0.0 ? String.format(Locale.US," W%.5f}",-longitude) : String.format(Locale.US," E%.5f}",longitude));
    }

    // flags: 8 updates the edited text, bit 1 shows the keyboard, otherwise it is hidden
    private void setKeyboardState(int flags,String text,int cursor)
    {
        int editFlag = flags & 8;

        try {
            // Bit 8 takes precedence over bit 1, and a negative cursor leaves the text untouched.
            if(editFlag == 8) {

                if(text == null || text.length() == 0) {
                    text = "";
                }

                if(cursor >= 0) {
                    setInputText(text,cursor);
                }
            } else if((flags & 1) == 0) {

                // A negative inputMode skips the inline keyboard; the info dialog is dismissed in
                // either case, and its listener clears the field.
                if(inputMode >= 0) {
                    inputMode = 0;

                    updateInputView(mapView);

                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mapView.getWindowToken(),0);
                }

                InfoDialog2 dialog = infoDialog2;

                if(dialog != null) {
                    dialog.dismiss();
                }
            } else {
                Dialog dialog = infoDialog2;

                if(dialog != null) {
                    // The listener is removed first, so this forced dismissal neither sends 807
                    // nor nulls the field that a new dialog is about to take.
                    dialog.setOnDismissListener(null);
                    infoDialog2.dismiss();
                    infoDialog2 = null;
                }

                updateSystemUi(false);

                if(inputMode >= 0) {
                    inputMode = 1;

                    updateInputView(mapView);

                    final InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    // A refused request is retried once after 300 ms.
                    if(!keyboard.showSoftInput(mapView,0)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                keyboard.showSoftInput(mapView,0);
                            }
                        }, 300L);
                    }

                    // Inline input replaces the dialog here.
                    return;
                }

                (infoDialog2 = new InfoDialog2(this,currentText,cursorPosition)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        // Only the dialog currently held in infoDialog2 sends 807 and clears the
                        // field, so a replaced dialog dismissed late cannot wipe out its
                        // successor.
                        if(dialogInterface == infoDialog2) {
                            OnNativeSystemMessage(807,0,0,0,0,0.0d,0.0d,0.0d,0.0d);

                            infoDialog2 = null;
                        }
                    }
                });

                infoDialog2.show();
            }
        } catch(Exception ex) {}
    }

    private static void processSound()
    {
        if(audioPlayback == null) return;

        while(true) {
            // Every pending buffer goes to the playback thread; with no playback thread nothing is
            // read.
            byte[] data = GetSound();

            if(data == null) return;

            audioPlayback.write(data);
        }
    }
}
