/*
 * Loads the user's groups from the server on a background thread, stores them in mGroups and the
 * shared Vallenia.userGroups, then asks the server for each group's member objects. Every group
 * becomes one ItemObjectBase whose subtype and default state come from its first member's
 * imageShortName, or a placeholder when the group is empty or its request fails. When all groups
 * have answered, checkConvertionCompleted passes the list to an ItemsListFragment for display.
 * Adding a group and selecting one both open CreateEditGroupsFragment, and CustomBackAction
 * reloads everything afterwards.
 */
package com.vallenia.Fragments.Groups;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Fragments.BaseFragment;
import com.vallenia.Fragments.Items.ItemsListFragment;
import com.vallenia.Fragments.Items.SubModels.ItemGroup;
import com.vallenia.Fragments.Items.SubModels.ItemIrrigation;
import com.vallenia.Fragments.Items.SubModels.ItemSmartBulb;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Group;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.models.UserConnectionObject;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends BaseFragment {


    /**
     * Holds the latest group list from either loader; updateGroupsList and
     * checkConvertionCompleted both read its size, so it must be set before they run.
     */
    private ArrayList<Group> mGroups;
    private ArrayList<ItemObjectBase> itemsList;
    /**
     * Final, so it has to be assigned in the constructor.
     */
    private final boolean loadingSpecificGroups;
    /**
     * Passed to getUserObjectGroups by loadSpecificGroups to pick whose groups to load.
     */
    private long objectId;

    @Override
    public void updateHeader()
    {
        Vallenia.mainActivity.setTextHeader("SC Groups");
        // The header back action leads to the same conversation screen as onBackPressed.
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vallenia.mainActivity.showConversation(view);
            }
        });
        Vallenia.mainActivity.setInfoData(true, "This screen is your list of Groups. Groups allow you to group together Items that share a common command (e.g. 'turn on'). Once created, you can run that command for the entire group (e.g. “turn on” all the outside lights).\n" +
                "\n" +
                "Tap 'Add Group' at the bottom of screen to create a new Group. Or, tap and hold on a Group from the list to Edit it..");
    }

    /**
     * Shows the main container again, clears childFragment and registers this fragment as selected
     * before reloading from the server, so groups added or edited in a child screen appear in the
     * new list.
     */
    public void CustomBackAction()
    {
        UIUtils.hideKeyboard(getActivity());
        updateHeader();
        mainContainer.setVisibility(View.VISIBLE);
        childFragment = null;
        Vallenia.mainActivity.setSelectedFragment(this);
        refreshData();
    }

    @Override
    public boolean onBackPressed() {
        // Back always goes to the conversation screen and returns true.
        Vallenia.mainActivity.showConversation(null);
        return true;
    }

    public GroupsFragment() {
        super();
        loadingSpecificGroups = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_groups, container, false);
        updateHeader();

        {

            mainContainer = myView.findViewById(R.id.mainContainer);
            View btnAddGroup = myView.findViewById(R.id.btnAddGroup);
            // Starts the background load before the click listener is set; the list is shown later
            // by checkConvertionCompleted.
            loadGroups();

            btnAddGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAddGroup(view);
                }
            });
        }

        return myView;
    }

    private void refreshData() {
        loadGroups();
    }

    private void loadGroups() {
        // The runnable runs on a new thread, so onCreateView returns without waiting for the
        // server.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();
                snackbarLoading = UIUtils.showLoadingSnackbar(getActivity(), null, "Getting Groups");
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
                    @Override
                    public void handleValleniaError(String message, Throwable error) {
                        snackbarLoading.dismiss();
                        if (error instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), message);
                        }
                        ValleniaLog.e(message, error);
                    }

                    @Override
                    public void handleValleniaStringResponse(String type, String value) {
                        snackbarLoading.dismiss();
                        // Only a GET response updates the list; any other type only dismisses the
                        // loading snackbar.
                        if (type.equals("GET")) {
                            ValleniaLog.d("GroupsFragment.loadGroups: successful REST retrieval from Vallenia Core\nadding downloaded groups...");

                            Gson gson = new Gson();
                            java.lang.reflect.Type listType = new TypeToken<List<Group>>() {
                            }.getType();
                            // Stores the same parsed list in the field and in the shared
                            // Vallenia.userGroups.
                            mGroups = Vallenia.userGroups = gson.fromJson(value, listType);
                            updateGroupsList();
                        }
                    }
                };
                comm.getAllGroups(listener);
            }

        }; // end runnable
        new Thread(runner).start();
    }

    /**
     * Unlike loadGroups, this loads only the groups for objectId, shows no loading snackbar and
     * leaves Vallenia.userGroups unchanged.
     */
    private void loadSpecificGroups() {
        Thread aThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ValleniaCommunicator comm = getValleniaCommunicator();
                ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
                    @Override
                    public void handleValleniaError(String message, Throwable error) {
                        ValleniaLog.e(message, error);
                        if (error instanceof SocketTimeoutException) {
                            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                        } else {
                            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), message);
                        }
                    }

                    @Override
                    public void handleValleniaStringResponse(String type, String value) {
                        // now load into GSON objects
                        Gson gson = new Gson();
                        java.lang.reflect.Type listType = new TypeToken<List<Group>>() {
                        }.getType();
                        // The parsed list replaces mGroups, and updateGroupsList then rebuilds the
                        // items from it.
                        mGroups = gson.fromJson(value, listType);
                        updateGroupsList();
                    }
                };
                comm.getUserObjectGroups(listener, objectId);
            }
        });
        aThread.start();
    }

    private void handleAddGroup(View v) {
        // Opens the editor without a groupId, unlike handleSelectGroup, which sets one to edit an
        // existing group.
        Fragment frg = new CreateEditGroupsFragment();
        showFragment(frg);
    }

    private void updateGroupsList() {
        // Sends one getGroupObjects call per group. Every callback, success or error, adds exactly
        // one entry and then checks the count. For example, with 3 groups the third answer
        // triggers the hand-off. With no groups the hand-off runs at once, with an empty list.
        ValleniaCommunicator valleniaCommunicator = new ValleniaCommunicator(getActivity());
        // A fresh list on each call means the count compared in checkConvertionCompleted starts
        // again from zero on every refresh.
        itemsList = new ArrayList<>();
        if (mGroups.size() == 0) {
            checkConvertionCompleted();
        }
        for (Group group : mGroups) {
            // Each callback keeps its own group from the loop, so the name and group reference go
            // on the right item whatever order the answers arrive in.
            valleniaCommunicator.getGroupObjects(group.realmGet$id(), new ValleniaCommunicator.ValleniaResponseListener() {
                @Override
                public void handleValleniaError(String message, Throwable error) {
                    // empty group
                    ItemObjectBase itemObjectBase = new ItemGroup();
                    // A failed request still adds one placeholder, shown the same as an empty
                    // group, so the count can still reach mGroups.size().
                    itemObjectBase.imageShortName = "offline";
                    itemObjectBase.state = "empty group";
                    itemObjectBase.customObjectName = group.realmGet$groupName();
                    itemObjectBase.group = group;
                    itemsList.add(itemObjectBase);
                    checkConvertionCompleted();
                }

                @Override
                public void handleValleniaStringResponse(String type, String value) {
                    Gson gson = new Gson();
                    java.lang.reflect.Type listType = new TypeToken<List<UserConnectionObject>>() {
                    }.getType();
                    ArrayList<UserConnectionObject> list = gson.fromJson(value, listType);
                    // Only the first member object decides the item type. Vallenia.mapItem must
                    // return an ItemSmartBulb for names containing "smartbulb" and an
                    // ItemIrrigation for "sprinkler"; otherwise the casts below throw
                    // ClassCastException.
                    if (list.size() > 0) {
                        // convert object to the local one
                        String itemImageShortName = list.get(0).imageShortName;
                        // The group's type is taken from its first member's imageShortName, which
                        // is also copied onto the new item.
                        ItemObjectBase itemObjectBase = Vallenia.mapItem(list.get(0).imageShortName);
                        itemObjectBase.imageShortName = itemImageShortName;
                        // Defaults by member type: smart bulbs start at brightness 100, white and
                        // off; plugs and switches start off; sprinklers get 20 minutes; anything
                        // else is marked offline.
                        if (itemImageShortName.contains("smartbulb")) {
                            ((ItemSmartBulb) itemObjectBase).brightness = 100;
                            ((ItemSmartBulb) itemObjectBase).color = "white";
                            ((ItemSmartBulb) itemObjectBase).state = "off";
                        } else if (itemImageShortName.contains("smartplug") || itemImageShortName.contains("smartswitch")) {
                            itemObjectBase.state = "off";
                        } else if (itemImageShortName.contains("sprinkler")) {
                            ((ItemIrrigation) itemObjectBase).minutes = 20;
                        } else {
                            itemObjectBase.state = "offline";
                        }
                        // The item carries the group's name rather than the member's, so the list
                        // shows one entry per group.
                        itemObjectBase.customObjectName = group.realmGet$groupName();
                        // Keeps the Group on the item so the list screen can reach the group it
                        // stands for.
                        itemObjectBase.group = group;
                        itemsList.add(itemObjectBase);
                    } else {
                        // empty group
                        ItemObjectBase itemObjectBase = new ItemGroup();
                        // A group with no members gets the same placeholder as a failed request.
                        itemObjectBase.imageShortName = "offline";
                        itemObjectBase.customObjectName = group.realmGet$groupName();
                        itemObjectBase.group = group;
                        itemObjectBase.state = "empty group";
                        itemsList.add(itemObjectBase);
                    }
                    checkConvertionCompleted();

                }
        });
        }
    }


    private synchronized void addItemWithState(ItemObjectBase item) {
        itemsList.add(item);
    }

    private synchronized void checkConvertionCompleted() {
        // Acts only when every group has produced an item, so whichever response arrives last
        // shows the list in a new ItemsListFragment, as MainActivity.checkConvertionCompleted does.
        // A screen left before then shows nothing.
        if (itemsList.size() == mGroups.size() && isAdded()) {
            ItemsListFragment fragment = new ItemsListFragment();
            fragment.headerText = "SC Groups";
            // Both fields get the same list instance, so a change made through one shows in the
            // other.
            fragment.objectsListWithState = itemsList;
            fragment.objectsList = itemsList;
            // Tells ItemsListFragment that its entries are groups rather than single items.
            fragment.showingGroups = true;
            showFragment(fragment);
        }
    }

    /**
     * Opens the editor for the selected group by passing its id.
     */
    public void handleSelectGroup(Group selection) {
        CreateEditGroupsFragment frg = new CreateEditGroupsFragment();
        frg.groupId = selection.realmGet$id();
        showFragment(frg);
    }
}
