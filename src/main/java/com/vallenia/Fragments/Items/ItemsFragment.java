/*
 * Runs the "MY ITEMS" screen. It sets the shared activity header, then puts one of two
 * sub-screens, the item list or the groups screen, into secondaryContainer, according to which
 * segment of rgNav is checked. currentFragment holds the sub-screen now added, so each swap
 * removes it before adding the next one. Both onBackPressed and the header back arrow lead to the
 * conversation screen. CustomBackAction brings this screen's header and container back after a
 * child screen closes.
 */
package com.vallenia.Fragments.Items;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vallenia.Fragments.BaseFragment;
import com.vallenia.Fragments.Groups.GroupsFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;

import info.hoang8f.android.segmented.SegmentedGroup;

public class ItemsFragment extends BaseFragment {

    private RadioButton rbItems, rbGroups;
    private SegmentedGroup rgNav;
    private Fragment currentFragment;

    /**
     * Passes null because no view started this navigation, unlike the header back action, which
     * passes the tapped view.
     */
    public boolean onBackPressed() {
        Vallenia.mainActivity.showConversation(null);
        return true;
    }

    public void updateHeader(){
        Vallenia.mainActivity.setTextHeader("MY ITEMS");
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vallenia.mainActivity.showConversation(view);
            }
        });
        // The first argument turns the info control on, and the text is what it shows for this
        // screen.
        Vallenia.mainActivity.setInfoData(true, "T" +
                        "his screen displays your list of active Items. The Items on this list " +
                "are available from any of your Listeners.  They are populated when you establish " +
                "Connections to your Smart Devices and Services in the Connections section of " +
                "the SimpleCommands app. \n\nFrom this screen you can tap into an Item to edit that item.");
    }

    /**
     * A child screen replaces the header and hides mainContainer, so both are restored here;
     * clearing childFragment marks that no child is open.
     */
    public void CustomBackAction(){
        updateHeader();
        mainContainer.setVisibility(View.VISIBLE);
        childFragment = null;
        // Mark this fragment as the selected one again
        Vallenia.mainActivity.setSelectedFragment(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_items, container, false);
        updateHeader();

        // Called before the listener is attached, so the item list is the first sub-screen shown.
        showItems();

        rbItems =   (RadioButton)   myView.findViewById(R.id.rbItems);
        rbGroups =  (RadioButton)   myView.findViewById(R.id.rbGroups);

        rgNav =     (SegmentedGroup)      myView.findViewById(R.id.rgNav);

        rgNav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than rbItems, which in practice means rbGroups, shows the
                // groups screen.
                if (checkedId == R.id.rbItems) {
                    showItems();
                } else {

                    showGroups();
                }
            }
        });

        return myView;
    }


    private void showItems() {
        Fragment frg = new ItemsListFragment();
        showSecFragment(frg);

    }

    private void showGroups() {
        Fragment frg = new GroupsFragment();
        showSecFragment(frg);
    }

    /**
     * Sets parentFragment before the add so the new sub-screen can reach this fragment. On the
     * first call currentFragment is null, so only the add runs.
     */
    private void showSecFragment(Fragment frg) {
        FragmentManager fm = getActivity().getFragmentManager();
        ((BaseFragment)frg).parentFragment = this;

        if (currentFragment != null) {
            fm.beginTransaction().remove(currentFragment).commit();
        }
        fm.beginTransaction().add(R.id.secondaryContainer, frg).show(frg).commit();
        currentFragment = frg;
    }


}
