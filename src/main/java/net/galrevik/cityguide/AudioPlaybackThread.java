/*
 * Plays queued PCM buffers through one AudioTrack on its own thread. Producers call enqueue, and
 * run pulls buffers through take. Each buffer starts with three ints at offsets 0, 4 and 8 (data
 * size, sample rate, bits per sample), and its samples begin at offset 12. The first buffer that
 * opens the track fixes its format. The loop ends when take returns null, after stop once the
 * queue is empty, or after about 5 s with nothing queued. It then waits for the estimated end of
 * playback, releases the track and sends message 1 with this object to the handler.
 */
package net.galrevik.cityguide;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.Vector;

class AudioPlaybackThread implements Runnable
{
  private final Handler handler;
  private final Vector<byte[]> queue;
  private final Object lock;
  /**
   * This mirrors the queue size under lock, so take can wait on lock without holding queue.
   */
  private int pendingCount;
  private volatile boolean stopped;
  private AudioTrack track;
  /**
   * This holds the estimated wall-clock time at which all written audio will have played.
   */
  private long playEndTime;
  
  AudioPlaybackThread(Handler handler)
  {
    this.handler = handler;
    lock = new Object();
    pendingCount = 0;
    stopped = false;
    track = null;
    playEndTime = 0;
    queue = new Vector<byte[]>();
  }
  
  private byte[] poll()
  {
    // The queue lock is taken before lock, the same order as in enqueue.
    synchronized (queue)
    {
      byte[] data = null;
      
      if (!queue.isEmpty())
      {
        data = queue.remove(0);
        synchronized (lock)
        {
          pendingCount--;
        }
      }
      
      return data;
    }
  }
  
  private byte[] take()
  {
    byte[] data = poll();
    
    if (data != null)
    {
      return data;
    }
    
    try
    {
      synchronized (lock)
      {
        if (stopped)
        {
          return null;
        }
        if (pendingCount == 0)
        {
          // There is only one wait, so a timeout, an interrupt or a spurious wake with nothing
          // queued makes the final poll return null.
          lock.wait(5000);
        }
      }
    }
    catch (Exception e)
    {
      /* ignored */
    }
    
    return poll();
  }
  
  void enqueue(byte[] data)
  {
    // Data arriving after stop is dropped.
    if (data == null || stopped)
    {
      return;
    }
    
    synchronized (queue)
    {
      queue.add(data);
      synchronized (lock)
      {
        pendingCount++;
        lock.notify();
      }
    }
  }
  
  void stop()
  {
    synchronized (lock)
    {
      stopped = true;
    }
  }
  
  @Override
  public void run()
  {
    byte[] data;
    int dataSize;
    int sampleRate, prevSampleRate = 0;
    int bitsPerSample, prevBitsPerSample = 0;
    int encoding;
    int bufferSize = 0;

    while ((data = take()) != null)
    {
      dataSize = CityGuide.readIntLe(data, 0);
      sampleRate = CityGuide.readIntLe(data, 4);
      bitsPerSample = CityGuide.readIntLe(data, 8);
      
      // Any exception in this block breaks the loop and goes on to the drain and release below.
      try
      {
      if (track == null)
      {
        switch (bitsPerSample)
        {
        case 8:  encoding = AudioFormat.ENCODING_PCM_8BIT;  break;
        case 16: encoding = AudioFormat.ENCODING_PCM_16BIT; break;
        default: encoding = AudioFormat.ENCODING_INVALID;
        }
        
        bufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            encoding);
        
        track = PlatformHelper.createAudioTrack(
            CityGuide.audioStream,
            sampleRate,
            encoding,
            bufferSize);
        
        // The track state is polled up to 20 times, 50 ms apart, so the wait is about one second
        // at most.
        int i = 20;
        
        while (--i >= 0 && track.getState() != AudioTrack.STATE_INITIALIZED)
        {
          CityGuide.sleep(50);
        }
        
        // The track stays null, so the next buffer tries again to open one.
        if (track.getState() != AudioTrack.STATE_INITIALIZED)
        {
          track.release();
          track = null;
         
          prevSampleRate = sampleRate;
          prevBitsPerSample = bitsPerSample;
          
          continue;
        }
        
        track.play();
        
        playEndTime = System.currentTimeMillis();
        
        prevSampleRate = sampleRate;
        prevBitsPerSample = bitsPerSample;
      }
      else if (sampleRate != prevSampleRate || bitsPerSample != prevBitsPerSample)
      {
        // buffers whose format differs from the open track are skipped

        continue;
      }
      
      // For example, 32000 bytes of 16-bit audio at 16000 Hz adds 1000 ms to the estimated
      // playback end, or to now when the track has run dry meanwhile.
      playEndTime = Math.max(playEndTime, System.currentTimeMillis()) + (long)(1000 * (bitsPerSample == 16 ? dataSize / 2 : dataSize) / sampleRate);
      
      // For example, dataSize 5000 with bufferSize 2048 gives two full writes at offsets 12 and
      // 2060, then 904 bytes at 4108.
      int nBlocks = dataSize / bufferSize;
      int nLast = dataSize % bufferSize;
      
      for (int i = 0; i < nBlocks; i++)
      {
        track.write(data, i * bufferSize + 12, bufferSize);
      }
      
      if (nLast > 0)
      {
        track.write(data, nBlocks * bufferSize + 12, nLast);
      }
      }
      catch (Exception e)
      {
        /* ignored */
        
        break;
      }
    }
    
    if (track != null)
    {
      // For example, if playEndTime is 1200 ms ahead of now, the thread sleeps 1700 ms so queued
      // audio can finish.
      long drainDelay = playEndTime + 500 - System.currentTimeMillis();
      
      if (drainDelay > 0)
      {
        CityGuide.sleep(drainDelay);
      }
    }

    try
    {
      if (track != null)
      {
        // stop is only called on an initialized track.
        if (track.getState() == AudioTrack.STATE_INITIALIZED)
          track.stop();
        track.release();
      }
    }
    catch (Exception e)
    {
      /* ignored */
    }
    
    track = null;
    
    handler.sendMessage(handler.obtainMessage(1, this));
  }
}
