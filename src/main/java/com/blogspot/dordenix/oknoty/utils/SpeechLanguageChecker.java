/*
 * Asks the device's speech recognizer which languages it supports and tells a listener whether one
 * given language is among them. testLanguage sends an ordered broadcast whose final receiver is a
 * new instance holding the language and listener. onReceive then reads the language list from the
 * result extras and passes the match result to the listener asynchronously.
 */
package com.blogspot.dordenix.oknoty.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;

public final class SpeechLanguageChecker extends BroadcastReceiver {

    final String languageToTest;

    final OnLanguageDetailsListener listener;

    public SpeechLanguageChecker(String lang, OnLanguageDetailsListener onReceiveListener) {
        languageToTest = lang;
        listener = onReceiveListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the list of languages from the extras
        Bundle results = getResultExtras(true);
        // Collected into a fresh list so a missing key or a null list both become empty, which
        // isSupported reports as unsupported.
        List<String> supportedLanguages = new ArrayList<String>();
        if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
            List<String> langs = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            if (langs != null) supportedLanguages.addAll(langs);
        }

        // With a null listener the result is dropped.
        if (listener != null) {
            listener.onLanguageDetailsReceived(isSupported(supportedLanguages));
        }
    }

    /**
     * Both sides are lowercased, underscores in the target become hyphens, and either string
     * containing the other counts as a match: "en_US" becomes "en-us" and matches "en-US" and
     * plain "en".
     */
    boolean isSupported(List<String> supportedLanguages) {
        String targetLanguage = languageToTest.replace('_', '-').toLowerCase();
        for (String supportedLanguage : supportedLanguages) {
            String supportedLanguageLc = supportedLanguage.toLowerCase();
            if((targetLanguage.contains(supportedLanguageLc)) || supportedLanguageLc.contains(targetLanguage))
                return true;
        }
        return false;
    }

    public static void testLanguage(String lang,
                                    Activity activity,
                                    OnLanguageDetailsListener listener) {
        // Sent to the default recognizer by name: from Android 8 on, the implicit broadcast no
        // longer reaches its manifest receiver. With no recognizer it stays implicit.
        Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(activity);
        if (detailsIntent == null) {
            detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        }
        SpeechLanguageChecker checker = new SpeechLanguageChecker(lang, listener);
        // As the final result receiver, this instance runs after the other receivers and sees the
        // extras they set. The broadcast starts with RESULT_OK and no initial data or extras.
        activity.sendOrderedBroadcast(detailsIntent,
                null,
                checker,
                null,
                Activity.RESULT_OK,
                null,
                null);
    }

    public interface OnLanguageDetailsListener {
        void onLanguageDetailsReceived(boolean isSupported);
    }
}
