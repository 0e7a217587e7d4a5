package net.galrevik.cityguide;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.billing.BillingManager;

import net.galrevik.geonet.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

// CityGuide

public class CityGuide extends Activity
{
  private class KeyboardHeighterDialog extends Dialog
  {
    KeyboardHeighterDialog(Context context) {
      super(context);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setCanceledOnTouchOutside(false);
      setCancelable(false);
      setTitle(null);
      setContentView(getLayoutInflater().inflate(R.layout.kbdheighter, null));

      Window win = getWindow();
      if (win != null) {
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setBackgroundDrawable(new ColorDrawable(0));
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setGravity(Gravity.BOTTOM);
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View dv = win.getDecorView();
        dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        heighterView = findViewById(R.id.heighter);
        heighterView.setAlpha(0.0f);
      }
    }

    public int getKeyboardHeight() {
      if (heighterView == null) return 0;
      int[] location = new int[2];
      heighterView.getLocationOnScreen(location);
      return location[1] + heighterView.getHeight();
    }

    View heighterView;
  }

  private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
  private float lastY;
  private float touchStartX;
  private float touchStartY;
  private float gestureScale2;
  private int gestureState2;
  private InfoDialog2 infoDialog2 = null;
  private InfoDialog infoDialog;
  private boolean active;
  private static MediaPlayer mediaPlayer;
  private static String radioError;
  private static String radioUrl;
  private static String dataDir;
  private static String selectFileDir;
  private static Handler mainHandler;
  private static int pendingRequestCode;
  static AudioFocusRequest audioFocusRequest;  // audio focus stuff
  private static BillingManager activityResultHandler;
  public static String buyMapCommand;
  public static String buyMapDetail;
  private static int savedOrientation = -1;
  public static int audioStream = AudioManager.STREAM_MUSIC;
  private static String mediaFilePath = null;
  private static String pendingCommand = null;
  private static Uri pendingMediaUri = null;
  private static MediaPlayer mediaPlayer2;
  private static String emailAttachment = null;
  private static long gpsTimestamp;
  private static boolean gpsPaused;
  private static boolean gpsPending;
  private static long lastGcTime;

  private final static Object lock = new Object();
  private static AudioPlaybackThread audioStreamIndex = null;
  private static boolean audioBusy = false;
  private static int counter = 0;

  private static float volume = 1.0f;

  private static String debugLogPath;

  private void processCommand(String s) {
    if (s == null) return;
    if (s.equals("Minimize")) {
      if (gpsPaused) setActive(false);
      moveTaskToBack(false);
      return;
    }
    if (s.startsWith("GPSOn")) {
      gpsPaused = (s.contains("pause1"));
      gpsTimestamp = System.currentTimeMillis();
      setActive(true);
      return;
    }
    else if (s.equals("GPSOff")) {
      setActive(false);
      gpsTimestamp = 0;
      return;
    }
    if (s.equals("Orientation-On")) {
      toggleOrientationLock(true);
      return;
    }
    else if (s.equals("Orientation-Off")) {
      toggleOrientationLock(false);
      return;
    }
    if (s.equals("Orientation-User")) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      savedOrientation = getRequestedOrientation();
      return;
    }
    if (s.equals("Orientation-Landscape")) {
      return;
    }
    if (s.equals("Orientation-Portrait")) {
      return;
    }
    if (s.startsWith("WWW ")) {
      String url = s.substring(4);
      Intent www = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(www);
      return;
    }
    if (s.startsWith("PHONE ")) {
      try {
        String url = "tel:" + s.substring(6);
        Intent msg = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        startActivity(msg);
      }
      catch (Exception ex) {
        String errMsg = ex.getLocalizedMessage();
        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (s.startsWith("EMAIL ")) {
      //-- extract addressees, filepath (if any) from parameter
      try {
        s = s.substring(6);
        String[] args = s.split("\\|", 3);  // receiver text [path]
        int n = args.length;

        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.setType("plain/text");
        if (n>0) {
          if (args[0].length()>1)
            msg.putExtra(Intent.EXTRA_EMAIL, new String[] {args[0].trim()});
          if (n>1) {
            msg.putExtra(Intent.EXTRA_TEXT, args[1]);
            if (n>2) {
              File file = new File(args[2]);
              if (!file.exists()) {
                Toast.makeText(this, "Cannot find file\n"+args[2], Toast.LENGTH_LONG).show();
              }
              else {
                emailAttachment = args[2];  // copy path to glob. var
                Uri msgUri = FileProvider.getUriForFile(this, getPackageName()+".provider", file);
                msg.putExtra(Intent.EXTRA_STREAM, msgUri);
              }
            }
          }
        }

        String cMesg = getResources().getString(R.string.app_name);
        msg.putExtra(Intent.EXTRA_SUBJECT, "From "+cMesg+" user");
        if (emailAttachment == null)
          startActivity(Intent.createChooser(msg, "Send mail..."));
        else
          startActivityForResult(Intent.createChooser(msg, "Send mail..."), 57761);
      }
      catch (Exception e) {
        String emsg = e.getLocalizedMessage();
        Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
      }
      return;
    }

    if (s.equals("OpenHWKeysInput")
    ||  s.equals("CloseHWKeysInput")) {
      //-- do nothing
      return;
    }
    if (s.equals("BackLightOn")
    ||  s.equals("BackLightOff")) {
      //-- do nothing
      return;
    }
    if (s.equals("SYSICONAdd")
    ||  s.equals("SYSICONDelete")) {
      //-- do nothing
      return;
    }
    if (s.startsWith("Palette")) {
      //-- do nothing
      return;
    }
    if (s.startsWith("Volume ")) {
      int vol = Integer.parseInt(s.substring(7));
      setVolume(vol);
      return;
    }
    if (s.equals("vibrate")) {
      //-- do nothing
      return;
    }
    if (s.startsWith("msg")) {
      logError(s.substring(3));
      return;
    }
    if (s.startsWith("toastlong ")) {
      String t = s.substring(10);
      Toast.makeText(this, t, Toast.LENGTH_LONG).show();
      return;
    }
    if (s.startsWith("toastshort ")) {
      String t = s.substring(11);
      Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
      return;
    }
    if (s.startsWith("Notification+")) {
      try {
        String [] args2 = s.substring(13).split("\\|", 3);  // iconID, title, message
        if (args2.length==3) showNotification(this, Integer.parseInt(args2[0]), args2[1], args2[2]);
      }
      catch (Exception ex) {
        // ignore malformed notification
      }
      return;
    }
    if (s.startsWith("Notification-")) {
      cancelNotification(Integer.parseInt(s.substring(13)));
      return;
    }
    if (s.startsWith("buymap ")) {
      if (!BuildFlags.isReady()) return;

      if (BuildFlags.isAllowed()) logBilling("command: " + s);

      buyMapCommand = s.substring(7);

      if (buyMapCommand.compareToIgnoreCase("restore")==0)
      {
        buyMapCommand = null;
        if (activityResultHandler != null) {
          activityResultHandler.queryPurchases(1);
        }
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 1, BuildFlags.isDisabled());
        }
        return;
      }
      if (buyMapCommand.compareToIgnoreCase("updlics")==0)
      {
        buyMapCommand = null;
        if (activityResultHandler != null) {
          activityResultHandler.queryPurchases(2);
        }
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 2, BuildFlags.isDisabled());
        }
        return;
      }
      if (buyMapCommand.startsWith("details ")) {
        buyMapDetail = buyMapCommand.substring(8);
        buyMapCommand = null;
        if (activityResultHandler != null) {
          activityResultHandler.queryPurchases(0x0A11);
        }
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 0xA11, BuildFlags.isDisabled());
        }
        return;
      }

      PackageManager pm = getPackageManager();
      if (pm != null) {
        for (int j = 0; ; j++)
        {
          char[] bytes = GetLPN(j);
          if (bytes == null) {
            break;
          }
          try {
            String sLP = new String(bytes);
            PackageInfo pi = pm.getPackageInfo(sLP, 0);
            if (pi != null) {
              int securityIndex = (int)(System.currentTimeMillis() / 1000);
              OnReapplicate(buyMapCommand, securityIndex, -1000);
              return;
            }
          }
          catch (Exception ex) {
            // package not installed
          }
        }
      }

      if (isNetworkAvailable()) {
        //-- start billing stuff
        int p = buyMapCommand.indexOf(':');
        if (p >= 0) {
          buyMapDetail = buyMapCommand.substring(p+1);
          buyMapCommand = buyMapCommand.substring(0, p);  // returns substring excluding character at position P
        }
        else {
          buyMapDetail = null;
        }

        if (activityResultHandler != null)
          activityResultHandler.launchPurchase(this);
        else {
          activityResultHandler = new BillingManager(this, BuildFlags.getKeyData(), 0, BuildFlags.isDisabled());
        }
        return;
      }
      else {
        String noInetMsg = (BuildFlags.isRussian()?
            "Нет подключения к Интернету!":
            "No Internet \u0421onnection!");
        Toast.makeText(this, noInetMsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (s.length() > 9 && s.substring(0, 9).equalsIgnoreCase("SwitchTo ")
    && !s.endsWith("_MD"))
    {
      String pkgname = null;
      try {
        String path = dataDir + "/taxiterminal.ini";
        BufferedReader reader = new BufferedReader(new FileReader(path));
        for (;;) {
          String line = reader.readLine();
          if (line != null) {
            if (line.startsWith("#")) continue;
            pkgname = line.trim();
          }
          reader.close();
          break;
        }
      }
      catch (Exception _ex) {
        // do nothing
      }

      if (pkgname == null) {
        int i1 = s.indexOf(':', 9);
        if (i1 > 0) {
          pkgname = s.substring(9, i1).trim();
        }
        else {
          pkgname = s.substring(9).trim();
        }
      }
      try {
        Intent runner = new Intent(Intent.ACTION_SEND);
        runner.setPackage(pkgname);
        startActivity(runner);
      }
      catch (Exception ex) {
        String errMsg = ex.getLocalizedMessage();
        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (s.equals("SpeechRecognize")) {
      startSpeechRecognition();
      return;
    }
    if (s.equals("SpeechRecognizeStop")) {
      stopSpeechRecognition();
      return;
    }
    if (s.startsWith("UseMPlayer ")) {
      gpsPending = (Integer.parseInt(s.substring(11)) > 0);
      appendDebugLog("player="+(gpsPending? "yes": "no"));
      return;
    }
    if (s.startsWith("AudioStream")) {
      //-- switch audio stream
      int a = -1;
      switch (s.charAt(11)) {
        case '1': a=1; break;
        case '2': a=2; break;
        case '3': a=3; break;
        case '4': a=4; break;
        case '5': a=5; break;
      }
      if (a>=0 && a!=audioStream) {
        bufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioStream = a;
        if (mediaPlayer2 != null) {
          mediaPlayer2.release();
          mediaPlayer2 = null;
        }
        mainHandler = null;
        s = "AudioStream " + audioStream + " " + bufferSize + " player="+(gpsPending? "yes": "no");
        appendDebugLog(s);
        int vol = (int)(volume * 100.0f);
        setVolume(vol);
      }
      return;
    }
    if (s.startsWith("kbd 8 ")) {
      s = s.substring(6);
      updateInputDialog(8, s, -1);
      return;
    }
    if (s.startsWith("kbd ")) {
      String[] args = s.split(" ", 4);
      int number = args.length;
      if (number > 1) {
        int code = Integer.parseInt(args[1]);
        String text = ((number > 2)? args[2]: null);
        updateInputDialog(code, text, -1);
      }
      return;
    }
    if (s.equals("EditTextChanged")) {  // get data from EditText
      s = OnGetEditText();
      if (s != null) {
        int position = Integer.parseInt(s.substring(0, 4));
        s = s.substring(5);
        updateInputDialog(8, s, position);
      }
      return;
    }
    if (s.equals("StartSounder")) {
      startRecording(0);
      return;
    }
    if (s.startsWith("StartSounderStream ")) {
      startRecording(24576);
      return;
    }
    if (s.equals("StopSounder")) {
      closeLogs();
      return;
    }
    if (s.equals("StartSoundPlay")) {
      startWorker();
      return;
    }
    if (s.equals("SoundPlay")) {
      playSoundLoop();
      return;
    }
    if (s.equals("StopSoundPlay")) {
      stopWorker();
      return;
    }
    if (s.equals("GetMediaFile")) {
      openGallery();
      return;
    }
    if (s.equals("OpenGLReady")) {
      //-- do something after initializing GL render
      if (pendingCommand != null) {
        String res = pendingCommand;
        pendingCommand = null;
        appendTraceLog(res);
        OnExtCommand(res);
      }
      if (pendingMediaUri != null) {
        importMedia(pendingMediaUri);
        pendingMediaUri = null;
      }
      if (mediaFilePath != null) {
        final String cmd = "cgcmd mediafile " + mediaFilePath;
        handleCommand(cmd);
        mediaFilePath = null;
      }
      return;
    }
    if (s.equals("GetCameraFile")) {
      openCamera();
      return;
    }
    if (s.startsWith("SendToMessanger ")) {
      String msg = s.substring(16);
      shareText(msg);
      return;
    }
    if (s.equals("RunGC")) {
      long now = System.currentTimeMillis();
      if (now - lastGcTime > 1000) {
        lastGcTime = now;
        System.gc();
        now = System.currentTimeMillis();
        if ((now - lastGcTime)>500)
          appendLog("*** GC " + (now - lastGcTime) + " ms", true);
      }
      return;
    }
    if (s.startsWith("Compass ")) {
      int num = Integer.parseInt(s.substring(8));
      setPollInterval(num);
      return;
    }
    if (s.equals("SetNetworkState")) {
      checkNetworkState();
      return;
    }
    if (s.startsWith("2ClipBoard ")) {
      Intent share = new Intent();
      share.setAction(Intent.ACTION_SEND);
      share.putExtra(Intent.EXTRA_TEXT, s.substring(11));
      share.setType("text/plain");
      startActivity(share);
      return;
    }
    if (s.equals("FromClipBoard")) {
      ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        ClipData cd = clipboard.getPrimaryClip();
        if ((cd != null) && cd.getItemCount() > 0) {
          CharSequence text = cd.getItemAt(0).getText();
          if (text != null) {
            s = text.toString();
            OnSetEditText(s);
          }
        }
      }
      return;
    }
    if (s.startsWith("InetRadio")) {
      //-- start/stop InetRadio
      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }
      else if (s.equals("InetRadio*noInet")) {
        s = (BuildFlags.isRussian()? "Интернет в программе отключен": "Program is off-line");
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
      }
      else {
        Runnable rn = new Runnable() {
          public void run() {
            try {
              mediaPlayer = new MediaPlayer();
              mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                  String errMsg = String.format(Locale.US, "Media Player error: %d/%d", what, extra);
                  if (radioError != null) errMsg += "\n" + radioError;
                  Toast.makeText(CityGuide.this, errMsg, Toast.LENGTH_LONG).show();
                  return false;
                }
              });
              mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer _mp) {
                  if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
                  radioError = null;
                }
              });
              DisplayHelper.setPlayerStream(mediaPlayer);
              Uri uri= Uri.parse(radioUrl==null? "http://stream.citywave.example:8000/std-mp3": radioUrl);
              mediaPlayer.setDataSource(CityGuide.this, uri);
              mediaPlayer.prepare();
            }
            catch (Exception ex) {
              radioError = ex.getLocalizedMessage();
            }
            if (mediaPlayer != null) mediaPlayer.start();
          }
        };

        radioError = null;
        radioUrl = null;

        //-- read the file contents
        String radioTitle = null;
        try {
          //-- user may choose an URL for his radiostation
          BufferedReader istr2 = new BufferedReader(new FileReader(dataDir+"/inetradio.txt"));
          String line;
          while ((line=istr2.readLine()) != null) {
            if (line.startsWith("http")) {
              radioUrl = line;
              break;
            }
            radioTitle = line;
          }
          istr2.close();
        }
        catch (Exception ex) {
          radioUrl = null;
        }
        if (radioUrl == null) {
          radioTitle = "CITYWAVE";
        }
        else if (radioTitle == null) {
          radioTitle = (BuildFlags.isRussian()? "интернет-радио": "Internet Radio");
        }
        else {
          if (radioTitle.length() > 32) radioTitle = radioTitle.substring(0, 32) + "...";
        }
        String msg2 = (BuildFlags.isRussian()? "Запуск ": "Starting ") + radioTitle + (BuildFlags.isRussian()? "\nБуферизация...": "\nBuffering...");
        Toast.makeText(this, msg2, Toast.LENGTH_LONG).show();
        Thread thu = new Thread(rn);
        thu.start();
      }
      return;
    }
    if (s.startsWith("SelectFileDlg")) {
      String title = (s.length() == 13? null: s.substring(14));
      new FileBrowser(selectFileDir, title).show2();
      return;
    }
    if (s.startsWith("LoadRouteData")) {
      String type = (s.length() == 13? null: s.substring(14));
      openFilePicker(type);
      return;
    }
    if (s.equals("LoadPLTData")) {
      openFilePicker(".plt");
      return;
    }
    if (s.equals("LoadGPXData")) {
      openFilePicker(".gpx");
      return;
    }
    if (s.startsWith("ExportTrack ")) {
      String content = s.substring(12);
      exportFile(content);
      return;
    }
    if (s.startsWith("ExportFile ")) {
      String content = s.substring(11);
      exportFile(content);
      return;
    }
    if (s.startsWith("ShowPDF ")) {
      try {
        String filename = s.substring(8);
        File pdf2 = new File(filename);
        Uri pdf = FileProvider.getUriForFile(this, getPackageName()+".provider", pdf2);
        Intent show = new Intent(Intent.ACTION_VIEW);
        show.setDataAndType(pdf, "application/pdf");
        show.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(show);
      }
      catch (Exception ex) {
        String emsg = ex.getLocalizedMessage();
        Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (s.startsWith("HttpRequest ")) {
      String[] args = s.split(" ", 4);
      int argsSize = args.length;
      if (argsSize > 2) {
        int reqID = Integer.parseInt(args[1]);
        String url = args[2];
        String body = (argsSize > 3)? args[3]: null;
        runTask(reqID, url, body);
      }
      return;
    }
    if (s.equals("PaymentOK")) {
      String token = (BuildFlags.isRussian()?
          "Оплата произведена":
          "Payment successfull");
      Toast.makeText(this, token, Toast.LENGTH_LONG).show();
      return;
    }
    if (s.equals("PaymentERR")) {
      String cancelMsg = (BuildFlags.isRussian()?
          "Оплата отменена":
          "Payment canceled");
      Toast.makeText(this, cancelMsg, Toast.LENGTH_LONG).show();
      return;
    }
    if (s.startsWith("Payment ")) {
      String[] args = s.split(" ", 2);
      if (args.length > 1) {
        s = args[1].replace('|', '~');
        args = s.split("~", 3);
        if (args.length == 3) {
          onDialogResult(args[0], args[1], args[2]);
          return;
        }
      }
      OnSetToken(192, -2, "*");
      Toast.makeText(this, "", Toast.LENGTH_LONG).show();
      return;
    }
    if (s.startsWith("3DSecure ")) {
      String[] args = s.split(" ", 2);
      if (args.length > 1) {
        onSpeechText(args[1]);
      }
      return;
    }
    if (s.equals("ShowWaitSpinner")) {
      setProgressDialogVisible(true);
      return;
    }
    if (s.equals("HideWaitSpinner")) {
      setProgressDialogVisible(false);
      return;
    }
    if (s.startsWith("ShowQRCode ")) {
      //-- do nothing
      return;
    }
    if (s.equals("ScanQRCode")) {
      //-- do nothing
      return;
    }
    if (s.contains("tick.")) {
      setCompassMode(60);
      return;
    }

    //-- time the sound playback only while the debug log is on
    int tint = 1;
    if (debugLogPath != null) tint = 201;
    long start = 0;
    if (tint > 200) start = System.currentTimeMillis();

    if (s.charAt(0) == '|') {
      String[] files = s.substring(1).split("\\|");
      for (int i = 0; i < files.length; i++) {
        String fna = files[i];
        if (i < files.length-1) fna = fna + "*";
        playWavFile(fna);
      }
    }
    else {
      playWavFile(s);
    }

    if (debugLogPath != null) {
      long tintl = System.currentTimeMillis() - start;
      if (tintl > 500) {
        s = "*** "+s+" elapsed "+tintl+" ms";
        appendDebugLog(s);
      }
    }
  }

  private static int bufferSize = 0;

}
///eof
