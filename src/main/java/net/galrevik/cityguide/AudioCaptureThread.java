/*
 * Records 16 kHz mono 16-bit microphone audio on its own thread until a deadline and posts each
 * filled buffer to the handler taken from CityGuide. Messages with code 2 mark the start of
 * recording, code 3 carries each filled buffer, code 1 marks a normal finish and code 4 marks any
 * failure. Another thread may call setDeadline or resetDeadline while run is looping.
 */
package net.galrevik.cityguide;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

class AudioCaptureThread implements Runnable
{
  private final Handler handler;
  /**
   * Volatile so the capture loop sees changes made by other threads; zero means unset, and setting
   * it to zero during recording ends the loop after the current read.
   */
  private volatile long deadline;
  private AudioRecord recorder;

  AudioCaptureThread()
  {
    this.handler = CityGuide.nativeDataHandler;
    this.deadline = 0;
    recorder = null;
  }

  void setDeadline(long deadline)
  {
    this.deadline = deadline;
  }

  void resetDeadline()
  {
    deadline = 0;
  }

  @Override
  public void run()
  {
    try
    {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

      int minBufferLength = AudioRecord.getMinBufferSize(
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT);

      // getMinBufferSize returns these negative codes when the hardware cannot support the format,
      // so no recorder is created.
      if (minBufferLength == AudioRecord.ERROR_BAD_VALUE || minBufferLength == AudioRecord.ERROR)
      {
        handler.sendMessage(handler.obtainMessage(4));

        return;
      }

      // ring of 16 capture buffers, reused in turn
      byte[][] buffers = new byte[16][minBufferLength];

      recorder = new AudioRecord(
          MediaRecorder.AudioSource.MIC,
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          minBufferLength);

      if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
      {
        recorder = null;

        handler.sendMessage(handler.obtainMessage(4));

        return;
      }

      recorder.startRecording();

      int readResult;
      int bufferIndex = 0;

      // A deadline set before run starts is kept; otherwise recording lasts 10000 ms from here.
      if (deadline == 0)
      {
        deadline = System.currentTimeMillis() + 10000;
      }

      handler.sendMessage(handler.obtainMessage(2));

      while (System.currentTimeMillis() < deadline)
      {
        readResult = recorder.read(buffers[bufferIndex], 0, buffers[bufferIndex].length);

        // read reports failures as negative codes instead of throwing, so they are checked here.
        if (readResult == AudioRecord.ERROR_BAD_VALUE || readResult == AudioRecord.ERROR_INVALID_OPERATION)
        {
          deadline = 0;

          recorder.stop();

          recorder.release();

          recorder = null;

          handler.sendMessage(handler.obtainMessage(4));

          return;
        }

        // The message carries the whole array, not readResult, so a short read still posts the
        // full buffer length.
        handler.sendMessage(handler.obtainMessage(3, buffers[bufferIndex]));

        bufferIndex++;
        bufferIndex %= buffers.length;
      }

      recorder.stop();

      deadline = 0;

      handler.sendMessage(handler.obtainMessage(1));

      recorder.release();

      recorder = null;
    }
    catch (Exception e)
    {
      // The recorder is released here without stop, because the failure may have happened before
      // or during recording.
      deadline = 0;

      if (recorder != null)
      {
        recorder.release();

        recorder = null;
      }

      handler.sendMessage(handler.obtainMessage(4));
    }
  }
}
