package net.galrevik.cityguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import java.util.Vector;

public class CityGuide extends Activity
{
	// ==== Native window ====
	private static boolean nativeReady;

	// ====  Touchscreen handling ==== 
	private static int gestureState;
	private static double gestureScale;
	private static double gestureRotation;

	// For dealing with resizes
	private static int surfaceWidth, surfaceHeight, lastSurfaceWidth, lastSurfaceHeight;

	// Cached frame drawn on the surface
	private static int bitmapWidth, bitmapHeight;
	private static int[] paintBuffer;
	private static Bitmap bitmap;
	
	// ==== GPS handling ====
	private static Location lastLocation;
	private static boolean firstFix = true;
	private static long lastFixTime;

	// Paint stuff in UI (paintBuffer) thread
	private static Handler paintHandler;
	private static Runnable paintTask;

	// ==== Audio stuff ====
	public static int audioStream = AudioManager.STREAM_MUSIC;
	private static boolean autoStart = true;
	private static int baseOffset = -2;
	
	// ==== Keyboard handling ====
	private static final Vector<Integer> pendingKeys = new Vector<Integer>();

	public static boolean locationEnabled = false;

	private static AudioPlaybackThread audioStreamIndex = null;
	private static boolean audioBusy = false;

	// Each message starts a worker thread
	private static final Handler messageHandler = new Handler(new Handler.Callback()
	{
		// Each message drains the native queue on a new thread, keeping the work off the handler's
		// thread.
		@Override
		public boolean handleMessage(Message msg)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					drainNativeQueue();
				}
			}
					).start();
			return true;
		}
	}
					);

	// ==== Gesture tracking ====
	private boolean active;
	private float centerX;
	private float centerY;
	private float spanCurrent;
	private float angleCurrent;
	private float lastCenterX;
	private float lastCenterY;
	private float spanLast;
	private float angleLast;
	private int state;
	private long spanSlop;
	private long touchSlopSquared;
	private float startCenterX;
	private float startCenterY;
	private float startSpan;
	private int screenOrient = -1;

	/**
	 * Converts Android fixes into reportGpsFix calls; provider status events are ignored.
	 */
	private class GpsListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location newLocation)
		{
			if (newLocation == null)
				return;

			// Mode starts at 7 for network fixes and 6 for any other provider, then gains 8, 16
			// and 256 when speed, bearing and altitude are present.
			int mode = 7;
			final long curTime = System.currentTimeMillis();
			if (newLocation.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
			{
				// Ignore network locations once a GPS fix has been received
				if (lastFixTime != 0)
					return;
			}
			else
			{
				lastFixTime = curTime;
				mode = 6;
			}

			float speed = 0.0f;
			if (newLocation.hasSpeed())
			{
				speed = newLocation.getSpeed();
				mode |= 8;
			}
			float bearing = 0.0f;
			if (newLocation.hasBearing())
			{
				bearing = newLocation.getBearing();
				mode |= 16;
			}
			int accuracy = 0;
			if (newLocation.hasAccuracy())
			{
				// Reported accuracy is scaled by 0.15 and clamped to 1..50; for example, 40 m
				// gives 6 and 500 m gives 50. It stays 0 when the fix carries no accuracy.
				accuracy = (int) (newLocation.getAccuracy() * 0.15);
				if (accuracy <= 0)
					accuracy = 1;
				if (accuracy > 50)
					accuracy = 50;
			}

			lastLocation = newLocation;
			final double latitude = newLocation.getLatitude();
			final double longitude = newLocation.getLongitude();
			// -1000 stands for no altitude; in that case bit 256 stays clear.
			int altitude = -1000;
			if (newLocation.hasAltitude())
			{
				altitude = (int) newLocation.getAltitude();
				mode |= 256;
			}
			reportGpsFix(latitude, longitude, bearing, speed, newLocation.getTime(), accuracy, altitude, mode);
			// The very first fix is reported twice in a row with the same values.
			if (firstFix)
			{
				firstFix = false;
				reportGpsFix(latitude, longitude, bearing, speed, newLocation.getTime(), accuracy, altitude, mode);
			}
		}

		@Override
		public void onProviderDisabled(String arg0)
		{
		}

		@Override
		public void onProviderEnabled(String arg0)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
		
	}

	
	/**
	 * Surface whose touch events are turned into tap, pan, scale and rotate messages for native
	 * code, and which hands its window to native code.
	 */
	public class GestureSurface extends SurfaceView implements SurfaceHolder.Callback
	{
		private SurfaceHolder curHolder = null;

		public GestureSurface(Context context)
		{
			super(context);
			this.getHolder().addCallback(this);

			int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			touchSlopSquared = touchSlop * touchSlop; // Used for comparing distance squared to avoid a sqrt.
			// Span has to change by twice the touch slop before it counts as a gesture.
			spanSlop = touchSlop * 2;
		}

		private void setHolder(SurfaceHolder p_holder)
		{
			curHolder = p_holder;
			// With autoStart, nativeReady is set only after the surface is handed over, and
			// cleared before the window is withdrawn.
			if (autoStart)
				if (p_holder != null)
				{
					OnSetNativeWindow(p_holder.getSurface());
					nativeReady = true;
				}
				else
				{
					nativeReady = false;
					OnSetNativeWindow(null);
				}
		}

		private void drawCachedBitmap(Canvas canvas)
		{
			if (surfaceWidth > 0)
				if (bitmapWidth == surfaceWidth && bitmapHeight == surfaceHeight)
				{
					try
					{
						// Only a buffer of exactly the surface size is copied. After that the old
						// bitmap is no longer needed and is recycled.
						canvas.drawBitmap(paintBuffer, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight, false, null);
					}
					catch (final Exception e)
					{
					}
					if (bitmap != null)
					{
						bitmap.recycle();
						bitmap = null; // GC the bitmap
						System.gc();
					}
				}
				else if (bitmap != null)
				{
					// A size mismatch falls back to stretching the last bitmap, if one exists.
					canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, surfaceWidth, surfaceHeight, true), 0, 0, null);
				}
		}

		void redraw()
		{
			if (curHolder == null)
				return;
			// Canvas drawing happens only without autoStart; otherwise the native side owns the
			// surface.
			if (!autoStart)
			{
				Canvas canvas = null;
				try
				{
					canvas = curHolder.lockCanvas(null);
					drawCachedBitmap(canvas);
				}
				finally
				{
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (canvas != null)
						curHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		public void onSecondPointerDown(int ptX, int ptY)
		{
			gestureState = 1;
			gestureScale = 1;
			gestureRotation = 0;
			OnNativeSystemMessage(291, 0, 0, 0, 0, 0, 0, 0, 0);
			OnNativeSystemMessage(292, ptX, ptY, state, 0, 1.0, 0, 0, 0); // Start point
		}

		public void onPointerUp(int ptX, int ptY)
		{
			gestureState = 1;
			OnNativeSystemMessage(291, 1, 0, state, 0, 0, 0, 0, 0);
			OnNativeSystemMessage(288, ptX, ptY, 0, 0, 0, 0, 0, 0);
		}

		public void onScale(int ptX, int ptY, float deltaS, float deltaR)
		{
			if (gestureState == 0)
				return;

			gestureScale *= deltaS;
			gestureRotation -= deltaR;
			// State 1 waits for a clear intent: more than 5% zoom makes it a scale gesture (2);
			// otherwise more than 1 degree of turn makes it a rotate gesture (3). Once set, the
			// state stays until onTap clears it.
			if (gestureState == 1)
				if (Math.abs(1.0 - gestureScale) > 0.05)
					gestureState = 2;
				else if (Math.abs(gestureRotation) > 1.0)
					gestureState = 3;
			if (gestureState == 2)
				OnNativeSystemMessage(292, ptX, ptY, state, 0, gestureScale, 0, 0, 0);
			else if (gestureState == 3)
				OnNativeSystemMessage(292, ptX, ptY, state, 0, gestureScale, gestureRotation, 0, 0);
		}

		public boolean beginGesture(int screenX, int screenY)
		{
			gestureScale = 1;
			gestureRotation = 0;
			return true;
		}

		public float getGestScale()
		{
			if (spanLast <= 0 || spanCurrent <= 0)
				return 1;

			// Ratio of the previous span to the current one; spreading from 200 to 250 px gives
			// 0.8. The products are accumulated in gestureScale.
			return spanLast / spanCurrent;
		}

		public void onDown(int ptX, int ptY)
		{
			OnNativeSystemMessage(288, ptX, ptY, 0, 0, 0, 0, 0, 0);
		}

		public void endGesture(int screenX, int screenY)
		{
		}

		public void onPan(int ptX, int ptY)
		{
			// Panning is suppressed while a multi-touch gesture is in progress.
			if (gestureState > 0)
				return;

			OnNativeSystemMessage(290, ptX, ptY, -1, -1, 0, 0, 0, 0);
		}

		public void onTap(int ptX, int ptY)
		{
			if (gestureState > 0) // A multi-touch gesture ends instead of a tap
			{
				gestureState = 0;
			}
			else
			{
				OnNativeSystemMessage(289, ptX, ptY, 0, 0, 0, 0, 0, 0);
			}
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent ev)
		{
			state = 0;
			final int action = ev.getActionMasked();
			final int pointerCount = ev.getPointerCount();
			final boolean end = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
			final boolean down = (action == MotionEvent.ACTION_DOWN);

			// Every ACTION_UP is reported here before any active gesture is ended below. onTap
			// itself decides between tap and gesture end.
			if (action == MotionEvent.ACTION_UP)
				onTap((int) (centerX + 0.5f), (int) (centerY + 0.5f));

			if (down || end)
			{
				if (active)
				{
					endGesture((int) (centerX + 0.5f), (int) (centerY + 0.5f));
					active = false;
				}
				// Up and cancel end processing here, so no center or span is computed for them.
				if (end)
					return true;
			}

			final boolean begEvent = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN;
			final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;

			// The pointer going up is left out of the center, span and angle
			final int pointerExcept = (pointerUp ? ev.getActionIndex() : -1);

			// Never zero: ACTION_POINTER_UP only occurs with two or more pointers down.
			final int countWithout = (pointerUp ? pointerCount - 1 : pointerCount);

			float sumX = 0.0f, sumY = 0.0f;
			for (int i = 0; i < pointerCount; i++)
			{
				if (pointerExcept == i)
					continue;
				sumX += ev.getX(i);
				sumY += ev.getY(i);
			}

			final float newCenterX = sumX / countWithout;
			final float newCenterY = sumY / countWithout;

			float sumScaleX = 0.0f, sumScaleY = 0.0f;

			for (int i = 0; i < pointerCount; i++)
			{
				if (pointerExcept == i)
					continue;
				sumScaleX += Math.abs(ev.getX(i) - newCenterX);
				sumScaleY += Math.abs(ev.getY(i) - newCenterY);
			}

			// Twice the mean distance from the center, per axis. For pointers at x=100 and x=300
			// the center is 200, so scaleX = 2*200/2 = 200, which equals their separation.
			final float scaleX = 2.0f * sumScaleX / countWithout;
			final float scaleY = 2.0f * sumScaleY / countWithout;
			final float scale = (float) Math.hypot(scaleX, scaleY);

			// Angle of the line between the first two remaining pointers
			float angle = 0;
			findAngle:
			for (int i = 0; i < pointerCount; i++)
			{
				if (pointerExcept == i)
					continue;

				for (int j = i + 1; j < pointerCount; j++)
				{
					if (pointerExcept == j)
						continue;

					final double dx = ev.getX(i) - ev.getX(j);
					final double dy = ev.getY(i) - ev.getY(j);
					// Normalized to [0, 360) degrees, so deltas between moves are in degrees.
					double degrees = ((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0);
					angle = (float) (0.0 + degrees);

					break findAngle;
				}
			}

			final boolean wasActive = active;
			// A pointer change while active closes the current gesture before the start values are
			// reset.
			if (active && begEvent)
			{
				onPointerUp((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));
				active = false;
			}

			if (begEvent)
			{
				startSpan = spanLast = spanCurrent = scale;
				startCenterX = lastCenterX = centerX = newCenterX;
				startCenterY = lastCenterY = centerY = newCenterY;
				angleLast = angleCurrent = angle;
			}

			if (down)
				onDown((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));

			if (pointerUp)
				onPointerUp((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));

			if (action == MotionEvent.ACTION_POINTER_DOWN)
				onSecondPointerDown((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));

			// The gesture starts once span or center moves past the slop. If it was active before
			// this event, it restarts at once so pointer changes don't break it.
			if (!active && (wasActive || Math.abs(scale - startSpan) > spanSlop || Math.pow(centerX - startCenterX, 2) + Math.pow(centerY - startCenterY, 2) > touchSlopSquared))
			{
				// Began
				spanLast = spanCurrent = scale;
				lastCenterX = centerX = newCenterX;
				lastCenterY = centerY = newCenterY;
				angleLast = angleCurrent = angle;

				active = beginGesture((int) (newCenterX + 0.5f), (int) (newCenterY + 0.5f));
			}

			if (action == MotionEvent.ACTION_MOVE)
			{
				spanCurrent = scale;
				centerX = newCenterX;
				centerY = newCenterY;
				angleCurrent = angle;

				if (active)
				{
					final float sc = getGestScale();
					final int ptX = (int) (newCenterX + 0.5f);
					final int ptY = (int) (newCenterY + 0.5f);
					onScale(ptX, ptY, sc, angleCurrent - angleLast);

					if (centerX - lastCenterX != 0 || centerY - lastCenterY != 0)
						onPan(ptX, ptY);
				}

				// The last values are updated only after dispatch, so onScale and onPan see
				// per-move deltas.
				spanLast = spanCurrent;
				lastCenterX = centerX;
				lastCenterY = centerY;
				angleLast = angleCurrent;
			}

			return true;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			setHolder(holder);

			surfaceWidth = width;
			surfaceHeight = height;

			// Odd widths are rounded up, for example 481 becomes 482; the snapping below may still
			// replace the value.
			if (surfaceWidth % 2 != 0) // No odd
				surfaceWidth++;

			// Snap slightly-off sizes to the expected screen sizes
			if (width >= height) // Landscape
				switch (height)
				{
				case 240:
					if (width >= 286 && width <= 290)
						surfaceWidth = 288;
					else if (width >= 366 && width <= 370)
						surfaceWidth = 368;
					else if (width >= 396 && width <= 404)
						surfaceWidth = 400;
					if (width >= 434 && width <= 442)
						surfaceWidth = 438;
					break;
				case 320:
					if (width >= 434 && width <= 442)
						surfaceWidth = 438;
					break;
				case 480:
					if (width >= 732 && width <= 744)
						surfaceWidth = 738;
					else if (width >= 786 && width <= 798)
						surfaceWidth = 792;
					break;
				case 720:
					if (width >= 1188 && width <= 1204)
						surfaceWidth = 1196;
					break;
				default:
					// Known sizes not listed above snap the height rather than the width.
					if (width == 1024 && height >= 548 && height <= 556)
						surfaceHeight = 552;
					else if (width == 1280 && height >= 748 && height <= 756)
						surfaceHeight = 752;
					break;
				}
			else
				// Portrait
				switch (width)
				{
				case 240:
					if (height >= 282 && height <= 286)
						surfaceHeight = 284;
					else if (height >= 362 && height <= 366)
						surfaceHeight = 364;
					else if (height >= 392 && height <= 400)
						surfaceHeight = 396;
					break;
				case 320:
					if (height >= 428 && height <= 436)
						surfaceHeight = 432;
					break;
				case 480:
					if (height >= 722 && height <= 734)
						surfaceHeight = 728;
					else if (height >= 776 && height <= 788)
						surfaceHeight = 782;
					break;
				case 600:
					if (height >= 970 && height <= 982)
						surfaceHeight = 976;
					break;
				case 720:
					if (height >= 1176 && height <= 1192)
						surfaceHeight = 1184;
					break;
				case 800:
					if (height >= 1224 && height <= 1240)
						surfaceHeight = 1232;
					break;
				}

			if (autoStart)
			{
				// A changed size repaints through paintTask; an unchanged one only resends the
				// last size to native code.
				if (lastSurfaceWidth != surfaceWidth || lastSurfaceHeight != surfaceHeight)
				{
					paintHandler.post(paintTask);
				}
				else
					OnNativeSystemMessage(4432, lastSurfaceWidth, lastSurfaceHeight, 0, 0, 0, 0, 0, 0);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Blocks the UI thread up to 10 s while the native window shuts down. The holder is
			// cleared only after that.
			OnNativeSystemMessage(832, 1, 0, 0, 0, 0, 0, 0, 0);
			OnNativeSystemMessage(833, 0, 0, 0, 0, 0, 0, 0, 0);
			// Wait up to 50 * 200 ms for the native window to go away
			for (int i = 0; i < 50; i++)
				if (IsNativeWindowAlive())
					sleepMillis(200L);
				else
					break;

			setHolder(null);
		}
	}
}
