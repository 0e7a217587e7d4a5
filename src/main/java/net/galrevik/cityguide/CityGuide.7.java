package net.galrevik.cityguide;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import app.billing.BillingManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public
class CityGuide extends Activity
{
	private static int commandState= -1;
	private static int packVersion;
	private static ExecutorService backgroundExecutor;
	private static String label= "";
	private static String deviceId;
	private static boolean appExiting= true;
	private static FileWriter logWriter;
	private static MediaPlayer mediaPlayer;
	private static String dataDir;
	static String[] mapDirs;
	private static String debugLogPath;
	private static String extCmdLogPath;
	private static int licenceType;
	private static int surfaceHeight;
	private static String billingLogPath;
	private static int surfaceWidth;
	private static BillingManager activityResultHandler;
	private static int viewMode;
	private static int bitmapWidth;
	private static int bitmapHeight;
	private static float dpiScale= 3.5F;
	private static int savedOrientation= -1;
	private static int[] paintBuffer;
	private static Bitmap bitmap;
	private static GestureSurface mapView;
	private static MediaPlayer mediaPlayer2;
	private static boolean firstFix= true;
	private static Handler uiHandler;
	private static final Object syncLock= new Object();
	public static boolean locationEnabled= false;
	private static boolean stopped= false;
	private static int counter= 0;
	private static int eventCount= 0;
	private static boolean resumed= false;
	// runs the background task on a new thread
	private static final Handler workerHandler= new Handler(new Handler.Callback()
		{@Override
			public
			boolean handleMessage(
				Message message
				)
			{new Thread(new Runnable()
					{@Override
						public
						void run()
						{
							// Every message starts its own thread, so two messages run the task
							// concurrently.
							CityGuide.runBackgroundTask();
						}
					}).start();
				return true;
			}
		});
	static final Handler dataHandler= new Handler(new Handler.Callback()
		{@Override
			public
			boolean handleMessage(
				Message message
				)
			{
				// message.obj must be a byte[], or the cast throws.
				CityGuide.onDataMessage(message.what,(byte[])message.obj);
				return true;
			}
		});
	private static BroadcastReceiver batteryReceiver= null;
	private static String startupError;
	private boolean touchActive;
	private float lastTouchX;
	private float lastTouchY;
	private float startTouchX;
	private float startTouchY;
	private float touchDistance;
	private int touchCount;
	private SpeechRecognizer speechRecognizer;
	private AccelerometerListener compassListener;
	private int pointerId= -1;
	private final ServiceConnection gpsConnection= new ServiceConnection()
		{@Override
			public
			void onServiceConnected(
				ComponentName name,
				IBinder binder
				)
			{
				name.getClassName().endsWith("GPSService");
			}

			@Override
			public
			void onServiceDisconnected(
				ComponentName name
				)
			{
				name.getClassName().equals("GPSService");
			}
		};

	// running average over the last samples
	private class SmoothingFilter
	{
		final double[] values;
		int count;
		double average;

		SmoothingFilter(
			int size
			)
		{
			values= new double[size];
			count= 0;
			average= 0.0;
		}

		double add(
			double value
			)
		{
			// count grows to the capacity and then stays there; once full, the shift drops the
			// oldest value. size must be at least 1, or the copy length count-1 becomes -1.
			if(count<values.length)
				count++;
			System.arraycopy(values,0,values,1,count-1);
			values[0]= value;
			double sum= 0.0;
			for(int i= count; --i>=0;)
				sum+= CityGuide.normalizeDelta(values[i]-average);
			// average moves by the mean of the normalized differences from its previous value
			// rather than being recomputed from the raw values.
			average+= sum/count;
			return average;
		}

		void reset()
		{
			count= 0;
			average= 0.0;
		}
	}

	@Override
	protected
	void onCreate(
		Bundle savedInstanceState
		)
	{String licenseKey= "";
		super.onCreate(savedInstanceState);

		uiHandler= null;
		if(startupError!=null)
		{
			showError(startupError);
			return;
		}
		Locale locale= Locale.getDefault();
		Runtime.getRuntime().gc();
		if(savedOrientation>=0)
			setRequestedOrientation(savedOrientation);
		// Full setup runs only on a cold start; a recreated activity skips it and reuses the
		// static state.
		if(appExiting)
		{int[] varsInt= new int[2];
			{
				try
				{
					PackageInfo packageInfo= getPackageManager().getPackageInfo(getPackageName(),0);
					packVersion= NetworkHelper.getVersionCode(packageInfo);
					label= packageInfo.versionName;
				}
				catch(Exception e)
				{
					logError(e.getLocalizedMessage());
				}
			}
			SetAPIVesrion(Build.VERSION.SDK_INT);
			// data storage root
			if(BuildFlags.isActive())
			{
				try
				{
					File extdir= getExternalFilesDir(null);
					if(extdir==null)
						dataDir= null;
					else
					{
						dataDir= extdir.getAbsolutePath();
						// The trailing separator is stripped because every later path appends
						// "/name" to dataDir.
						if(dataDir.endsWith(File.separator))
							dataDir= dataDir.substring(0,dataDir.length()-1);
					}
				}
				catch(Exception e)
				{
					dataDir= null;
				}
			}
			if(dataDir!=null)
			{
				OnSetMapPathes(StorageHelper.describeStorage(this,dataDir));
			}
			else
			{
				dataDir= WifiHelper.getStorageAppDir();
				if(dataDir==null)
				{
					showError(getString(net.galrevik.geonet.R.string.sdcard_error));
					return;
				}
			}
			{
				// silence mode control
				String szFileName= dataDir+"/.silencer";
				File silencerFile= new File(szFileName);
				if(silencerFile.exists())
				{
					try
					{
						BufferedReader br= new BufferedReader(new FileReader(szFileName));
						String sBufr= br.readLine();
						if(sBufr!=null)
							counter= Integer.parseInt(sBufr,10);
						br.close();
					}
					catch(Exception e)
					{
					}
					// A first line outside 1..5000 becomes 300; if it cannot be read, the previous
					// counter is kept and checked the same way.
					if(counter<=0||counter>5000)
						counter= 300;
				}
			}
			loadVersionInfo(varsInt);
			// transfer files to new folder
			if(varsInt[0]!=packVersion&&varsInt[0]==0)
			{		try
				{
					String[] rootStrArray= StorageHelper.getExternalStorageRoots(this);
					if(rootStrArray==null||rootStrArray.length<1)
					{
						// no SD cards
						showError(getString(net.galrevik.geonet.R.string.sdcard_error));
						return;
					}
					// normalize mapdir path
					String dir= rootStrArray[0];
					// Wraps the root in separators, and the next line collapses doubles, e.g.
					// "/storage/x" becomes "//storage/x/" and then "/storage/x/".
					if(dir.length()>1)
					{
						dir= File.separator+dir+File.separator;
					}
					dir= dir.replaceAll(File.separator+File.separator,File.separator);
					String sPath= dir+getResources().getString(net.galrevik.geonet.R.string.app_name);
					File marker= new File(sPath+"/__notinuse__");
					// Skipped when the old folder is the current data folder, does not exist, or
					// already carries the marker.
					if(!dataDir.equals(sPath)&&new File(sPath).exists()&&!marker.exists())
					{String szFileName;
						{
							szFileName= dataDir+"/CGMaps/";
						}
						String oldPkg= "/android/data/"+getPackageName().toLowerCase(Locale.US);
						String oldSubmapsFolder= null;
						// create new settings.ini with new maps paths
						{
							String oldPath= sPath+"/settings.ini";
							String newPath= dataDir+"/settings.ini";
							String submapsLine;
							// The settings are rewritten only if the new file does not exist yet,
							// so a settings file already in dataDir is kept as it is.
							if(new File(oldPath).exists()&&!new File(newPath).exists())
							{
								try
								{
									BufferedReader reader= StorageHelper.openUtf16Reader(oldPath);
									BufferedWriter writer= StorageHelper.openUtf16Writer(newPath);
									while ((submapsLine=reader.readLine())!=null)
									{
										// Forces CRC32 to 1 on every copied settings file; lines
										// that already point at the package data path are copied
										// unchanged.
										if(submapsLine.startsWith("CRC32="))
											writer.write("CRC32=1");
										else if(submapsLine.startsWith("subset_mapsdir_web=")&&
											!submapsLine.toLowerCase(Locale.US).contains(oldPkg))
											writer.write("subset_mapsdir_web="+dataDir+"/CGMaps/");
										else if(submapsLine.startsWith("subset_mapsdir=")&&
											!submapsLine.toLowerCase(Locale.US).contains(oldPkg))
										{
											// 15 is the length of "subset_mapsdir=".
											oldSubmapsFolder= submapsLine.substring(15);
											int i= mapDirs!=null? mapDirs.length: 0;
											// Scans mapDirs from last to first and takes the first
											// match; with no match szFileName stays
											// dataDir+"/CGMaps/".
											while(i-->0)
											{
												if(oldSubmapsFolder.startsWith(mapDirs[i]))
												{szFileName= mapDirs[i]+ "Android/data/"+getPackageName().toLowerCase(Locale.US)+"/files/CGMaps";
													break;
												}
											}
											writer.write("subset_mapsdir="+szFileName);
										}
										else
											writer.write(submapsLine);
										// Every copied line is written with CRLF, whatever ending
										// the source used.
										writer.write("\r\n");
									}
									writer.flush();
									writer.close();
									reader.close();
								}
								catch(Exception e)
								{
									appendLog("cannot transfer settings.ini: "+e.getLocalizedMessage(),true);
								}
							}
						}
						// copy files to device folder
						boolean bMoved= true;
						File oldFolder= new File(sPath);
						String fileNames[]= oldFolder.list();
						if(fileNames!=null)
						{
							String name= File.separator;
							for(int i= fileNames.length; i-->0;)
							{String szExt= name+fileNames[i];
								if(fileNames[i].equalsIgnoreCase("MapsLic.bin")
										||fileNames[i].equalsIgnoreCase("filepack.ver")
										||fileNames[i].equalsIgnoreCase("PersSettings.dat")
										||fileNames[i].equalsIgnoreCase("CGProfile.bkm")
										||fileNames[i].equalsIgnoreCase("DictPOI.bxml")
										||fileNames[i].equalsIgnoreCase("ral.bin")
										||fileNames[i].equalsIgnoreCase("QM.dat")
										||fileNames[i].equalsIgnoreCase("roadcomp.dat")
										||fileNames[i].toLowerCase(Locale.US).startsWith("license."))
								{
									if(!new File(dataDir+szExt).exists()
									&&!copyFile(sPath+szExt,dataDir+name,fileNames[i]))
									{
										appendLog("cannot transfer "+fileNames[i],true);
										bMoved= false;
										continue;
									}
								}
							}
						}
						// transfer dirs: Routes, jams, tracks, CGMaps
						copyDirectory(sPath+"/Routes",dataDir+"/Routes",null);
						copyDirectory(sPath+"/jams",dataDir+"/jams",null);
						copyDirectory(sPath+"/tracks",dataDir+"/tracks",null);
						String extList[]= {".cgnet",".bkm"};
						if(oldSubmapsFolder!=null)
						{
							{
								if(!oldSubmapsFolder.endsWith(File.separator))
									oldSubmapsFolder+= File.separator;
							}
							copyDirectory(oldSubmapsFolder,szFileName,extList);
						}
						// When the submaps folder already is the old CGMaps folder it was copied
						// above, so it is not copied a second time.
						if(oldSubmapsFolder==null||!oldSubmapsFolder.equalsIgnoreCase(sPath+"/CGMaps/"))
							copyDirectory(sPath+"/CGMaps",dataDir+"/CGMaps/",extList);
						if(bMoved)
						{
							try
							{
								// The marker is written only when every listed file was copied or
								// already present; otherwise migration runs again on the next cold
								// start, and files already in dataDir are never overwritten.
								if(!marker.createNewFile())
									appendLog("cannot create __notinuse__: already exists",true);
							}
							catch(Exception e)
							{
								appendLog("cannot create __notinuse__: "+e.getLocalizedMessage(),true);
							}
						}
					}
				}
				catch(Exception e)
				{
					appendLog("transfer failure: "+e.getLocalizedMessage(),true);
				}
			}
			// read device id
			TelephonyManager telephonyManager= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			boolean bRedoLang= readDeviceIds(telephonyManager,varsInt);
			// Initialisation stops here even when no error is shown; appExiting stays true, so the
			// next onCreate repeats the whole setup.
			if(deviceId==null)
			{
				if (!hasDeviceId(2))
				{
					String sError= getString(net.galrevik.geonet.R.string.deviceid_error);
					if(BuildFlags.isLegacy()&&!BuildFlags.isBeforeQ())
					{sError=
					(BuildFlags.isRussian()?
						"После перезагрузки устройства невозможно определить MAC-адрес.\n"+
						"Необходимо хотя бы один раз включить Wi-Fi!\n"+
						"\n"+
						"MAC-address is not found. Switch on Wi-Fi please!":
						"MAC-address is not found. Switch on Wi-Fi please!");
					}
					showError(sError);
				}
				return;
			}
			// read licence key
			String sId= null;
			try
			{
				StringBuilder szFileName= new StringBuilder(dataDir);
				int iPos= deviceId.indexOf('|');
				// Only the part before the first '|' names the licence file, and only when '|' is
				// not at index 0; the suffix is 8 uppercase hex digits.
				if (iPos > 0)
					szFileName.append(String.format(Locale.US,"/license.%08X",
						GetLicFileExt(deviceId.substring(0,iPos))));
				else
					szFileName.append(String.format(Locale.US,"/license.%08X",GetLicFileExt(deviceId)));
				BufferedReader br= new BufferedReader(new FileReader(szFileName.toString()));
				String s= br.readLine();
				if (s!=null)
				{
					// The licence file must start with this exact header line, then the id, then
					// at least one more line; otherwise sId stays or becomes null.
					if(s.compareTo("MIT City Guide")==0)
					{
						sId= br.readLine();
						if(sId!=null)
						{
							sId= sId.replaceAll("-","");
							if(br.readLine()==null)
								sId= null;
						}
					}
				}
				br.close();
			}
			catch(Exception e)
			{
			}
			BufferedReader settingsReader;
			try
			{
				settingsReader= StorageHelper.openUtf16Reader(dataDir+"/settings.ini");
			}
			catch(Exception e)
			{
				settingsReader= null;
				licenseKey= null;
			}
			if(settingsReader!=null)
			{
				try
				{
					String s;
					while((s=settingsReader.readLine())!=null)
					{
						if(s.startsWith("LicenceKey="))
						{
							// 11 is the length of "LicenceKey="; dashes are dropped on both sides
							// before the case-insensitive compare.
							licenseKey= s.substring(11).replaceAll("-","");
							break;
						}
					}
					settingsReader.close();
				}
				catch(Exception e)
				{
				}
			}
			if(sId==null||licenseKey==null
				||sId.compareToIgnoreCase(licenseKey)!=0)
			{
				OnReapplicate("~upddeviceid",(int)(System.currentTimeMillis()/1000),1);
				// A "tmp" prefix gives type 1, any other non-empty key gives 2; an empty or
				// missing key leaves licenceType unchanged.
				if(licenseKey!=null&&licenseKey.length()>0)
					licenceType= licenseKey.toLowerCase(Locale.US).startsWith("tmp")? 1: 2;
			}
			// set screen DPI
			DisplayMetrics metrics= new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The smaller axis dpi is used; values outside 60..1024 fall back to densityDpi, then
			// to 160.
			dpiScale= metrics.xdpi<metrics.ydpi? metrics.xdpi: metrics.ydpi;
			if(dpiScale<60||dpiScale>1024)
			{
				dpiScale= metrics.densityDpi;
				if(dpiScale<60||dpiScale>1024)
					dpiScale= 160;
			}
			// Converts to pixels per millimetre, e.g. 160 dpi / 25.4 gives about 6.3.
			dpiScale= dpiScale/25.4f;
			OnSetSystemLanguage(locale.getLanguage());

			if(varsInt[0]!=packVersion)
			{
				if(!prepareAssets())
				{
					showError(getString(net.galrevik.geonet.R.string.sdcard_error));
					return;
				}
				bRedoLang= true;
			}

			if(bRedoLang)
				applyInitialMode(varsInt[1]);

			initMap();

			checkSpeechRecognizer();

			handleIntent(getIntent());

			if(BuildFlags.isReady())
			{try
				{
					String path= dataDir+"/log/";
					// The reader only checks that the file exists; billing logging is on only when
					// the file was created beforehand.
					BufferedReader br= new BufferedReader(new FileReader(path+"billing.txt"));
					br.close();
					billingLogPath= path+"billing.txt";
					logBilling("========== CG started ==========");
				}
				catch(Exception e)
				{
					billingLogPath= null;
				}
			}

			// open log
			try
			{
				String path= dataDir+"/log/";
				BufferedReader br= new BufferedReader(new FileReader(path+"sound.txt"));
				br.close();
				debugLogPath= path+"sound.txt";
				File file= new File(debugLogPath);
				// Logs over 51200 bytes are deleted and recreated empty rather than trimmed.
				if(file.length()>51200)
				{
					if(file.delete())
						new FileWriter(debugLogPath,true).close();
				}
				appendDebugLog("========== CG started ==========");
			}
			catch(Exception e)
			{
				debugLogPath= null;
			}
			try
			{
				String path= dataDir+"/log/";
				BufferedReader br= new BufferedReader(new FileReader(path+"extcmd.txt"));
				br.close();
				extCmdLogPath= path+"extcmd.txt";
				File file= new File(extCmdLogPath);
				if(file.length()>51200)
				{
					if(file.delete())
						new FileWriter(extCmdLogPath,true).close();
				}
				appendTraceLog("========== CG started ==========");
			}
			catch(Exception e)
			{
				extCmdLogPath= null;
			}
			// notification
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			{
				try
				{
					NotificationChannel chn = new NotificationChannel(
						getPackageName() + ".channel_id",
						(String) getResources().getString(net.galrevik.geonet.R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT);
					chn.setDescription(getResources().getString(net.galrevik.geonet.R.string.app_name)+" notifications");
					NotificationManager notifMan= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					if(notifMan!=null)
						notifMan.createNotificationChannel(chn);
				}
				catch(Exception e)
				{
					e.getLocalizedMessage();
				}
			}
			showRunningNotification();
			// GPS log file
			try
			{File gpsFile= new File(dataDir+"/log/gps.txt");
				if(gpsFile.exists())
					logWriter= new FileWriter(dataDir+"/log/gps.txt",gpsFile.length()<51200);
			}
			catch(Exception e)
			{
				logWriter= null;
			}
			// run GPS service
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			{
				locationEnabled= true;
			}
			// init complete
			appExiting= false;
		}

		firstFix= true;
		{
// Must come before setContentView, or the window feature request is rejected.
requestWindowFeature(Window.FEATURE_NO_TITLE);
			int statusBarId= getResources().getIdentifier("status_bar_height","dimen","android");
			// getIdentifier returns 0 when the resource is missing, and the height then becomes 0.
			ScreenHelper.setStatusBarHeight(this,statusBarId>0? getResources().getDimensionPixelSize(statusBarId): 0);
		}
		surfaceWidth= surfaceHeight= 0;
		mapView= new GestureSurface(this);
		setContentView(mapView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// keep screen on
		mapView.setKeepScreenOn(true);
		// buffer
		if(paintBuffer!=null)
		{
			// Rebuilds the bitmap from the saved pixels so a recreated activity shows the last
			// frame at once.
			if(bitmapWidth>0&&bitmapHeight>0)
			{
				bitmap= Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565);
				bitmap.setPixels(paintBuffer,0,bitmapWidth,0,0,bitmapWidth,bitmapHeight);
			}
		}
		// init AccelerometerListener
		if(!new File(dataDir+"/.nocompass").exists())
			compassListener= new AccelerometerListener();
		// battery level
		if(batteryReceiver==null)
		{
IntentFilter i = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryReceiver= new BroadcastReceiver()
			{@Override
				public
				void onReceive(
					Context context,
					Intent intent
					)
				{int level= intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
					int scale= intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
					if(level<0||scale<0)
						level= -1;
					else
						level= 100*level/scale;
					if(level>=0)
					{int status= intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
						OnNativeSystemMessage(1409,level,
							(status==BatteryManager.BATTERY_STATUS_CHARGING||status==BatteryManager.BATTERY_STATUS_FULL)? 1: 0,0,0,0,0,0,0);
					}
				}
			};
			registerReceiver(batteryReceiver,i);
		}
		// start service
		if(locationEnabled)
		{
			if(!PlatformHelper.startGpsService(this,gpsConnection))
				locationEnabled= false;
		}
		OnNativeSystemMessage(0x1139,2,0,0,0,0,0,0,0);
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	protected
	void onDestroy()
	{super.onDestroy();
		if(speechRecognizer!=null)
		{
			speechRecognizer.destroy();
			speechRecognizer= null;
		}
		PlatformHelper.abandonAudioFocus();
		if(BuildFlags.hasBilling())
		{
			if (activityResultHandler!=null)
			{
				activityResultHandler.disconnect();
				activityResultHandler= null;
			}
		}
		if(batteryReceiver!=null)
		{
			try
			{
				unregisterReceiver(batteryReceiver);
			}
			catch(Exception e)
			{
			}
			batteryReceiver= null;
		}
		// Full teardown only when the activity is really finishing and commandState is 0;
		// otherwise the statics survive for the next onCreate.
		if (commandState==0&&isFinishing())
		{
			// stop HTTP service thread
			if(backgroundExecutor!=null)
			{
				backgroundExecutor.shutdown();
				try
				{
					// Waits up to 5 s for running tasks, then interrupts them and waits up to 5 s
					// more.
					if(!backgroundExecutor.awaitTermination(5,TimeUnit.SECONDS))
					{
						backgroundExecutor.shutdownNow();
						if(!backgroundExecutor.awaitTermination(5,TimeUnit.SECONDS))
							Toast.makeText(this,"HTTP threads pool not terminated!",Toast.LENGTH_LONG).show();
					}
				}
				catch(InterruptedException ex)
				{
				}
			}
			if(logWriter!=null)
			{
				try
				{
					logWriter.close();
				}
				catch(Exception e)
				{
				}
			}
			if (mediaPlayer2!=null)
			{
				mediaPlayer2.release();
				mediaPlayer2= null;
			}
			if (mediaPlayer!=null)
			{
				mediaPlayer.release();
				mediaPlayer= null;
			}
			closeLogs();
			appExiting= true;
			// Ending the process resets every static field, so the next launch starts with
			// appExiting true again.
			System.exit(0);
		}
	}

}
