package com.vallenia.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.vallenia.R;

/**
 * Class to report errors, etc. to the user
 *
 */
public class ValleniaErrorReporter {

    public static void showNetworkTimeoutToast (Activity activity)
    {
        if (activity != null)
        {
            UIUtils.showErrorSnackbar(activity.getBaseContext(),
                    ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0),
                    activity.getResources().getString(R.string.network_timeout_message));
        }
    }

    public static void showServerErrorMessageToast (Activity activity, String message)
    {
        if (activity != null)
        {
            UIUtils.showErrorSnackbar(activity.getBaseContext(),
                    ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0),
                    message);
        }
    }
}
