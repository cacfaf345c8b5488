/*
 * Wraps the platform TextToSpeech engine so it speaks Russian text on the alarm or notification
 * stream and reports engine events to one listener. init creates the engine and onInit finishes
 * setup, setting engineState and calling the listener's onInit on every path. say only speaks once
 * the state is READY. Each utterance takes transient audio focus, which is released on done, on
 * error, by stop or by destroy. Public methods are synchronized on the instance, and the fields
 * are volatile because engine callbacks also read and write them.
 */
package com.blogspot.dordenix.oknoty.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.blogspot.dordenix.oknoty.utils.Pref;

import java.util.HashMap;
import java.util.Locale;

public final class Tts implements TextToSpeech.OnInitListener {

    /**
     * Negative states are failures, 0 means ready and 1 means waiting for onInit. destroy relies
     * on this sign split.
     */
    public static final int ENGINE_STATE_UNINITIALIZED                   = -1;
    public static final int ENGINE_STATE_READY                           = 0;
    public static final int ENGINE_STATE_INITIALIZING                    = 1;
    public static final int ENGINE_STATE_FAILED_AUDIO_SERVICE            = -2;
    public static final int ENGINE_STATE_LANG_NOT_SUPPORTED_OR_MISSING   = -3;
    public static final int ENGINE_STATE_FAILED_INIT                     = -4;

    volatile TextToSpeech                                tts             = null;
    volatile AudioManager                                audioSrv        = null;
    /**
     * Needed only to name the focus request when it is later abandoned. Focus changes are ignored.
     */
    final AudioManager.OnAudioFocusChangeListener audioFocusListener    = new AudioManager.OnAudioFocusChangeListener() {
                                                                            @Override
                                                                            public void onAudioFocusChange(int focusChange) {}
                                                                        };
    volatile int                                         engineState     = ENGINE_STATE_UNINITIALIZED;
    volatile Context                                     ctx             = null;

    final EventsListener                                 eventsListener;


    public interface EventsListener {
        public void onInit();

        public void onSpeakStart(String eventId);

        public void onSpeakEnd(String eventId);

        public void onSpeakError(String eventId);
    }


    public Tts(EventsListener l) {
        this.engineState = ENGINE_STATE_UNINITIALIZED;
        this.eventsListener = l;
    }

    /**
     * A second call only replaces the context and keeps the existing engine. If there is no audio
     * service, the engine is never created and the state shows why.
     */
    public synchronized void init(Context ctx) {
        this.ctx = ctx;
        if (tts != null) {
            return;
        }

        audioSrv = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioSrv == null) {
            engineState = ENGINE_STATE_FAILED_AUDIO_SERVICE;
            return;
        }

        engineState = ENGINE_STATE_INITIALIZING;


        tts = new TextToSpeech(ctx, this);

    }

    /**
     * Calls are dropped silently unless the engine exists and is READY, so text sent during
     * initialization is lost rather than queued.
     */
    public synchronized void say(String text) {
        if (tts == null || text == null) {
            return;
        }
        if (engineState != ENGINE_STATE_READY) {
            return;
        }

        boolean ttsAsAlarm = Pref.WORK_AS_ALARM.getAsBoolOrTrue(ctx);

        // On API 19 and later, exclusive transient focus is requested. Older releases request
        // plain transient focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            audioSrv.requestAudioFocus(audioFocusListener,
                    ttsAsAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        else {
            audioSrv.requestAudioFocus(audioFocusListener,
                    ttsAsAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }


        Bundle params = new Bundle();
        params.putInt("streamType", ttsAsAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);




        // 512 is the assumed limit before API 18, where the engine cannot report its own.
        int maxLen = 512;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            maxLen = TextToSpeech.getMaxSpeechInputLength();
        }
        int txtLen = text.length();

        // A limit below 5 is treated as no limit. Otherwise text at or over the limit is cut to
        // limit minus one chars; e.g. a limit of 4000 and 5000 chars speaks chars 0..3998 and
        // drops the rest. The utterance id is the spoken text itself, so listener callbacks
        // receive that text as eventId.
        if (maxLen < 5 || txtLen < maxLen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_ADD, params, text);
            }
            else {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("streamType", String.valueOf(ttsAsAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION));
                param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
                tts.speak(text, TextToSpeech.QUEUE_ADD, param);
            }
        }
        else {

            String croppedText = text.substring(0, maxLen - 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(croppedText, TextToSpeech.QUEUE_ADD, params, croppedText);
            }
            else {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("streamType", String.valueOf(ttsAsAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION));
                param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, croppedText);
                tts.speak(croppedText, TextToSpeech.QUEUE_ADD, param);
            }
        }

    }

    public synchronized void stop() {
        if (tts == null) {
            return;
        }
        tts.stop();
        // a stopped utterance reports no onDone, so the focus taken in say() is released here
        abandonFocus();
    }

    /**
     * The state is reset only for non-negative states, so a failure code set by onInit survives
     * and getState can still report it.
     */
    public synchronized void destroy() {
        if (tts == null) {
            return;
        }
        tts.stop();
        // This runs while tts is still set, because abandonFocus does nothing once tts is null.
        abandonFocus();
        tts.shutdown();
        tts = null;
        if (engineState >= 0) {
            engineState = ENGINE_STATE_UNINITIALIZED;
        }
        this.ctx = null;
    }

    /**
     * This is true as soon as the engine object exists, including while still initializing. Use
     * getState to check for READY.
     */
    public synchronized boolean isEngineReady() {
        return tts != null;
    }

    public synchronized int getState() {
        return engineState;
    }


    /**
     * Called by the engine after construction. Every branch ends in eventsListener.onInit so the
     * caller learns the result from getState.
     */
    @Override
    public void onInit(int status) {

        // If the engine reference is gone, for example after destroy, setup is reported as failed.
        if (tts == null) {
            engineState = ENGINE_STATE_FAILED_INIT;
            eventsListener.onInit();
            return;
        }

        if (status != TextToSpeech.SUCCESS || tts == null) {
            engineState = ENGINE_STATE_FAILED_INIT;
            destroy();
            eventsListener.onInit();
            return;
        }

        Locale ru = new Locale("ru", "RU");

        int resIsLang = tts.isLanguageAvailable(ru);
        // Any availability result other than missing data or unsupported is accepted for the
        // Russian locale.
        if (resIsLang != TextToSpeech.LANG_MISSING_DATA && resIsLang != TextToSpeech.LANG_NOT_SUPPORTED) {


            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utID) {
                    eventsListener.onSpeakStart(utID);
                }

                @Override
                public void onError(String utID) {
                    // Failed and finished utterances both release the focus taken in say() and
                    // return the state to READY.
                    abandonFocus();
                    engineState = ENGINE_STATE_READY;
                    eventsListener.onSpeakError(utID);
                }

                @Override
                public void onDone(String utID) {
                    abandonFocus();
                    engineState = ENGINE_STATE_READY;
                    eventsListener.onSpeakEnd(utID);
                }

            });

            tts.setLanguage(ru);

            engineState = ENGINE_STATE_READY;

            eventsListener.onInit();
        }
        else {
            engineState = ENGINE_STATE_LANG_NOT_SUPPORTED_OR_MISSING;
            destroy();
            eventsListener.onInit();
        }
    }

    /**
     * Skipped when there is no engine, since audioSrv may never have been set.
     */
    void abandonFocus() {
        if (tts == null) {
            return;
        }
        audioSrv.abandonAudioFocus(audioFocusListener);
    }

}
