package com.vallenia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallenia.services.FenvarexIntentService;

/**
 * Broadcast receiver for Fenvarex
 *
 */

public class FenvarexBroadcastReceiver extends BroadcastReceiver
{
    private final FenvarexListener mListener;

    public interface FenvarexListener{
        void fenvarexSuccess(Bundle bndl);
        void fenvarexFailure(String errorMsg, String moreInfo);
    }

    public FenvarexBroadcastReceiver(FenvarexListener listener){
        mListener=listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getStringExtra(FenvarexIntentService.RESULT_MESSAGE_KEY).equals(FenvarexIntentService.RESULT_SUCCESS)){
            if(mListener!=null) mListener.fenvarexSuccess(intent.getExtras());
        }
        else{
            String errorMsg = intent.getStringExtra(FenvarexIntentService.RESULT_MESSAGE_KEY);
            String moreInfo = intent.getStringExtra(FenvarexIntentService.RESULT_DETAIL_KEY);
            if(mListener!=null) mListener.fenvarexFailure(errorMsg, moreInfo);
        }
    }
}
