/*
 * Reads chapter text aloud with the platform text-to-speech engine, one fixed-size chunk of
 * characters at a time. Callers bind through LocalBinder, call initTTS with the ChapterActivity
 * that listens for engine setup, call onSpeechInit once the engine is ready, and set the text
 * before speaking. Commands then arrive as startService intents whose "cmd" extra onStartCommand
 * dispatches. Each chunk's utterance ID is its index, so the completion callback both chains to
 * the next chunk and records the last finished chunk, which resume, back and forward start from.
 */
package com.alvero.mobile.wisbook.book;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

public class SpeechService
  extends Service
  implements TextToSpeech.OnUtteranceCompletedListener
{
  public static final int CMD_BACKWARD = 6;
  public static final int CMD_CONTINUE = 3;
  public static final int CMD_FORWARD = 7;
  public static final int CMD_PAUSE = 2;
  public static final int CMD_SHUTDOWN = 5;
  public static final int CMD_START = 1;
  public static final int CMD_STOP = 4;
  /**
   * Returned to every binding client; its getService returns this same service instance.
   */
  private final IBinder mBinder = new LocalBinder();
  private ChapterActivity _speechAct = null;
  private String _speechText = null;
  /**
   * Index of the next chunk to speak, or -1 while stopped; the completion callback only chains
   * further chunks while this is 0 or more.
   */
  public volatile int _speechIndex = -1;
  public TextToSpeech _tts = null;
  /**
   * Number of characters per spoken chunk; chunk n starts at character n times this value.
   */
  private int _speech_chunk_size = 32;
  /**
   * Index of the last chunk the engine reported finished, parsed from the utterance ID; it stays
   * -1 until a chunk has finished.
   */
  private int _tmp_speechIndex = -1;
  public boolean _isInited = false;
  
  /**
   * Speaks chunk _speechIndex, then advances the index. With size 32 and text of length 70, index
   * 2 starts at 64, and because 96 is past the end it speaks the remaining 6 characters. Callers
   * check beforehand that the start lies inside the text.
   */
  private void playNextChunk()
  {
    int start = this._speechIndex * this._speech_chunk_size;
    String text;
    if (start + this._speech_chunk_size < this._speechText.length()) {
      text = this._speechText.substring(start, this._speech_chunk_size + start);
    } else {
      text = this._speechText.substring(start);
    }
    // Reports the chunk's character offset to the activity stored by initTTS.
    this._speechAct.onPlayNextChunk(start);
    HashMap<String, String> params = new HashMap<String, String>();
    // Using the chunk index as the utterance ID lets the completion callback parse it back into
    // _tmp_speechIndex.
    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(this._speechIndex));
    // QUEUE_FLUSH replaces anything still queued.
    this._tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    this._speechIndex += 1;
  }
  
  /**
   * Like the other command helpers, this only sends an intent; the work happens in onStartCommand.
   */
  public void doBackward(Context ctx)
  {
    Intent it = new Intent(ctx, SpeechService.class);
    it.putExtra("cmd", CMD_BACKWARD);
    ctx.startService(it);
  }
  
  public void doForward(Context ctx)
  {
    Intent it = new Intent(ctx, SpeechService.class);
    it.putExtra("cmd", CMD_FORWARD);
    ctx.startService(it);
  }
  
  /**
   * act must be a ChapterActivity, because it is cast and kept to receive chunk offsets; the
   * engine reports readiness to it, and onSpeechInit should be called after that.
   */
  public void initTTS(TextToSpeech.OnInitListener act)
  {
    this._tts = new TextToSpeech(this, act);
    this._speechAct = ((ChapterActivity)act);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return this.mBinder;
  }
  
  @Override
  public void onCreate() {}
  
  @Override
  public void onDestroy()
  {
    if (this._tts != null)
    {
      this._tts.stop();
      this._tts.shutdown();
    }
    super.onDestroy();
  }
  
  public void onSpeechInit()
  {
    // Below API 15 only the older completion listener is used; on newer versions onDone is routed
    // to the same method, so both paths chain chunks the same way.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    {
      this._tts.setOnUtteranceCompletedListener(this);
    }
    else
    {
      this._tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
      {
        @Override
        public void onDone(String utteranceId)
        {
          SpeechService.this.onUtteranceCompleted(utteranceId);
        }
        
        @Override
        public void onError(String utteranceId) {}
        
        @Override
        public void onStart(String utteranceId) {}
      });
    }
    this._isInited = true;
  }
  
  @Override
  public synchronized void onUtteranceCompleted(String utteranceId)
  {
    // The finished chunk's index is recorded even after speech was stopped, and resume, back and
    // forward all start from it.
    this._tmp_speechIndex = Integer.parseInt(utteranceId);
    if ((this._speechIndex >= 0) && (this._speechIndex * this._speech_chunk_size < this._speechText.length())) {
      playNextChunk();
    }
  }
  
  public void pauseSpeaking(Context ctx)
  {
    Intent it = new Intent(ctx, SpeechService.class);
    it.putExtra("cmd", CMD_PAUSE);
    ctx.startService(it);
  }
  
  public void resumeSpeaking(Context ctx)
  {
    Intent it = new Intent(ctx, SpeechService.class);
    it.putExtra("cmd", CMD_CONTINUE);
    ctx.startService(it);
  }
  
  public void setChunkSize(int size)
  {
    this._speech_chunk_size = size;
  }
  
  /**
   * Must be set before CMD_START, CMD_CONTINUE, CMD_BACKWARD or CMD_FORWARD, because these measure
   * and slice this text.
   */
  public void setSpeechText(String text)
  {
    this._speechText = text;
  }
  
  public void shutdownSpeech(Context ctx)
  {
    Intent it = new Intent(ctx, SpeechService.class);
    it.putExtra("cmd", CMD_SHUTDOWN);
    ctx.startService(it);
  }
  
  public void startSpeaking(Context ctx)
  {
    Intent it = new Intent(ctx, SpeechService.class);
    it.putExtra("cmd", CMD_START);
    ctx.startService(it);
  }
  
  public void stopSpeech(Context ctx)
  {
    Intent it = new Intent(ctx, SpeechService.class);
    it.putExtra("cmd", CMD_STOP);
    ctx.startService(it);
  }
  
  @Override
  public synchronized int onStartCommand(Intent intent, int flags, int startId)
  {
    // A sticky restart after the process was killed brings a null intent and no command.
    switch (intent == null ? 0 : intent.getExtras().getInt("cmd"))
    {
    default: 
      break;
    case CMD_START: 
      if (this._tts != null)
      {
        this._speechIndex = 0;
        playNextChunk();
      }
      break;
    case CMD_PAUSE: 
    case CMD_STOP: 
      if (this._tts != null)
      {
        // Pause and stop behave the same way: -1 breaks the completion chain and the engine is
        // halted.
        this._speechIndex = -1;
        this._tts.stop();
      }
      break;
    case CMD_CONTINUE: 
      if (this._tts != null)
      {
        // If speech was paused during chunk 5, chunk 4 was the last one finished, so speaking
        // restarts at the beginning of chunk 4.
        this._speechIndex = this._tmp_speechIndex;
        if (this._speechIndex < 0) {
          this._speechIndex = 0;
        }
        if (this._speechIndex * this._speech_chunk_size < this._speechText.length()) {
          playNextChunk();
        }
      }
      break;
    case CMD_SHUTDOWN: 
      if (this._tts != null)
      {
        this._speechIndex = -1;
        this._tts.stop();
        this._tts.shutdown();
        // Dropping the engine and the activity means a later initTTS must set them up again; the
        // service then stops itself.
        this._tts = null;
        this._speechAct = null;
      }
      stopSelf();
      break;
    case CMD_BACKWARD: 
    {
      // Step back two chunks from the last completed one
      int backIndex = this._tmp_speechIndex - 2;
      // If chunk 5 is being spoken and chunk 4 has finished, back jumps to chunk 2; any result
      // below 0 becomes the first chunk.
      if (backIndex < 0) {
        backIndex = 0;
      }
      if (this._speech_chunk_size * backIndex < this._speechText.length())
      {
        this._speechIndex = backIndex;
        playNextChunk();
      }
      break;
    }
    case CMD_FORWARD: 
    {
      // Skip ahead three chunks from the last completed one
      int forwardIndex = this._tmp_speechIndex + 3;
      // If chunk 4 has finished, forward jumps to chunk 7, which starts at character 224 with size
      // 32; nothing happens if that position is past the end of the text.
      if (this._speech_chunk_size * forwardIndex < this._speechText.length())
      {
        this._speechIndex = forwardIndex;
        playNextChunk();
      }
      break;
    }
    }
    // Asks the system to recreate the service after its process is killed.
    return START_STICKY;
  }
  
  public class LocalBinder
    extends Binder
  {
    public LocalBinder() {}
    
    SpeechService getService()
    {
      return SpeechService.this;
    }
  }
}
