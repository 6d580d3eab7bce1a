package com.vallenia.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Provide static access and control over the text-to-speech engine
 *
 */

public class TextToSpeechContainer {

    private static TextToSpeechContainer mInstance;

    public static TextToSpeechContainer getInstance() {
        if (mInstance == null) {
            mInstance = new TextToSpeechContainer();
        }
        return mInstance;
    }

    private boolean mReadyToSpeak = false;
    private TextToSpeech mT2S;

    private TextToSpeechContainer() { }

    public void initialize(Context context, TextToSpeech.OnInitListener initListener) {
        if (mT2S == null) {
            mT2S = new TextToSpeech(context, initListener);
        }
    }

    public void setReadyToSpeak() {
        synchronized (this) {
            mReadyToSpeak = true;
        }
    }

    public boolean isReadyToSpeak() {
        synchronized (this) {
            return mReadyToSpeak;
        }
    }

    public TextToSpeech getT2S() {
        return mT2S;
    }

    public void shutdownT2S() {
        if (mT2S != null) {
            mT2S.shutdown();
            mInstance = null;
        }
    }


}
