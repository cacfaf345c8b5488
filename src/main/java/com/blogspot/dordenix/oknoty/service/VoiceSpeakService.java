/*
 * Speaks each started "text" aloud. The first start creates and initialises a Tts, and its onInit
 * then speaks the newest text or stops the service. Later starts made once the engine is ready
 * speak at once. The service stops when speech ends or fails, and onDestroy releases the engine.
 */
package com.blogspot.dordenix.oknoty.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.blogspot.dordenix.oknoty.tts.Tts;

/**
 * Started with "text" (and "taskId"): speaks the text through Tts once its engine is ready, and
 * stops after speaking or on failure.
 */
public class VoiceSpeakService extends Service {

    /**
     * Both fields are volatile because the Tts callbacks read them as well as onStartCommand.
     */
    volatile Tts tts = null;
    volatile String text = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        text = intent == null ? null : intent.getStringExtra("text");
        if (text == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (tts != null && tts.getState() == Tts.ENGINE_STATE_READY) {
            tts.say(text);
            return START_NOT_STICKY;
        }
        tts = new Tts(new Tts.EventsListener() {
            @Override
            public void onInit() {
                // onInit reads the field, so if another start replaced text before the engine was
                // ready, only the latest text is spoken.
                if (tts.getState() == Tts.ENGINE_STATE_READY) {
                    tts.say(text);
                } else {
                    stopSelf();
                }
            }

            @Override
            public void onSpeakStart(String eventId) {
            }

            @Override
            public void onSpeakEnd(String eventId) {
                stopSelf();
            }

            @Override
            public void onSpeakError(String eventId) {
                stopSelf();
            }
        });
        tts.init(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (tts != null) tts.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
