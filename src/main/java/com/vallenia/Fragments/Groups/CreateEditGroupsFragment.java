/*
 * Lets the user create a group of connected items or edit an existing one by renaming it, choosing
 * its members or deleting it. onCreateView builds a GroupObject from groupId and the stored user
 * id. An existing group has its name fetched first; the display step then loads members for
 * mItem's id and offers every groupable item from Vallenia.userItems as a checkable row, and taps
 * keep selectedItems current while narrowing the offer to the first selected item's kind. On Done,
 * generateNewList diffs loaded members against the selection: an existing group is updated, its
 * removals sent one at a time through executeActions and its additions posted together by
 * addObjects, while a new group is posted first to obtain its id. Requests start on new threads,
 * the name field, list and groups refresh change through runOnUiThread, and Vallenia.userGroups is
 * kept in step on create, rename and delete.
 */
package com.vallenia.Fragments.Groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Fragments.BaseFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Group;
import com.vallenia.models.GroupObject;
import com.vallenia.models.UserConnectionObject;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.ValleniaPreferences;
import com.vallenia.util.UIUtils;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Membership is held three ways: mOriginalElements is what the server reported, selectedItems is
 * the current choice, and toDeleteList and toAddList are the difference between them as computed
 * on Done. groupId has to be assigned before the view is created, because onCreateView copies it
 * into mItem and updateHeader reads it.
 */
public class CreateEditGroupsFragment extends BaseFragment {

    public static final String GROUP_ID = "group_id";
    public static final String USED_GROUP_NAMES = "used_group_names";
    private ArrayAdapter<UserConnectionObject> mGroupElementsAdapter;
    private ListView mListView;
    private EditText mGroupNameEdit;
    private View btnDelete;
    private GroupObject mItem;
    /**
     * Vector's methods are synchronized. loadAllGroupNames appends to it from a response callback,
     * and loadGroupItemFromVallenia removes the edited group's own name from it.
     */
    private Vector<String> mOriginalGroupNames;
    /**
     * Every groupable item taken from Vallenia.userItems. filterList reads from it and never
     * changes it, so clearing the selection brings every candidate back.
     */
    private ArrayList<UserConnectionObject> objectsFullList;
    /**
     * The items currently offered and shown, already narrowed by kind. Each adapter is built on
     * the list this field holds at that moment, and row taps index into it by position.
     */
    private ArrayList<UserConnectionObject> objectsList;
    private ArrayAdapter<UserConnectionObject> mAdapter;

    /**
     * The working selection. The member download, each row tap (through getSelectedItemsList) and
     * generateNewList each replace this whole list rather than editing it.
     */
    private ArrayList<UserConnectionObject> selectedItems = new ArrayList<UserConnectionObject>();
    /**
     * Members as loaded for the group. deleteObjects shrinks it as each removal succeeds, so a
     * diff taken after a partial save leaves out members that are already gone.
     */
    private ArrayList<UserConnectionObject> mOriginalElements;
    private ArrayList<UserConnectionObject> toDeleteList = new ArrayList<UserConnectionObject>();
    private ArrayList<UserConnectionObject> toAddList = new ArrayList<UserConnectionObject>();
    /**
     * The number of removals the executeActions chain has to send. Both generateNewList and the
     * update response set it from toDeleteList.size().
     */
    private int totalRequestToProcess = 0;
    private String mOriginalName = "";
    /**
     * A value above zero makes updateHeader show the edit header and the info text. Anything else
     * is treated as adding a new group.
     */
    public long groupId = -1l;
    public String[] usedNames = new String[]{};
    /**
     * The index in toDeleteList of the next removal to send. executeActions advances it before
     * each request, so the success callback continues from the next entry.
     */
    private int processedRequest = 0;

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void updateHeader() {
        // Only groupId decides the header. Loading and saving decide between new and existing
        // through mItem.isValleniaGroup() instead.
        if (groupId > 0l) {
            Vallenia.mainActivity.setTextHeader("EDIT GROUP");
            Vallenia.mainActivity.setInfoData(true, "This screen displays a list of the current Items in a selected Group, as well as Items that are available to add to the Group. From here you can rename, delete, and change the Items in the selected Group; or delete the entire Group if you wish.");
        } else {
            Vallenia.mainActivity.setTextHeader("ADD GROUP");
            Vallenia.mainActivity.setInfoData(false, null);
            // btnDelete must already be found at this point. onCreateView assigns it before it
            // calls this method, and a new group never shows delete.
            btnDelete.setVisibility(View.GONE);
        }
        Vallenia.mainActivity.hideBack();
        Vallenia.mainActivity.hideMenu();
    }

    @Override
    public void CustomBackAction() {
        updateHeader();
        mainContainer.setVisibility(View.VISIBLE);
        childFragment = null;
        Vallenia.mainActivity.setSelectedFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_create_edit_groups, container, false);

        mainContainer = myView.findViewById(R.id.mainContainer);

        ValleniaPreferences prefs = new ValleniaPreferences(getActivity());
        // This is where groupId is read, so it must be set before the view is created. The user id
        // comes from the stored preferences.
        mItem = new GroupObject(groupId, prefs.getUserId());
        mListView = (ListView)myView.findViewById(R.id.add_group_items_listview);
        mGroupNameEdit = (EditText)myView.findViewById(R.id.edit_group_name);

        // Created before initializeGroupItem, because the group-name callback started from there
        // reads this vector.
        mOriginalGroupNames = new Vector<String>();

        // Loading starts before the buttons are found. The paths it starts only touch
        // mGroupNameEdit and mListView, and both are already assigned above.
        initializeGroupItem();

        View btnCancel = myView.findViewById(R.id.btnCancel);
        View btnDone = myView.findViewById(R.id.btnDone);
        btnDelete = myView.findViewById(R.id.btnDelete);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleCancelEditGroup(v);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleDoneEditGroup(v);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleDeleteAction();
            }
        });

        // Called last because updateHeader hides btnDelete for a new group, and btnDelete is only
        // assigned just above.
        updateHeader();

        return myView;
    }

    /**
     * Asks for confirmation first; only the positive button goes on to executeDelete. The message
     * uses mOriginalName, which setupEditGroupDisplay sets once the group's name has been shown.
     */
    private void handleDeleteAction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Confirm Delete!");
        builder.setMessage("This action will delete the Group named " + mOriginalName);

        builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                executeDelete();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the delete request for mItem's id. When it succeeds, the first cached entry in
     * Vallenia.userGroups with that id is dropped and the groups list is refreshed through
     * handleCompletelyDone.
     */
    private void executeDelete() {
        ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

            @Override
            public void handleValleniaError(String errorMessage, Throwable throwable) {
                snackbarLoading.dismiss();
                UIUtils.showErrorSnackbar(getActivity(), null, "Group cannot be deleted. Please try again.");
            }

            @Override
            public void handleValleniaStringResponse(String tag, String response) {
                snackbarLoading.dismiss();
                UIUtils.showSuccessSnackbar(getActivity(), null, "Group deleted!");

                int indexToRemove = -1;

                for (int i = 0; i < Vallenia.userGroups.size(); ++i) {
                    if (Vallenia.userGroups.get(i).realmGet$id() == mItem.getGroupId()) {
                        indexToRemove = i;
                        break;
                    }
                }

                Vallenia.userGroups.remove(indexToRemove);

                handleCompletelyDone();
            }
        };
        // The loading bar is created before the request is sent, because both callbacks dismiss
        // snackbarLoading.
        snackbarLoading = UIUtils.showLoadingSnackbar(getActivity(), null, "Deleting Group: " + mItem.getName());
        comm.deleteGroupWithId(listener, mItem.getGroupId());
    }

    /**
     * Runs from the members response, so selectedItems already holds the loaded members when each
     * candidate's flag is set. Candidates are chosen by a substring test on imageShortName.
     */
    private void loadGroupObjectsFromValleniaCore() {

        objectsList = new ArrayList<UserConnectionObject>();

        // Only bulbs, plugs, switches and sprinkler nozzles can be grouped
        for (UserConnectionObject item: Vallenia.userItems) {
            if (
                    item.imageShortName.contains("smartbulb")
                            || item.imageShortName.contains("smartplug")
                            || item.imageShortName.contains("smartswitch")
                            || item.imageShortName.contains("sprinklernozzel")
            ) {
                // Each candidate gets initID() before it goes into the list, because membership is
                // compared by id. Its flag starts from the loaded members, as a tap rebuilds the
                // selection from the flags of every offered item, shown or not.
                item.initID();
                item.isSelected = checkExistingObject(item, selectedItems);
                objectsList.add(item);
            }
        }

        // Both fields now refer to the same list. filterList only ever assigns a new list to
        // objectsList, so objectsFullList keeps every candidate.
        objectsFullList = objectsList;

        // Applies the kind filter straight away, so an existing group with members only offers
        // items of its first member's kind.
        filterList();

        updateObjectsItemList();
    }

    /**
     * The kind comes from selectedItems.get(0) alone and is compared as the full imageShortName
     * ignoring case, not by the substring test used to pick candidates. For example, if the first
     * selected item's imageShortName is "smartplug", only items whose imageShortName equals that
     * ignoring case are kept.
     */
    private void filterList() {
        ArrayList<UserConnectionObject> newList = new ArrayList<UserConnectionObject>();

        if (selectedItems.size() == 0) {
            objectsList = objectsFullList;
        } else {
            // Once something is selected, only objects of the same kind are offered
            for (UserConnectionObject object: objectsFullList) {
                if (selectedItems.get(0).imageShortName.equalsIgnoreCase(object.imageShortName)) {
                    newList.add(object);
                }
            }
            objectsList = newList;
        }
    }

    /**
     * Copies list1 and keeps only the entries that also appear in list2, in list1's order, with
     * list1's duplicates kept. For example, [a, b, b, c] and [b, c] give [b, b, c]; neither input
     * is changed.
     */
    public ArrayList<String> intersection(List<String> list1, List<String> list2) {
        ArrayList<String> result = new ArrayList<String>(list1);

        result.retainAll(list2);

        return result;
    }

    /**
     * Posted to the UI thread because the members callback and row taps both lead here. Each call
     * sorts objectsList in place by customObjectName ignoring case and builds a new adapter on it,
     * so the rows always match the current filter.
     */
    private void updateObjectsItemList() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Collections.sort(objectsList, new Comparator<UserConnectionObject>() {
                    @Override
                    public int compare(UserConnectionObject o1, UserConnectionObject o2) {
                        return o1.customObjectName.compareToIgnoreCase(o2.customObjectName);
                    }
                });

                mAdapter = new ArrayAdapter<UserConnectionObject>(
                        getActivity(),
                        R.layout.cell_simple_checkable,
                        objectsList
                    )
                {
                    @Override
                    @NonNull
                    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                        ObjectItemHolder holder;
                        final UserConnectionObject item = getItem(position);
                        View view = convertView;

                        // Inflates and tags a holder only when the row is new. A recycled row
                        // reuses its holder and just rebinds it to this position's item.
                        if (view == null) {
                            view = getActivity().getLayoutInflater().inflate(R.layout.cell_simple_checkable, parent, false);
                            holder = new ObjectItemHolder(getActivity(), view, item);
                            view.setTag(holder);

                        } else {
                            holder = (ObjectItemHolder)view.getTag();
                            holder.setObjectItem(item);
                        }

                        // The tick is worked out from `selectedItems` on every bind and overwrites
                        // isSelected. The selection lives in `selectedItems`, not in the row objects.
                        if (checkExistingObject(item, selectedItems)) {
                            holder.mSelectionImage.setImageResource(R.drawable.check);
                            assert item != null;
                            item.isSelected = true;
                        } else {
                            holder.mSelectionImage.setImageResource(R.drawable.check_empty);
                            assert item != null;
                            item.isSelected = false;
                        }

                        // Captures the position of this bind. The adapter is rebuilt after every
                        // tap, so the position indexes into the same objectsList the rows were
                        // built from.
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Flips the flag on the shown item, rebuilds `selectedItems` from the
                                // flags in the shown list, narrows the offered kinds to the first
                                // selected item's kind, then rebuilds the adapter.
                                UserConnectionObject tapped = objectsList.get(position);
                                tapped.isSelected = !tapped.isSelected;
                                selectedItems = getSelectedItemsList();
                                filterList();
                                updateObjectsItemList();
                            }
                        };

                        // Both the tick and the whole row run the same toggle. Setting it here
                        // replaces the logging listener that the holder put on the tick.
                        holder.mSelectionImage.setOnClickListener(onClickListener);
                        view.setOnClickListener(onClickListener);

                        // Runs after the holder has reset the icon to the placeholder, so the real
                        // logo wins for every bound row.
                        UIUtils.setImageLogo(holder.mItemIcon, item.imageShortName);

                        return view;
                    }
                };
                mListView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * Walks objectsList, the list currently shown, in order and returns a new list of the items
     * whose isSelected is true.
     */
    private ArrayList<UserConnectionObject> getSelectedItemsList() {
        ArrayList<UserConnectionObject> newList = new ArrayList<UserConnectionObject>();

        for (UserConnectionObject obj: objectsList) {
            if (obj.isSelected)
                newList.add(obj);
        }

        return newList;
    }

    /**
     * Matches by id, not by object identity. Members parsed from the server therefore match the
     * entries taken from Vallenia.userItems. An empty checkList always returns false.
     */
    private boolean checkExistingObject(UserConnectionObject userObject, ArrayList<UserConnectionObject> checkList) {
        for (UserConnectionObject uo: checkList) {
            if (uo.id == userObject.id)
                return true;
        }
        return false;
    }

    /**
     * On a new thread, fetches all of the user's groups and appends each name to
     * mOriginalGroupNames. If parsing fails partway, the names added before the failure stay; a
     * timeout or server error shows a toast.
     */
    private void loadAllGroupNames() {
        Thread aThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void handleValleniaError(String errorMessage, Throwable throwable) {
                        ValleniaLog.e(errorMessage, throwable);

                        if (throwable instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), errorMessage);
                        }

                    }

                    @SuppressWarnings("UnusedParameters")
                    @Override
                    public void handleValleniaStringResponse(String tag, String response) {

                        try {
                            JSONArray array = new JSONArray(response);

                            ValleniaLog.d("CreateEditGroupsFragment.loadAllGroupNames: received [" + array.length() + "] used names");

                            for (int index = 0; index < array.length(); index++) {
                                GroupObject group = new GroupObject(array.getJSONObject(index));

                                ValleniaLog.d("---- index[" + index + "] adding used name[" + group.getName() + "]");

                                mOriginalGroupNames.add(group.getName());
                            }
                        } catch (JSONException jsonExcept) {
                            ValleniaLog.e("error parsing all groups download JSON", jsonExcept);
                        }
                    }
                };
                comm.getAllGroups(listener);
            }

        });
        aThread.start();
    }

    /**
     * The keyboard is hidden first. An empty name only shows the alert, while a name made only of
     * spaces passes TextUtils.isEmpty and is saved.
     */
    private void handleDoneEditGroup(View v) {
        UIUtils.hideKeyboard(getActivity());
        String groupName = mGroupNameEdit.getText().toString();
        if (TextUtils.isEmpty(groupName)) {
            showEmptyNameAlert();
        } else {
            snackbarLoading = UIUtils.showLoadingSnackbar(getActivity(), v, "Saving Group information");
            // The diff is computed once here, before either request, so the chains that follow
            // work from a fixed toDeleteList and toAddList.
            generateNewList();

            // For an existing group the shared name is recorded and the name is put on mItem
            // inside updateValleniaGroup. A new group gets its name here, before
            // createValleniaGroup serialises mItem.
            if (mItem.isValleniaGroup()) {
                Vallenia.sharedGroupName = groupName;
                updateValleniaGroup();
            } else {
                mItem.setGroupName(groupName);
                createValleniaGroup();
            }
        }
    }

    private void showEmptyNameAlert() {
        UIUtils.showErrorSnackbar(getActivity(), Vallenia.mainActivity.footer, getString(R.string.edit_group_please_enter_group_name));
    }

    /**
     * On a new thread, puts the edited name on mItem, uploads its JSON and, once the server
     * accepts it, renames the cached group and starts the removal and addition chain. A timeout
     * gives a toast, and any other error shows the server's message.
     */
    private void updateValleniaGroup() {

        ValleniaLog.d("CreateEditGroupsFragment.updateValleniaGroup: beginning");
        Thread aThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void handleValleniaError(String errorMessage, Throwable throwable) {
                        snackbarLoading.dismiss();
                        ValleniaLog.e(errorMessage, throwable);
                        if (throwable instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void handleValleniaStringResponse(String tag, String response) {
                        ValleniaLog.d("CreateEditGroupsFragment.updateValleniaGroup: got successful response to upload of group");
                        ValleniaLog.d(response);

                        // Resets the removal count and index before the chain starts, so a save
                        // after a failed one starts again at the first removal. The count matches
                        // what generateNewList stored.
                        totalRequestToProcess = toDeleteList.size();
                        processedRequest = 0;

                        //Update Group Name
                        for (int i = 0; i < Vallenia.userGroups.size(); ++i) {
                            if (Vallenia.userGroups.get(i).realmGet$id() == mItem.getGroupId()) {
                                Vallenia.userGroups.get(i).realmSet$groupName(mGroupNameEdit.getText().toString());
                                break;
                            }
                        }

                        executeActions();
                    }
                };
                try {
                    mItem.setGroupName(mGroupNameEdit.getText().toString());
                    ValleniaLog.d("CreateEditGroupsFragment.updateValleniaGroup: set group name to [" + mItem.getName() + "]");
                    JSONObject groupJson = mItem.generateJson();
                    ValleniaLog.d("CreateEditGroupsFragment.updateValleniaGroup: uploading group JSON:");
                    ValleniaLog.d(groupJson.toString());
                    comm.updateGroup(listener, mItem.getGroupId(), groupJson);
                } catch (JSONException jsonExcept) {
                    ValleniaLog.e("Exception thrown generating JSON for group [" + mItem.getGroupId() + "]", jsonExcept);
                }
            }

        });
        aThread.start();
    }

    /**
     * On a new thread, posts mItem's JSON as a new group. The response's "id" becomes mItem's
     * group id, and the response is also added to Vallenia.userGroups as a Group.
     */
    private void createValleniaGroup() {

        ValleniaLog.d("CreateEditGroupsFragment.createValleniaGroup: beginning");
        Thread aThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void handleValleniaError(String errorMessage, Throwable throwable) {
                        snackbarLoading.dismiss();
                        ValleniaLog.e(errorMessage, throwable);
                        if (throwable instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void handleValleniaStringResponse(String tag, String response) {
                        try {
                            JSONObject groupObj = new JSONObject(response);
                            mItem.setGroupId(groupObj.getInt("id"));
                            Vallenia.userGroups.add(new Group(groupObj));
                        } catch (JSONException jsonExcept) {
                            ValleniaLog.e("Error getting group ID from JSON downloaded after creating new group", jsonExcept);
                        }
                        // Runs even when parsing failed. In that case addObjects finds no positive
                        // group id and logs instead of posting.
                        executeActions();
                    }
                };
                try {
                    JSONObject groupJson = mItem.generateJson();
                    ValleniaLog.d("CreateEditGroupsFragment.createValleniaGroup: uploading JSON to create group\n### group json start ###\n" + groupJson.toString() + "\n### group json end ###\n");
                    comm.postNewGroup(listener, groupJson);
                } catch (JSONException jsonExcept) {
                    ValleniaLog.e("Error trying to create JSON for new Group", jsonExcept);
                }
            }

        });
        aThread.start();
    }

    /**
     * Sends one removal for uo.id on a new thread. Success continues the executeActions chain; an
     * error dismisses the loading bar and ends the save with a toast.
     */
    private void deleteObjects(final UserConnectionObject uo) {

        Thread aThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void handleValleniaError(String errorMessage, Throwable throwable) {
                        snackbarLoading.dismiss();
                        ValleniaLog.e(errorMessage, throwable);
                        if (throwable instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void handleValleniaStringResponse(String tag, String response) {
                        // The member is gone, so a save after a failed one does not remove it again.
                        mOriginalElements.remove(uo);
                        executeActions();
                    }
                };
                // uo is the very object generateNewList took from mOriginalElements, so the remove
                // in the callback finds it by identity.
                comm.deleteObjectFromGroup(listener, mItem.getGroupId(), uo.id);
            }

        });
        aThread.start();
    }

    /**
     * Drives the save as a chain rather than a loop. Each successful removal callback calls back
     * into this method, and processedRequest is the index of the next removal. With two removals
     * the chain is: delete index 0, delete index 1, then addObjects. A failed removal does not
     * call back here, so the chain stops there. New groups skip removals entirely because
     * isValleniaGroup() is false for them.
     */
    private void executeActions() {

        // Removals run one request at a time; additions follow once they are done
        if (processedRequest < totalRequestToProcess && mItem.isValleniaGroup()) {
            // The index is advanced before the request is sent, so the next callback into
            // executeActions picks the following entry.
            UserConnectionObject uo = toDeleteList.get(processedRequest);
            processedRequest++;
            deleteObjects(uo);
        } else {
            addObjects();
        }
    }

    /**
     * Adding needs a real group id. For a new group it only becomes positive once
     * createValleniaGroup's response has been parsed. If that parse failed, this method logs and the
     * save stops. An empty toAddList finishes straight away without a request.
     */
    private void addObjects() {
        ValleniaLog.d("CreateEditGroupsFragment.addObjects: beginning");
        if (mItem.getGroupId() > 0) {
            Thread aThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    ValleniaCommunicator comm = getValleniaCommunicator();
                    ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

                        @SuppressWarnings("unused")
                        @Override
                        public void handleValleniaError(String errorMessage, Throwable throwable) {
                            snackbarLoading.dismiss();
                            ValleniaLog.e(errorMessage, throwable);
                            if (throwable instanceof SocketTimeoutException) {
                                ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                            } else {
                                ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), errorMessage);
                            }
                        }

                        @Override
                        public void handleValleniaStringResponse(String tag, String response) {
                            handleCompletelyDone();
                        }
                    };

                    // Gson serialises every item in toAddList into one JSON array, and all
                    // additions go out in a single request.
                    Gson gson = new GsonBuilder().create();
                    JsonArray groupItems = gson.toJsonTree(toAddList).getAsJsonArray();

                    if (groupItems.size() > 0) {
                        comm.postObjectsToGroup(listener, mItem.getGroupId(), groupItems);
                    } else {
                        // With nothing to add, the save ends here, although the work has moved
                        // onto the new thread.
                        handleCompletelyDone();
                    }

                }

            });
            aThread.start();
        } else {
            ValleniaLog.e("The group ID should not be negative. Group name [" + mItem.getName() + "]");
        }

    }

    /**
     * Builds a JSONArray holding each selected item's own JSON, in selection order. A
     * JSONException from any item is passed to the caller.
     */
    private JSONArray generateGroupItemsJsonArray() throws JSONException {
        ValleniaLog.d("CreateEditGroupsFragment.generateGroupItemsJsonArray: beginning");
        JSONArray array = new JSONArray();

        for (int index = 0; index < selectedItems.size(); index++) {
            array.put(selectedItems.get(index).generateJson());
        }

        return array;
    }

    /**
     * The view argument is not used; cancelling is handled the same way as handleCancelActivity.
     */
    private void handleCancelEditGroup(View v) {
        ValleniaLog.d("CreateEditGroupsFragment.handleCancelEditGroup: beginning");
        handleCancelActivity();
    }

    private void setupEditGroupDisplay() {
        ValleniaLog.d("CreateEditGroupsFragment.setupEditGroupDisplay: beginning");
        // A screen left before its group loaded shows nothing.
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mOriginalName records the name the screen opened with. The delete confirmation
                // shows it even after the field has been edited.
                mGroupNameEdit.setText(mItem.getName());
                mOriginalName = mItem.getName();
                ValleniaLog.d("CreateEditGroupsFragment.setupEditGroupDisplay: setting original name to [" + mOriginalName + "]");
                // Members are loaded only after the name has been shown. For a new group the
                // request uses whatever id mItem holds.
                loadGroupMembersFromVallenia();
            }
        });
    }

    /**
     * Dismisses the loading bar, then refreshes the groups list on the UI thread, because this
     * runs from network callbacks. A screen left before the save ended refreshes nothing.
     */
    private void handleCompletelyDone() {
        snackbarLoading.dismiss();
        ValleniaLog.d("CreateEditGroupsFragment.handleCompletelyDone: beginning");
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Vallenia.mainActivity.updateGroupsList();
            }
        });
    }

    /**
     * Clears the shared group name before leaving, so a cancelled edit leaves no name in
     * Vallenia.sharedGroupName.
     */
    private void handleCancelActivity() {
        Vallenia.sharedGroupName = "";
        goBack();
    }

    /**
     * On a new thread, shows a loading bar and requests the members of mItem's group. The response
     * fills selectedItems and mOriginalElements and then builds the candidate list; any exception
     * while parsing is logged, and the list is not built.
     */
    private void loadGroupMembersFromVallenia() {
        ValleniaLog.d("CreateEditGroupsFragment.loadGroupMembersFromVallenia: beginning");
        Thread aThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();

                snackbarLoading = UIUtils.showLoadingSnackbar(getActivity(), null, "Loading Group items");

                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void handleValleniaError(String errorMessage, Throwable throwable) {
                        snackbarLoading.dismiss();
                        ValleniaLog.e(errorMessage, throwable);
                        if (throwable instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void handleValleniaStringResponse(String tag, String response) {
                        try {
                            snackbarLoading.dismiss();
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<UserConnectionObject>>() {}.getType();
                            // The response is parsed twice, so the working selection and the
                            // original members are separate lists of separate objects. Later
                            // changes to `selectedItems` do not touch mOriginalElements, and
                            // generateNewList relies on that.
                            selectedItems = gson.fromJson(response, type);
                            mOriginalElements = gson.fromJson(response, type);

                            loadGroupObjectsFromValleniaCore();
                        } catch (Exception jsonExcept) {
                            ValleniaLog.e("Error parsing JSON downloading items for group [" + mItem.getGroupId() + "]", jsonExcept);
                        }
                    }
                };
                comm.getConnectionObjectsForUserGroupId(listener, mItem.getGroupId());
            }

        });
        aThread.start();
    }

    /**
     * Picks the starting path with mItem.isValleniaGroup(), not groupId, so both paths end in
     * setupEditGroupDisplay.
     */
    private void initializeGroupItem() {
        ValleniaLog.d("CreateEditGroupsFragment.initializeGroupItem: beginning");
        // Existing groups are fetched from the server first; new ones are shown directly.
        if (mItem.isValleniaGroup()) {
            loadGroupItemFromVallenia();
        } else {
            setupEditGroupDisplay();
        }
    }

    /**
     * On a new thread, fetches the group for mItem's id and reads its "groupName". The name is put
     * on mItem and removed from mOriginalGroupNames, so that vector then holds only other groups'
     * names.
     */
    private void loadGroupItemFromVallenia() {
        ValleniaLog.d("CreateEditGroupsFragment.loadGroupItemFromVallenia: beginning");
        Thread aThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void handleValleniaError(String errorMessage, Throwable throwable) {
                        ValleniaLog.e(errorMessage, throwable);
                        if (throwable instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void handleValleniaStringResponse(String tag, String response) {
                        try {
                            JSONObject groupObj = new JSONObject(response);
                            String chosenName = groupObj.getString("groupName");
                            mItem.setGroupName(chosenName);
                            if (mOriginalGroupNames.size() > 0 && mOriginalGroupNames.contains(chosenName)) {
                                mOriginalGroupNames.remove(chosenName);
                            }
                            ValleniaLog.d("CreateEditGroupsFragment.loadGroupItemFromVallenia: group name[" + mItem.getName() + "] retrieved for id[" + mItem.getGroupId() + "]");
                            // The display step runs only after a successful parse. A missing
                            // "groupName" is logged and the screen stays empty.
                            setupEditGroupDisplay();
                        } catch (JSONException jsonExcept) {
                            ValleniaLog.e("Error parsing JSON for object ID [" + mItem.getGroupId() + "]", jsonExcept);
                        }
                    }
                };
                comm.getUserConnectionGroupForId(listener, mItem.getGroupId());
            }

        });
        aThread.start();
    }

    /**
     * Works out what to send by comparing ids between the members loaded from the server, less
     * those a save has removed since, and the current selection. For example, original ids
     * {1,2,3} and selected {2,3,4} give toDeleteList [1], toAddList [4] and totalRequestToProcess
     * 1. The locals are filled first and then stored into the fields, so the fields only ever hold
     * a complete diff. An unchanged selection gives two empty lists.
     */
    private void generateNewList() {
        ArrayList<UserConnectionObject> newList = selectedItems;
        ArrayList<UserConnectionObject> toDeleteList = new ArrayList<UserConnectionObject>();
        ArrayList<UserConnectionObject> toAddList = new ArrayList<UserConnectionObject>();

        for (UserConnectionObject object: mOriginalElements) {
            if (!checkExistingObject(object, newList)) {
                toDeleteList.add(object);
            }
        }

        for (UserConnectionObject object: newList) {
            if (!checkExistingObject(object, mOriginalElements)) {
                toAddList.add(object);
            }
        }

        this.toDeleteList = toDeleteList;
        this.toAddList = toAddList;
        totalRequestToProcess = toDeleteList.size();
        selectedItems = newList;
    }

    /**
     * Holds the row's views so that recycled rows skip the findViewById lookups. mSelected is only
     * ever set to false, so updateSelectionImage always shows the empty check; getView then sets
     * the real tick after each bind.
     */
    public class ObjectItemHolder {

        private final Context mActivity;
        private final View mRow;
        private final boolean mSelected;
        private UserConnectionObject mObject;
        private ImageView mItemIcon;
        private ImageView mSelectionImage;
        private TextView mItemTitle;

        public ObjectItemHolder(Context activity, View view, UserConnectionObject obj) {
            ValleniaLog.d("ItemViewHolder.<init>: creating holder for [" + obj.customObjectName.toUpperCase() + "]");
            mRow = view;
            mActivity = activity;
            mSelected = false;
            setObjectItem(obj);
        }

        public void setObjectItem(UserConnectionObject obj) {
            ValleniaLog.d("ItemViewHolder.setItem: setting the item for [" + obj.customObjectName.toUpperCase() + "]");
            mObject = obj;

            // Each view is looked up once per holder, on the first bind, and reused on every later
            // rebind.
            if (mItemIcon == null) {
                mItemIcon = (ImageView)mRow.findViewById(R.id.imgLogo);
            }

            if (mItemTitle == null) {
                mItemTitle = (TextView)mRow.findViewById(R.id.tvTitle);
            }

            mItemTitle.setText(obj.customObjectName.toUpperCase());

            // Resets the icon to the placeholder on every bind, so a recycled row does not show
            // the previous item's logo until getView sets the new one.
            mItemIcon.setImageResource(R.drawable.missing);

            if (mSelectionImage == null) {
                mSelectionImage = (ImageView)mRow.findViewById(R.id.imgCheck);
                // This listener only logs. getView replaces it on each bind with the toggle
                // listener.
                mSelectionImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ValleniaLog.d("SelectionImage.onClick: someone clicked [" + mObject.customObjectName.toUpperCase() + "]");
                    }

                });
            }
            ValleniaLog.d("ItemViewHolder.setItem: calling updateSelectionImage for [" + mObject.customObjectName.toUpperCase() + "]");
            updateSelectionImage();
        }

        /**
         * Chooses the image from mSelected only, not from the item or from selectedItems. The log
         * shows "selected" or "unselected" to match.
         */
        private void updateSelectionImage() {
            String image;

            if (mSelected) {
                image = "selected";
            } else {
                image = "unselected";
            }

            ValleniaLog.d("ItemViewHolder.updateSelectionImage: setting selection image to [" + image + "] for item [" + mObject.customObjectName.toUpperCase() + "]");

            mSelectionImage.setImageResource((mSelected ? R.drawable.check : R.drawable.check_empty));
        }
    }
}
