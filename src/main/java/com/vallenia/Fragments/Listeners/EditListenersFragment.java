/*
 * Lets the user mark connected Listeners for removal and then delete them on the server. Each
 * row's delete button moves a Listener from userListeners to toBeDeleted and redraws the list.
 * Done sends one delete request per marked Listener, while Cancel leaves without sending anything.
 * Two counters, shared by deleteSelectedListeners and the response callbacks, decide when every
 * request has succeeded; only then does the screen close with a success message. A Listener whose
 * request fails is marked again, so a later Done retries it.
 */
package com.vallenia.Fragments.Listeners;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenia.Fragments.BaseFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Listener;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

import java.util.ArrayList;

public class EditListenersFragment extends BaseFragment {

    public boolean onBackPressed ()
    {
        goBack();
        return  true;
    }

    public void updateHeader ()
    {
        Vallenia.mainActivity.setTextHeader("EDIT LISTENERS");
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    public void CustomBackAction()
    {
        this.updateHeader();
        this.mainContainer.setVisibility(View.VISIBLE);
        this.childFragment = null;
        Vallenia.mainActivity.setSelectedFragment(this);
    }

    private ListView        listView;
    /**
     * Rows shown in the list. A Listener is removed from here as soon as its delete button is
     * pressed, before any request is sent.
     */
    public  ArrayList<Listener> userListeners   = new ArrayList<>();
    /**
     * Listeners marked but not yet sent. Done empties it, and any failed request puts its Listener
     * back.
     */
    private final ArrayList<Listener> toBeDeleted     = new ArrayList<>();
    /**
     * Running totals across Done presses: requests counted as sent (minus failed ones) and
     * successful replies. They are never reset, so checkDeleteComplete compares the two totals.
     */
    private int totalToDelete = 0;
    private int deletedCount  = 0;
    /**
     * Loading snackbar shown while requests are pending; only checkDeleteComplete dismisses it.
     */
    private Snackbar sb;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        myView = inflater.inflate(R.layout.fragment_edit_listeners, container, false);
        this.mainContainer = myView.findViewById(R.id.mainContainer);

        this.updateHeader();
        listView     = (ListView) myView.findViewById(R.id.listView);
        View btnCancel  = myView.findViewById(R.id.btnCancel);
        View btnDone    = myView.findViewById(R.id.btnDone);
        showListenersList();
        // Cancel sends no request, but rows already marked stay removed from userListeners.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteSelectedListeners();
            }
        });
        return myView;
    }

    /**
     * Sends one delete request per marked listener and unmarks it. The counters track how many
     * requests are sent and how many have succeeded.
     */
    private void deleteSelectedListeners()
    {
        // Requests still pending from an earlier press stay counted, so a second press sends only
        // the listeners marked since then.
        totalToDelete += toBeDeleted.size();
        // With nothing marked or pending, the screen closes without sending any request.
        if (totalToDelete > deletedCount)
        {
            sb = UIUtils.showLoadingSnackbar(getActivity(), null, "Saving...");
            ValleniaCommunicator communicator = new ValleniaCommunicator(getActivity());
            // Each request gets its own callback holding its Listener, so a failure puts back
            // exactly that Listener.
            for (final Listener li : toBeDeleted)
            {
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
                    @Override
                    public void handleValleniaError(String message, Throwable error) {
                        ValleniaLog.e(message, error);
                        // Marked again and no longer counted, so the next Done retries it.
                        toBeDeleted.add(li);
                        totalToDelete--;
                        UIUtils.showErrorSnackbar(getActivity(), null, message);
                    }

                    @Override
                    public void handleValleniaStringResponse(String type, String value) {
                        checkDeleteComplete();
                    }
                };
                communicator.deleteListenerForUser(listener, li.id);
            }
            // Cleared once all requests are issued, so only Listeners re-added by failures remain
            // for the next Done.
            toBeDeleted.clear();
        }
        else
        {
            goBack();
        }
    }

    private void checkDeleteComplete()
    {
        // For example, with two marked and both succeeding, totalToDelete is 2 and the second
        // reply brings deletedCount to 2, so the screen closes. If one fails, totalToDelete drops
        // to 1 and that Listener is back in toBeDeleted. The success reply then reaches 1 >= 1,
        // but the screen stays open until a later Done resends the failed one.
        deletedCount++;
        // The screen leaves only after every request has reported success and none is left to
        // retry.
        if (deletedCount >= totalToDelete && toBeDeleted.isEmpty())
        {
            sb.dismiss();
            UIUtils.showSuccessSnackbar(getActivity(), null, "Changes Saved!");
            goBack();
        }
    }

    private void showListenersList ()
    {
        ArrayAdapter<Listener> adapter = new ArrayAdapter<Listener>(getActivity(), R.layout.cell_simple_editable, userListeners)
        {
            @Override
            @NonNull
            public View getView(final int position, View convertView, @NonNull ViewGroup parent)
            {
                final Listener listener = getItem(position);
                LayoutInflater inflator = getActivity().getLayoutInflater();
                if (convertView == null)
                {
                    convertView = inflator.inflate(R.layout.cell_simple_editable, parent, false);
                }

                // Rows are recycled, so the click handler is set again on each bind and always
                // holds the position and Listener currently shown in that row.
                convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toBeDeleted.add(listener);
                        // Removal is by position, and the adapter is then rebuilt so every row's
                        // stored position matches the shortened list.
                        userListeners.remove(position);
                        showListenersList();
                    }
                });

                TextView tvTitle    = (TextView) convertView.findViewById(R.id.tvTitle);
                assert listener != null;
                tvTitle.setText(listener.customListenerName);

                ImageView imgLogo   = (ImageView) convertView.findViewById(R.id.imgLogo);
                ImageView imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
                imgDelete.setVisibility(View.VISIBLE);
                UIUtils.setImageLogo(imgLogo, listener.imageShortName);

                ImageView imgAction = (ImageView) convertView.findViewById(R.id.imgAction);
                // The action icon is hidden on this screen; only the delete icon is shown.
                imgAction.setVisibility(View.INVISIBLE);

                UIUtils.setCellBackgroundColor(getActivity(), convertView, position);

                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

}
