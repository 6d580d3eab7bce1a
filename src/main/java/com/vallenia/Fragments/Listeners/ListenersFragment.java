/*
 * Shows the user's listeners in an expandable list whose groups are listener names. On creation it
 * builds the groups from the shared Vallenia.userListenersList and then asks the server for the
 * current list. A GET response replaces mListeners, sorts it, and rebuilds the groups and a new
 * adapter. Swipe-to-refresh and CustomBackAction repeat the same server load. The add and edit
 * buttons open child fragments, and the edit fragment is handed mListeners.
 */
package com.vallenia.Fragments.Listeners;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Adapters.UserListenersAdapter;
import com.vallenia.Fragments.BaseFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Listener;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.UIUtils;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ListenersFragment extends BaseFragment {

    public static final int DEFAULT_MICROPHONE = R.drawable.microphone;

    private SwipeRefreshLayout mRefresher;

    private ArrayList<Listener> mListeners;

    private ArrayAdapter<Listener> mListenerAdapter;

    private boolean mIsEditing;

    private UserListenersAdapter listAdapter;
    private ExpandableListView expListView;
    private ArrayList<Listener> sectionList;
    private HashMap<String, ArrayList<Listener>> childs;

    private void handleSelectMyListener(Listener listenerItem) {

    }


    @Override
    public void updateHeader() {
        Vallenia.mainActivity.setTextHeader("LISTENERS");
        // The header's back action leads to the conversation screen, the same place onBackPressed
        // goes.
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vallenia.mainActivity.showConversation(view);
            }
        });
    }

    @Override
    public void CustomBackAction() {
        // Undoes the child screen's state in this order, then reloads from the server so the list
        // matches the server after an add or edit.
        UIUtils.hideKeyboard(getActivity());
        updateHeader();
        mainContainer.setVisibility(View.VISIBLE);
        childFragment = null;
        Vallenia.mainActivity.setSelectedFragment(this);

        loadMyListenersFromVallenia();
    }

    @Override
    public boolean onBackPressed() {
        // The back key always leads to the conversation screen, and true is returned whatever
        // mIsEditing or childFragment hold.
        Vallenia.mainActivity.showConversation(null);
        return true;
    }


    //region LIFECYCLE

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_listeners, container,false);
        updateHeader();

        mRefresher = (SwipeRefreshLayout) myView.findViewById(R.id.listeners_swipe_container);
        mRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh leaves editing mode and reloads; the response or error handler
                // stops the spinner.
                mIsEditing = false;
                loadMyListenersFromVallenia();
            }
        });

        mIsEditing = false;
        expListView = (ExpandableListView) myView.findViewById(R.id.my_listeners_listview);
        mainContainer = myView.findViewById(R.id.mainContainer);

        View btnAddListener = myView.findViewById(R.id.btnAddListener);
        View btnEdit = myView.findViewById(R.id.btnEdit);

        btnEdit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEditListener(v);
            }
        });

        btnAddListener.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddListener(v);
            }
        });

        // Starting from the shared list lets the groups be built at once, before the server
        // answers. Until a response arrives, mListeners is the same object that
        // Vallenia.userListenersList refers to.
        mListeners = Vallenia.userListenersList;

        initSectionList();
        loadMyListenersFromVallenia();

        return myView;
    }



    @Override
    public void onResume() {

        super.onResume();
    }

    //endregion


    private void loadMyListenersFromVallenia() {
        ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                // A socket timeout gets a network toast and any other failure shows the server
                // message. Both paths stop the spinner and log, and the current list stays as it
                // was.
                if( error instanceof SocketTimeoutException ) {
                    ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                }else {
                    ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), message);
                }
                mRefresher.setRefreshing(false);
                Log.e("-VALLENIA-", message, error);
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {

                // Only responses typed GET update the list; other types change nothing and leave
                // the spinner running.
                if( type.equals("GET") ) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Listener>>(){}.getType();
                    // This replaces the field with a new list; Vallenia.userListenersList keeps its
                    // old contents.
                    mListeners = gson.fromJson(value, listType);

                    // Sorts case-insensitively by name, so sections appear alphabetically. Listeners
                    // with a null name come last and keep their relative order.
                    Collections.sort(mListeners, new Comparator<Listener>() {
                        @Override
                        public int compare(Listener o1, Listener o2) {
                            if(o1.listenerName != null && o2.listenerName != null) {
                                return o1.listenerName.toUpperCase().compareTo(o2.listenerName.toUpperCase());
                            }
                            return Boolean.compare(o1.listenerName == null, o2.listenerName == null);
                        }
                    });
                    // On success the refresh spinner stops once the sorted list has arrived.
                    mRefresher.setRefreshing(false);
                    // Regrouping builds a fresh adapter, so the view shows the newly sorted list.
                    initSectionList();

                }
            }
        };

        comm.getAllListenersForUser(listener);
    }

    private void initSectionList(){

        // Both collections are rebuilt from scratch, so nothing from an earlier load lingers. Keys
        // are case-sensitive although the sort is not, so 'Home' and 'home' sit side by side but
        // form two groups. Example: names Alexa, Alexa, SMS give sectionList [first Alexa, SMS]
        // and childs {Alexa: [both], SMS: [one]}. A null name is a valid HashMap key and forms its
        // own group.
        sectionList = new ArrayList<Listener>();
        childs = new HashMap<String, ArrayList<Listener>>();

        // Group listeners by name: the first of each name becomes a section header
        for(Listener item: mListeners){
            if(!childs.containsKey(item.listenerName)){
                ArrayList<Listener> newList = new ArrayList<Listener>();
                newList.add(item);
                childs.put(item.listenerName, newList);
                sectionList.add(item);
            } else {
                childs.get(item.listenerName).add(item);
            }
        }

        loadMyListeners();
    }

    private void loadMyListeners() {

        // The adapter takes the header list and the name-to-children map filled by
        // initSectionList, so this must run only after both are built.
        listAdapter = new UserListenersAdapter(getActivity() , sectionList, childs );
        expListView.setAdapter(listAdapter);

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {


                // Returning false leaves the click to the list's default handling, which expands
                // or collapses the group.
                return false;
            }
        });
    }

    private void handleAddListener(View v) {
        showFragment(new AddListenerFragment());
    }

    private void handleEditListener(View v) {
        EditListenersFragment frg = new EditListenersFragment();
        // The edit screen gets the same list object, not a copy, so changes it makes to that list
        // show up in this fragment's mListeners.
        frg.userListeners = mListeners;
        showFragment(frg);
    }

    private void handleValleniaDeletionsCompleted() {
        // Reloads from the server after deletions, using the same path as a pull to refresh.
        loadMyListenersFromVallenia();
    }
}
