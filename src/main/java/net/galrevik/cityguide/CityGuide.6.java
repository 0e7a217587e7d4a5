package net.galrevik.cityguide;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.Toast;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity that routes the results of the speech, audio, image, email, billing, file-open and
 * export requests it starts, matching each by its request code.
 */
public class CityGuide extends Activity {
	private int gestureState2;
	
    private static String dataDir;
	private InfoDialog infoDialog;
	protected static boolean dialogShowing;
	private static String exportPath;
	static LocationService locationService = null;
	private static MediaPlayer mediaPlayer2;
	private int inputMode = -1;
	private static Billing.BillingManager activityResultHandler;
	private static String mediaFilePath = null;
	private static Uri pendingMediaUri = null;
	private static String emailAttachment = null;
	
	private static long speechStartTime = 0;
	private static int counter = 0;
	

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		return NetworkHelper.getNetworkType(cm) != 0;
	}
	
	public void cancelNotification(int type) {
		NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
		
		if (nm != null)
			nm.cancel(type);
	}

	protected byte[] readUriBytes(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			int dataSize = (int)in.available();
			byte[] buf = new byte[dataSize]; 
			DataInputStream dis = new DataInputStream(in);
			dis.readFully(buf); 
			dis.close();
			in.close();
			
			return buf;
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			
			return null;
		} 
	}

	protected void setProgressDialogVisible(boolean visible) {
		if (visible)
		{
			if (infoDialog == null) {
				infoDialog = new InfoDialog(this);
			}
						
			if (!dialogShowing && inputMode <= 0) {
				dialogShowing = true;				
				infoDialog.show();
			}			
		}
		else
		{
			if (infoDialog != null)
				infoDialog.dismiss();
		}
				
	}
	
	final private static int OPEN_FILE_REQUEST = 7845;
	private static String requiredExtension;
	
	protected void openFilePicker(String filter) {
		try {
			// Lowercased with Locale.US so the extension check on the chosen file ignores case and
			// does not depend on the device locale.
			requiredExtension = filter == null ? null : filter.toLowerCase(Locale.US);
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, OPEN_FILE_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	final private static int SPEECH_REQUEST_CODE = 49630;
	
	private static final Object lock = new Object();
	private static final int PICK_AUDIO_REQUEST = 49645;
	private static final int PICK_MEDIA_IMAGE_REQUEST = 6220;
	private static final int EMAIL_REQUEST = 57761;
	private static final int BILLING_ACTIVITY_REQUEST = 28177;
	private static final int PICK_EXPORT_PATH_REQUEST = 7846;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == SPEECH_REQUEST_CODE)
		{
			StringBuilder result = new StringBuilder();
			// Reply format: the prefix, a status word, then on OK each match on its own line, e.g.
			// "cgcmd speechrecognize OK\nfirst\nsecond".
			result.append("cgcmd speechrecognize ");
						
		    switch (resultCode)
		    {
		    	case RESULT_OK:
		    		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    		if (matches == null || matches.isEmpty()) {
		    			result.append("ERROR_NO_MATCH");
		    		}
		    		else {
		    			result.append("OK");
		    			for(int i=0; i<matches.size(); i++)
		    			{
		    				result.append("\n");
		    				result.append(matches.get(i));
		    			}
		    		}
		    		break;
		    	// A cancelled recognizer is reported the same way as no match.
		    	case RESULT_CANCELED:
		    	case RecognizerIntent.RESULT_NO_MATCH:
		    		result.append("ERROR_NO_MATCH");
		    		break;
		    	case RecognizerIntent.RESULT_AUDIO_ERROR:
		    		result.append("ERROR_AUDIO");
		    		break;
		    	case RecognizerIntent.RESULT_CLIENT_ERROR:
		    		result.append("ERROR_CLIENT");
		    		break;
		    	case RecognizerIntent.RESULT_NETWORK_ERROR:
		    		result.append("ERROR_NETWORK");
		    		break;
		    	case RecognizerIntent.RESULT_SERVER_ERROR:
		    		result.append("ERROR_SERVER");
		    		break;
		    }
		    
		    // Reset after every speech result, whatever its outcome.
		    speechStartTime = 0;
		    	    
		    handleCommand(result.toString());
		}
		else if (requestCode == PICK_AUDIO_REQUEST) {
			if (Activity.RESULT_OK == resultCode && data != null) {
				Uri audioUri = data.getData();
				if (audioUri != null)
				{
					Toast.makeText(this, DeviceInfo.isRussian() ? "Копирование медиа-файла..." : "Copying media-file...", Toast.LENGTH_SHORT).show();					
					// Only the URI is kept here; the copy the toast announces happens elsewhere.
					pendingMediaUri = audioUri;
				}
			}			
		}
		else if (requestCode == PICK_MEDIA_IMAGE_REQUEST) {
			// Forget the target path when the pick was cancelled or produced no file.
			if (Activity.RESULT_OK != resultCode || (mediaFilePath != null && !(new File(mediaFilePath).exists())))
				mediaFilePath = null;
		}
		else if (requestCode == EMAIL_REQUEST) {
			try {
				if (emailAttachment != null) {
					String fn = emailAttachment;				
					// Cleared before deleting so the attachment is deleted at most once; delete
					// failures are ignored.
					emailAttachment = null;				
					(new File(fn)).delete();
				}
			} catch (Exception e) {				
			}
		}
		else if (requestCode == OPEN_FILE_REQUEST) {
			if (Activity.RESULT_OK == resultCode) 
			{
				Uri currFileURI = data.getData();
				
				String path = currFileURI.getPath();
				// Name is the last path segment, e.g. "/docs/route.gpx" gives "route.gpx".
				int fndIndex = path.lastIndexOf('/');
				String routeFileName = path.substring(fndIndex+1);
				
				byte[] buf = null;
				
				if (requiredExtension == null) {
					buf = readUriBytes(currFileURI);
					
					// A failed read passes a null buffer with length 0.
					OnRoutesData(buf, buf!=null?buf.length:0, routeFileName);
					
					return;
				}
				
				// Suffix match on lowercase text, so "ROUTE.GPX" passes a filter of ".gpx".
				if (routeFileName.toLowerCase(Locale.US).endsWith(requiredExtension))
				{
					buf = readUriBytes(currFileURI);
					
					OnRoutesData(buf, buf!=null?buf.length:0, routeFileName);
					
					return;
				}
				
				String ext = requiredExtension.toUpperCase(Locale.US);
				Toast.makeText(this, DeviceInfo.isRussian() ?
				"Требуется файл с расширением "+ext:
				"File extension "+ext+" required", Toast.LENGTH_LONG).show();
			}
			
			// Reached on cancel or a wrong extension; "*" with no data tells the caller that no
			// file was loaded.
			OnRoutesData(null,0, "*");
		}
		else if (requestCode == BILLING_ACTIVITY_REQUEST) {
			if (activityResultHandler != null) {
				activityResultHandler.onActivityResult(this, resultCode, data);
			}
		}
		else if (requestCode == PICK_EXPORT_PATH_REQUEST) {
			if (Activity.RESULT_OK == resultCode) 
			{					
				InputStream in = null;
				OutputStream out = null;
				try {
					// Copy the exported file into the chosen document; temporary files are removed afterwards
					in = new FileInputStream(exportPath);
					Uri uri = data.getData();
					out = getContentResolver().openOutputStream(uri);
					byte[] buffer = new byte[4096];
					int read;
					// read returns -1 only at end of stream; a zero-length read just writes
					// nothing.
					while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
						out.write(buffer, 0, read);
					}
					
					in.close();
					in = null;
					
					out.close();
					out = null;
					// Only exports under dataDir/Tmp/ are deleted, compared case-insensitively,
					// e.g. "/data/app/tmp/a.kml" when dataDir is "/data/app".
					if (exportPath.toLowerCase(Locale.US).startsWith((dataDir+"/Tmp/").toLowerCase(Locale.US))) {
						(new File(exportPath)).delete();
					}
				} catch (Exception e) {
					// Close failures are ignored so the toast shows the original error.
					try {					
						if (out != null) out.close();
						if (in != null) in.close();
					}
					catch (Exception e2)
					{					
					}

					Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
