package net.galrevik.cityguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

// Sensor listeners of the CityGuide activity, the moving-average smoothing they use,
// the file browser dialog, build checks and static state for the native bridge.
public class CityGuide extends Activity
{
	private static int lastResultCode;
	private static long lastGcTime;
	private static int baseOffset = -2;
	private static final Vector<String> pendingCommands = new Vector<String>();
	private static final Vector<Integer> pendingKinds = new Vector<Integer>();
	private static final Vector<Integer> pendingKeys = new Vector<Integer>();
	public static boolean locationEnabled = false;
	public static boolean backgroundHintShown = false;
	private static int counter = 0;
	private static AudioPlaybackThread audioStreamIndex = null;
	private static Handler uiHandler = null;
	private static int myNetId = 0;
	static CustomLocationProvider systemListener = null;
	private static long lastNetCheckTime = 0L;
	private static boolean startupDebug = false;
	private static final Handler messageHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// The message content is ignored; each message drains the native queue on a new
			// thread.
			new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							drainNativeQueue();
						}
					}).start();
			return true;
		}
	});

	private boolean compassActive;
	private float touchStartX, touchStartY, lastX, lastY;
	private float speed, bearing;
	private int gestureState2;
	private long lastTouchTime, lastKeyUp;
	private float heading, zoomStart, zoomScale;
	private AccelerometerListener accelerometerListener;
	private CompassListener compassListener;
	private ViewTreeObserver.OnGlobalLayoutListener keysListener = null;
	private InfoDialog2 infoDialog2 = null;
	private final ServiceConnection gpsServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			name.getClassName().endsWith("GPSService");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			name.getClassName().equals("GPSService");
		}
	};

	private class AccelerometerListener implements SensorEventListener
	{
		private static final int UNREGISTERED = -1;
		private static final int REGISTERED = 1;
		// registered, but no data received yet
		private static final int RRGISTERED = 2;
		private static final int OFF = 0;

		double delta;
		// display rotation in degrees, shifted by 360 so the corrected heading stays positive
		int rotation;
		double azimuth, pitch, roll;
		long lastTimestamp;
		long events;
		final float[] rotationMatrix = new float[9];
		final float[] orientation = new float[3];
		final float[] grav = new float[3];
		final float[] mag = new float[3];
		boolean active = false;
		int state = OFF;
		boolean magReady = false;
		boolean gravReady = false;
		final MovingAverage smoothAz, smoothPt, smoothRl;

		AccelerometerListener()
		{
			setEvents(1000, 0.5);
			updateRotation();
			smoothAz = new MovingAverage(200);
			smoothPt = new MovingAverage(100);
			smoothRl = new MovingAverage(100);
		}

		private void setEvents(int ev, double dt)
		{
			if(ev >= 0)
				events = ev;
			if(dt >= 0)
				delta = dt;
		}

		private void updateRotation()
		{
			int rot = getWindowManager().getDefaultDisplay().getRotation();
			// Display rotations 0, 1, 2 and 3 map to 360, 450, 180 and 270, e.g. rotation 1 with
			// azimuth -30 gives 420, reduced to 60 below.
			rotation = rot == 1 ? 450 : (rot == 2 ? 180 : (rot == 3 ? 270 : 360));
		}

		void setInterval(int interval)
		{
			// Zero stops the sensor and sets OFF; setActive then does nothing until a nonzero
			// interval moves the state to UNREGISTERED.
			if(interval == 0)
			{
				stop();
				state = OFF;
			}
			else
			{
				// Passing -1 leaves delta unchanged.
				setEvents(interval, -1);
				if(state == OFF)
					state = UNREGISTERED;
				if(active)
					start2();
			}
		}

		void setActive(boolean act)
		{
			active = act;
			if(active)
			{
				if(state == UNREGISTERED)
					start2();
			}
			else if(state == REGISTERED || state == RRGISTERED)
				stop();
		}

		void start2()
		{
			if(state == UNREGISTERED && active)
			{
				// Clearing the averages keeps samples from an earlier registration out of the new
				// readings.
				smoothAz.reset();
				smoothPt.reset();
				smoothRl.reset();
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				int registered = RRGISTERED;
				// The requested rate is events multiplied by 1000.
				if(!StorageHelper.registerMotionSensors(
						sm, this, (int) (events * 1000)))
					registered = OFF;
				if((state = registered) == RRGISTERED)
					OnNativeDevCompasLean(-1, 0.0);
				else
					OnNativeDevCompasLean(-1, 0.0);
				// RRGISTERED means registered but without data; onSensorChanged moves the state to
				// REGISTERED on the first usable reading.
				if(registered == RRGISTERED)
				{
					Runnable timer = new Runnable()
					{
						@Override
						public void run()
						{
							// Still no data after 3 s, so the legacy orientation sensor takes
							// over.
							if(state == RRGISTERED)
							{
								// stop at first
								stop();
								// then try legacy sensor
								CompassListener list = new CompassListener();
								list.setInterval((int) events);
								list.setActive(true);
								if(list.start())
									compassListener = list;
							}
						}
					};
					// new Handler() needs a Looper on the calling thread.
					new Handler().postDelayed(timer, 3000); // after 3 sec.
				}
			}
		}

		void stop()
		{
			if(state == REGISTERED || state == RRGISTERED)
			{
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				if(sm != null)
				{
					sm.unregisterListener(this);
					// The state only leaves REGISTERED or RRGISTERED when the SensorManager is
					// available.
					state = UNREGISTERED;
					OnNativeDevCompasLean(-1, 0.0);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			boolean ready = true;
			switch(event.sensor.getType())
			{
				case Sensor.TYPE_ACCELEROMETER:
					System.arraycopy(event.values, 0, grav, 0, 3);
					gravReady = true;
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					System.arraycopy(event.values, 0, mag, 0, 3);
					magReady = true;
					break;
				default:
					ready = false;
			}
			if(ready && gravReady && magReady && SensorManager.getRotationMatrix(rotationMatrix, null, grav, mag))
			{
				if(state != REGISTERED)
				{
					state = REGISTERED;
				}
				long now = System.currentTimeMillis();
				// For 3 s after lastGcTime readings are dropped and "no heading" (-1) is sent at
				// most once a second.
				if((now - lastGcTime) < 3000)
				{
					if((now - lastTimestamp) > 1000)
					{
						lastTimestamp = now;
						OnNativeDevCompasLean(-1, 0.0);
					}
					return;
				}
				SensorManager.getOrientation(rotationMatrix, orientation);
				double pt = smoothPt.add(Math.toDegrees(orientation[1])), dPt = Math.abs(pitch - pt);
				double rl = smoothRl.add(Math.toDegrees(orientation[2])), dRl = Math.abs(roll - rl);
				double az = smoothAz.add(Math.toDegrees(orientation[0])), dAz = Math.abs(azimuth - az);
				// Uses the shorter way round the circle, e.g. 359 against 1 counts as 2, not 358.
				if(dAz > 180)
					dAz = 360 - dAz;
				// events is compared as milliseconds here, so a value is sent at least once per
				// interval even without movement.
				if(dAz > delta || dPt > delta || dRl > delta || (now - lastTimestamp) > events)
				{
					// the display rotation may have changed when the device flips over
					if((pitch < 0) != (pt < 0) || (roll < 0) != (rl < 0))
						updateRotation();
					azimuth = az;
					pitch = pt;
					roll = rl;
					lastTimestamp = now;
					az = (azimuth + rotation);
					if(az < 0)
						az += 360.0;
					else
					{
						// Only values above 360 are reduced, so exactly 360 is sent as 360, not 0.
						while(az > 360.0)
							az -= 360.0;
					}
					// The tilt argument depends on rotation: 180 sends roll, 270 pitch, 450 minus
					// roll, 360 minus pitch.
					OnNativeDevCompasLean(az, rotation != 180 ? (rotation != 270 ? -(rotation != 450 ? pitch : roll) : pitch) : roll);
				}
			}
		}
	}

	private class CompassListener implements SensorListener
	{
		private static final int UNREGISTERED = -1;
		private static final int REGISTERED = 1;
		private static final int OFF = 0;

		double azimuth;
		double delta;
		double pitch;
		long lastTimestamp;
		long events;
		int state = OFF;
		boolean active = false;
		final MovingAverage smoothAz, smoothPt;

		CompassListener()
		{
			setEvents(1000, 0.5);
			smoothAz = new MovingAverage(200);
			smoothPt = new MovingAverage(100);
		}

		private void setEvents(int ev, double dt)
		{
			if(ev >= 0)
				events = ev;
			if(dt >= 0)
				delta = dt;
		}

		void setInterval(int interval)
		{
			if(interval == 0)
			{
				stop();
				state = OFF;
			}
			else
			{
				setEvents(interval, -1);
				if(state == OFF)
					state = UNREGISTERED;
				if(active)
					start();
			}
		}

		void setActive(boolean act)
		{
			active = act;
			if(active)
			{
				if(state == UNREGISTERED)
					start();
			}
			else if(state == REGISTERED)
				stop();
		}

		boolean start()
		{
			if(state == UNREGISTERED && active)
			{
				smoothAz.reset();
				smoothPt.reset();
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				int registered = REGISTERED;
				if(sm == null || !sm.registerListener(
						this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL))
				{
					registered = OFF;
				}
				if((state = registered) == OFF)
					OnNativeDevCompasLean(-1, 0.0);
			}
			// Also true when already registered; the fallback keeps this listener only when it
			// returns true.
			return state != OFF;
		}

		void stop()
		{
			if(state == REGISTERED)
			{
				SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				if(sm != null)
					sm.unregisterListener(this);
				state = UNREGISTERED;
				OnNativeDevCompasLean(-1, 0.0);
			}
		}

		@Override
		public void onAccuracyChanged(int sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(int sensor, float[] values)
		{
			if(sensor != SensorManager.SENSOR_ORIENTATION)
				return;
			long now = System.currentTimeMillis();
			if((now - lastGcTime) < 3000)
			{
				if((now - lastTimestamp) > 1000)
				{
					lastTimestamp = now;
					OnNativeDevCompasLean(-1, 0.0);
				}
				return;
			}
			double az = smoothAz.add(values[0]),
					pt = smoothPt.add(values[1]),
					dAz = Math.abs(azimuth - az),
					dPt = Math.abs(pitch - pt);
			if(dAz > 180)
				dAz = 360 - dAz;
			if(dAz > delta || dPt > delta || (now - lastTimestamp) > events)
			{
				azimuth = az;
				pitch = pt;
				lastTimestamp = now;
				// Wraps a negative smoothed azimuth once into 0..360.
				OnNativeDevCompasLean(az < 0 ? az + 360.0 : az, pt);
			}
		}
	}

	// Running mean of angles in degrees, each new sample taken by its shortest distance to the mean
	private class MovingAverage
	{
		final double[] data;
		int count;
		double average;

		MovingAverage(int windowSize)
		{
			data = new double[windowSize];
			count = 0;
			average = 0.0;
		}

		double add(double value)
		{
			if(count < data.length)
				count++;
			System.arraycopy(data, 0, data, 1, count - 1);
			data[0] = value;

			double sum = 0.0;
			for(int i = count; --i >= 0;)
			{
				// The window holds the newest sample at data[0]; once count reaches data.length
				// the oldest sample falls off the end.
				double diff = normalizeLongitude(data[i] - average);
				sum += diff;
			}
			// The mean moves by the average offset of all samples in the window, so a reset starts
			// the mean from 0.
			return average += sum / count;
		}

		void reset()
		{
			count = 0;
			average = 0.0;
		}
	}

	private class FileBrowser
	{
		private String[] displayNames;
		String fileName;
		private File currentDir;
		View dialogView;
		private ArrayList<File> dirStack;
		private String extensionFilter;
		final String[] storageRoots = StorageHelper.getExternalStorageRoots(CityGuide.this);

		FileBrowser(String prefix /* with no trailing slash */, String extension /* with leading dot. i.e. .gpx, case-insensitive */)
		{
			// With several storage roots the browser opens on the roots list at "/", otherwise
			// inside the first root.
			if(prefix == null)
			{
				if(storageRoots.length > 1)
					prefix = File.separator;
				else
					prefix = File.separator + storageRoots[0];
			}
			setup(false, prefix, extension);
		}

		// Lists the readable subdirectories and files of dir, or the storage roots when dir is "/"
		private void loadDirectory(File dir)
		{
			if(!dir.exists())
				return;
			currentDir = dir;
			ArrayList<String> list = new ArrayList<String>();
			if(dir.getParentFile() != null)
				list.add("..");
			else if(storageRoots != null && currentDir.getAbsolutePath().equals("/"))
			{
				displayNames = new String[storageRoots.length];
				for(int i = storageRoots.length; i-- != 0;)
					displayNames[i] = toDisplayName(storageRoots[i]);
				return;
			}
			FilenameFilter dirFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					// Entries starting with "." are hidden in both lists.
					if(filename.startsWith("."))
						return false;
					File f = new File(dir, filename);
					return f.canRead() && f.isDirectory();
				}
			}, fileFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					if(filename.startsWith("."))
						return false;
					File f = new File(dir, filename);
					return f.canRead() && !f.isDirectory()
							&& (extensionFilter == null || filename.toLowerCase(Locale.US).endsWith(extensionFilter));
				}
			};
			// listdirs
			String[] subDirectories = dir.list(dirFilter);
			if(subDirectories != null)
			{
				Arrays.sort(subDirectories);
				for(String sub : subDirectories)
					list.add("[ " + sub + " ]");
			}
			// listfiles
			String[] filesInDirectory = dir.list(fileFilter);
			if(filesInDirectory != null)
			{
				Arrays.sort(filesInDirectory);
				list.addAll(Arrays.asList(filesInDirectory));
			}
			displayNames = list.toArray(new String[0]);
		}

		// translate a display name back to the real name of the storage root or directory
		String fromDisplayName(String path)
		{
			if(storageRoots != null)
			{
				int start = path.indexOf("{#");
				if(start >= 0)
				{
					int numStart = start + 2;
					int end = path.indexOf('}', numStart);
					if(end > numStart)
					{
						// Throws NumberFormatException if anything other than digits sits between
						// "{#" and "}".
						int n = Integer.parseInt(path.substring(numStart, end));
						if(n >= 0 && n < storageRoots.length)
							return storageRoots[n];
					}
				}
			}
			// A "[ name ]" directory entry maps back to "name"; any other text is returned as is.
			return path.startsWith("[ ") && path.endsWith(" ]")
					? path.substring(2, path.length() - 2)
					: path;
		}

		void readFileName()
		{
			// The name field exists only in the save layout, which is not used at the roots list.
			// Reading it before navigating keeps the typed name across the rebuilt dialog.
			if(fileName != null && !currentDir.getAbsolutePath().equals("/"))
			{
				EditText edt = (EditText) dialogView.findViewById(net.galrevik.geonet.R.id.editFileName);
				if(edt != null)
					fileName = edt.getText().toString();
			}
		}

		void setup(boolean saveMode, String dirName /* with no trailing slash */, String extension /* with leading dot. i.e. .gpx, case-insensitive */)
		{
			extensionFilter = extension != null ? extension.toLowerCase(Locale.US) : null;
			fileName = saveMode ? "" : null;
			loadDirectory(new File(dirName));
			dirStack = new ArrayList<File>();
		}

		// 1-based index of the storage root equal to filename, 0 if none
		int indexOfRoot(String filename)
		{
			int i = 0;
			if(storageRoots != null)
			{
				while(i < storageRoots.length)
				{
					if(filename.equals(File.separator + storageRoots[i++]))
						return i;
				}
			}
			return 0;
		}

		void onCancelled()
		{
			OnRoutesData(null, 0, "*");
		}

		void onFileSaved(String path)
		{
		}

		void onFileChosen(String filename)
		{
			OnRoutesData(null, 0, filename);
		}

		// prepare display name for paths of SDCARDs
		String toDisplayName(String path)
		{
			if(storageRoots != null)
				for(int i = 0; i < storageRoots.length; i++)
				{
					// The cut keeps the separator after the root, e.g. root "sdcard" and path
					// "/sdcard/maps" give "{#0}/maps".
					if(path.startsWith(File.separator + storageRoots[i]))
						return "{#" + i + "}" + path.substring((storageRoots[i].length()) + 1);
					// Roots listed by loadDirectory come without a leading separator, so they
					// reach this label branch.
					if(path.equals(storageRoots[i]))
					{
						// Sizes are bytes divided by 1e6; from 1000 MB up they are shown in GB,
						// e.g. 15,800,000,000 bytes shows as 15.8 GB.
						double space = StorageUtils.getTotalSpace(File.separator + storageRoots[i]) / 1e6;
						double avail = StorageUtils.getAvailableSpace(File.separator + storageRoots[i]) / 1e6;
						return space >= 1e3
								? String.format(Locale.US, "Card {#%d}   %.1f / %.1f GB", i, avail / 1e3, space / 1e3)
								: String.format(Locale.US, "Card {#%d}   %.1f / %.1f MB", i, avail, space);
					}
				}
			return path;
		}

		File popDir()
		{
			int pos = dirStack.size() - 1;
			if(pos < 0)
				return null;
			File dir = dirStack.get(pos);
			dirStack.remove(pos);
			return dir;
		}

		void pushDir(File current)
		{
			dirStack.add(current);
		}

		void updateFileNameField()
		{
			if(fileName != null && !currentDir.getAbsolutePath().equals("/"))
			{
				EditText edt = (EditText) dialogView.findViewById(net.galrevik.geonet.R.id.editFileName);
				if(edt == null)
					return;
				if(fileName.isEmpty())
					edt.setHint(BuildFlags.isRussian() ? "Введите имя файла" : "Enter filename here");
				else
					edt.setText(fileName);
			}
		}

		/**
		 * Every navigation dismisses the dialog and builds a new one through this method.
		 */
		void show2()
		{
			final String currentDirPath = currentDir.getAbsolutePath();
			boolean roots = currentDirPath.equals("/");
			AlertDialog.Builder builder = new AlertDialog.Builder(CityGuide.this);
			builder.setTitle(roots ? (BuildFlags.isRussian() ? "Выбор SD карты" : "Select SD-card") : toDisplayName(currentDirPath));
			if(fileName != null && !roots)
				builder.setPositiveButton(BuildFlags.isRussian() ? "Сохранить" : "Save", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								readFileName();
								// An empty name reopens the dialog instead of saving.
								if(fileName.isEmpty())
								{
									dialog.dismiss();
									Toast.makeText(CityGuide.this, BuildFlags.isRussian() ? "Введите имя файла!" : "Enter filename!", Toast.LENGTH_LONG).show();
									show2();
									return;
								}
								String filename = currentDir.getAbsolutePath() + File.separator + fileName;
								// The extension is appended only when the typed name does not
								// already end with it, in any case.
								if(extensionFilter != null && !fileName.toLowerCase(Locale.US).endsWith(extensionFilter))
									filename += extensionFilter;
								onFileSaved(filename);
								dialog.cancel();
								dialog.dismiss();
							}
						});
			builder.setNeutralButton(BuildFlags.isRussian() ? "Назад" : "Back", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							File dir = popDir();
							if(dir == null)
							{
								// With nothing left to go back to, cancel() runs the cancel
								// listener, which reports "*" through onCancelled.
								dialog.cancel();
								dialog.dismiss();
							}
							else
							{
								readFileName();
								loadDirectory(dir);
								dialog.dismiss();
								show2();
							}
						}
					});
			builder.setNegativeButton(BuildFlags.isRussian() ? "Закрыть" : "Close", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
							dialog.dismiss();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							onCancelled();
						}
					});
			dialogView = getLayoutInflater().inflate(fileName != null && !roots ? net.galrevik.geonet.R.layout.savefiledlg : net.galrevik.geonet.R.layout.openfiledlg, null);
			builder.setView(dialogView);

			updateFileNameField();

			final ListView fileList;
			(fileList = (ListView) dialogView.findViewById(net.galrevik.geonet.R.id.fileList)).setAdapter(new ArrayAdapter<String>(
					CityGuide.this, net.galrevik.geonet.R.layout.filenameview, displayNames));
			fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
						{
							AlertDialog dlg = (AlertDialog) adapter.getTag();
							String name = fromDisplayName((String) fileList.getItemAtPosition(position));
							File newDir;
							if(!name.equals(".."))
								newDir = new File(currentDir, name);
							else
							{
								// going up from a storage root leads to the list of roots at "/"
								newDir = indexOfRoot(currentDir.getAbsolutePath()) > 0
										? new File("/") : currentDir.getParentFile();
							}
							if(newDir != null)
							{
								if(newDir.isDirectory())
								{
									pushDir(currentDir);
									readFileName();
									loadDirectory(newDir);
									dlg.dismiss();
									show2();
								}
								else if(fileName != null)
								{
									fileName = name;
									updateFileNameField();
								}
								else
								{
									dlg.dismiss();
									onFileChosen(newDir.toString());
								}
							}
						}
					});
			AlertDialog dialog = builder.create();
			fileList.setTag(dialog); // the item click listener dismisses this dialog
			dialog.show();
		}
	}

	public static final class BuildFlags
	{
		private static String language;

		private static boolean isQOrLater()
		{
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		}

		private static boolean isAllowed()
		{
			return true;
		}

		private static boolean isDisabled()
		{
			return false;
		}

		private static boolean isBeforeQ()
		{
			return !isQOrLater();
		}

		public static boolean isActive()
		{
			return isAllowed();
		}

		private static boolean isLegacy()
		{
			return !isQOrLater();
		}

		private static boolean isReady()
		{
			return true;
		}

		private static boolean isRussian()
		{
			// The language is read once and cached, so later locale changes are not seen.
			if(language == null)
				language = Locale.getDefault().getLanguage();
			return language.equals("ru");
		}

		private static boolean isBlocked()
		{
			return false;
		}

		private static String getKeyData()
		{
			return "YOUR_LICENSE_PUBLIC_KEY";
		}
	}
}
