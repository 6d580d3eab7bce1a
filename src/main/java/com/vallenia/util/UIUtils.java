/*
 * Static helpers that Android screens call for common UI chores: a simple OK alert, an API key
 * input dialog, an email chooser, fragment slide transitions applied only on API 23+, keyboard
 * show and hide, color and dp conversion, alternating list row colors, and colored snackbars. The
 * three snackbar builders share setSnackBarBaseParam and fall back to Vallenia.mainActivity.footer
 * when no anchor view is given, so that activity must already be set. Logo loading reads an image
 * from Vallenia.ASSETS_PATH and, when none is there, shows a placeholder and passes the same path
 * to HttpDownloadUtility.downloadFile.
 */
package com.vallenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenia.R;
import com.vallenia.application.Vallenia;

public class UIUtils {

    /**
     * Duration in milliseconds for the up, down and end-edge slides.
     */
    private static final int DEFAULT_ANIMATION_TIME = 500;

    /**
     * Builds and shows the dialog at once; a null title or message is simply not set, and the
     * single Ok button only dismisses, so the caller gets no callback.
     */
    public static void showAlert(Context context, String Message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) builder.setTitle(title);
        if (Message != null) builder.setMessage(Message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Html.fromHtml turns the message markup into styled text for EXTRA_TEXT, and the chooser lets
     * the user pick an app; when no app can handle ACTION_SEND, the ActivityNotFoundException is
     * caught and reported through showAlert instead of ending the app.
     */
    public static void sendEmail(Context context,String subject,String message,String[] emails){
        Intent iEmail = new Intent(Intent.ACTION_SEND);
        iEmail.setType("text/html");
        iEmail.putExtra(Intent.EXTRA_EMAIL  , emails);
        iEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        iEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        try {
            context.startActivity(Intent.createChooser(iEmail, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            showAlert(context,"There are no email clients installed.","Email error");
        }
    }

    /**
     * Inflates template_connection_input into a title-less dialog, so that layout must provide
     * tvTitle, tvInstructions, edApiKey, btnCancel and btnSubmit or the calls below fail on null.
     * Cancel closes without calling back; submit passes the field text, which may be empty, to
     * apiKeyRequest.handleString and then closes.
     */
    public static void showAlertInputBox(Context context, String title, String instructions, String hint, String submitButtontext, final ApiKeyRequest apiKeyRequest) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.template_connection_input);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView tvInstructions = (TextView) dialog.findViewById(R.id.tvInstructions);
        tvInstructions.setText(instructions);

        final EditText edApiKey = (EditText) dialog.findViewById(R.id.edApiKey);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // A null label keeps whatever text the layout gives the submit button.
        if (submitButtontext!=null) {
            btnSubmit.setText(submitButtontext);
        }
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apiKeyRequest.handleString(edApiKey.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Multiplies by screen density and adds 0.5 before the int cast to round to nearest: 10 dp at
     * density 2.0 gives 20.5, cast to 20; 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, cast to 5.
     */
    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Slides the fragment in from and out to the bottom for 500 ms; only enter and exit are set,
     * so reenter and return keep their earlier values. Below API 23 the fragment is left
     * unchanged.
     */
    public static void setSlideUpAnimation(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Slide slide = new Slide(Gravity.BOTTOM);
            slide.setDuration(DEFAULT_ANIMATION_TIME);
            fragment.setExitTransition(slide);
            fragment.setEnterTransition(slide);
            fragment.setAllowEnterTransitionOverlap(true);
            fragment.setAllowReturnTransitionOverlap(true);
        }
    }

    /**
     * Same slide but from the top, and it also sets reenter and return so back navigation uses the
     * same motion.
     */
    public static void setSlideDownAnimation(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Slide slide = new Slide(Gravity.TOP);
            slide.setDuration(DEFAULT_ANIMATION_TIME);
            fragment.setExitTransition(slide);
            fragment.setEnterTransition(slide);
            fragment.setReenterTransition(slide);
            fragment.setReturnTransition(slide);
            fragment.setAllowEnterTransitionOverlap(true);
            fragment.setAllowReturnTransitionOverlap(true);
        }
    }

    /**
     * Sets only the enter slide from the end edge, leaving exit, reenter and return as they were.
     */
    public static void setEnterEndSlideAnimation(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Slide slide = new Slide(Gravity.END);
            slide.setDuration(DEFAULT_ANIMATION_TIME);
            fragment.setEnterTransition(slide);
            fragment.setAllowEnterTransitionOverlap(true);
        }
    }

    /**
     * Uses one end-edge Slide for all four transitions, with enter and return overlap allowed.
     */
    public static void setSlideEndAnimation(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Slide slide = new Slide(Gravity.END);
            slide.setDuration(DEFAULT_ANIMATION_TIME);
            slide.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {

                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
            fragment.setExitTransition(slide);
            fragment.setEnterTransition(slide);
            fragment.setReenterTransition(slide);
            fragment.setReturnTransition(slide);
            fragment.setAllowEnterTransitionOverlap(true);
            fragment.setAllowReturnTransitionOverlap(true);
        }
    }

    /**
     * Clears exit and enter on API 23+; reenter and return set by the slide helpers stay in place.
     */
    public static void disableTransitions(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.setExitTransition(null);
            fragment.setEnterTransition(null);
        }
    }

    /**
     * API 23+ resolves the color against the context theme; older levels use the theme-less
     * overload, hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(@ColorRes int colorId, Context context){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(colorId, context.getTheme()): context.getResources().getColor(colorId);
    }

    public static void hideKeyboard(Activity activity) {
        // Only act if a view has focus
        View view = activity.getCurrentFocus();
        if (view != null) {
            // The focused view's window token tells the input method which window's keyboard to
            // hide.
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            assert inputManager != null;
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED through the focused view's application window
     * token; like hideKeyboard, it does nothing when no view has focus.
     */
    public static void showKeyboard(Activity activity){
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            assert inputMethodManager != null;
            inputMethodManager.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Alternates row backgrounds by position parity: even rows (0, 2, ...) get ios_list_grey and
     * odd rows white; a negative odd position gives -1 from %, so it also lands on white.
     */
    public static void setCellBackgroundColor(Context context, View view, int position) {
        int whiteColor = ResourcesCompat.getColor(context.getResources(), R.color.white, null);
        int greyColor = ResourcesCompat.getColor(context.getResources(), R.color.ios_list_grey, null);

        if (position % 2 == 0) {
            view.setBackgroundColor(greyColor);
        } else {
            view.setBackgroundColor(whiteColor);
        }
    }

    /**
     * Shows an indefinite red snackbar that stays until its Dismiss action is tapped; a null view
     * anchors it to Vallenia.mainActivity.footer.
     */
    public static void showErrorSnackbar(final Context context, View view, String message) {
        if (view==null) view=Vallenia.mainActivity.footer;
        final Snackbar sb = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        sb.setAction("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sb.dismiss();
            }
        });
        sb.setActionTextColor(ResourcesCompat.getColor(context.getResources(),R.color.white, null));
        sb.getView().setBackgroundResource(R.color.delete_red);
        setSnackBarBaseParam(context, sb);
        sb.show();
    }

    /**
     * Same flow as the error snackbar but with the add_green background.
     */
    public static void showSuccessSnackbar(final Context context, View view, String message) {
        if (view==null) view=Vallenia.mainActivity.footer;
        final Snackbar sb = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        sb.setAction("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sb.dismiss();
            }
        });
        sb.setActionTextColor(ResourcesCompat.getColor(context.getResources(),R.color.white, null));
        sb.getView().setBackgroundResource(R.color.add_green);
        setSnackBarBaseParam(context, sb);
        sb.show();
    }

    /**
     * Puts a ProgressBar beside the message by adding it to the text view's parent layout. The bar
     * has no action and never times out, so the caller must keep the returned Snackbar and dismiss
     * it.
     */
    public static Snackbar showLoadingSnackbar(final Context context, View view, String message) {
        if (view == null) view = Vallenia.mainActivity.footer;
        final Snackbar bar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        ViewGroup contentLay = (ViewGroup) bar.getView().findViewById(android.support.design.R.id.snackbar_text).getParent();
        ProgressBar item = new ProgressBar(context);
        contentLay.addView(item);
        setSnackBarBaseParam(context, bar);
        bar.getView().setBackgroundResource(R.color.vallenia_blue);
        bar.show();

        return bar;
    }

    /**
     * Gives the snackbar and its text view at least the main footer height, centers the text
     * vertically and lets it wrap to five lines; each caller applies this before show.
     */
    private static void setSnackBarBaseParam(final Context context, final Snackbar sb) {
        sb.getView().setMinimumHeight((int) context.getResources().getDimension(R.dimen.mainFooterHeight));
        TextView tv = (TextView) sb.getView().findViewById(android.support.design.R.id.snackbar_text);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setMinimumHeight((int) context.getResources().getDimension(R.dimen.mainFooterHeight));
        tv.setSingleLine(false);
        tv.setMaxLines(5);
    }

    /**
     * Uses the local copy when setImageDrawable finds one; otherwise the placeholder is already
     * showing, and the download target is the same ASSETS_PATH file that setImageDrawable reads,
     * so a file saved there is picked up on a later call.
     */
    public static void setImageLogo(ImageView img, String imageName) {
        boolean hasDrawable = setImageDrawable(img, imageName);
        if (!hasDrawable) {
            final String saveDir = Vallenia.ASSETS_PATH + "/" + imageName;
            final String fileURL = "https://assets.example/images/" + imageName;
            HttpDownloadUtility.downloadFile(img, imageName, fileURL, saveDir);
        }
    }

    /**
     * Returns true only when Drawable.createFromPath yields an image for ASSETS_PATH/imageName; on
     * null it shows R.drawable.missing and returns false.
     */
    public static boolean setImageDrawable(ImageView img, String imageName) {
        boolean hasDrawable;
        String uri = Vallenia.ASSETS_PATH + "/" + imageName;
        Drawable imgLogo = Drawable.createFromPath(uri);
        if (imgLogo != null) {
            img.setImageDrawable(imgLogo);
            hasDrawable = true;
        } else {
            img.setImageResource(R.drawable.missing);
            hasDrawable = false;
        }
        return hasDrawable;
    }

}
