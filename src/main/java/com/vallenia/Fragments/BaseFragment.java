/*
 * Base for screens that nest child screens inside themselves. showFragment adds a child to
 * baseContainer through the child fragment manager, hides this fragment's mainContainer and links
 * parent and child. It also makes the child the selected fragment in MainActivity. goBack hides
 * the child and calls the parent's CustomBackAction, which each subclass uses to restore its own
 * view. getChildFragment and getBaseParentFragment walk the resulting chain of links to either
 * end.
 */
package com.vallenia.Fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.vallenia.Activities.MainActivity;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.networking.ValleniaCommunicator;

public abstract class BaseFragment extends Fragment {
    protected View myView;
    protected View mainContainer;
    protected BaseFragment childFragment;
    public  BaseFragment parentFragment;
    protected Snackbar snackbarLoading;


    abstract public boolean onBackPressed();

    abstract public void updateHeader();

    abstract protected void CustomBackAction() ;

    void setParentFragment(BaseFragment frg){
        // The cast requires the host activity to be a MainActivity.
        if (getActivity() != null)
            ((MainActivity) getActivity()).setSelectedFragment(this);
        parentFragment = frg;
    }

    public void showFragment(Fragment frg){
        FragmentManager fm = getChildFragmentManager();
        // The subclass must set mainContainer before this runs. It stays hidden until the
        // subclass's CustomBackAction shows it again.
        mainContainer.setVisibility(View.GONE);
        ((BaseFragment)frg).setParentFragment(this);
        fm.beginTransaction().add(R.id.baseContainer, frg).show(frg).commit();
        childFragment = (BaseFragment)frg;
        ((BaseFragment)frg).parentFragment = this;
        Vallenia.mainActivity.setSelectedFragment(childFragment);

        Vallenia.mainActivity.setInfoData(false, null);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected ValleniaCommunicator getValleniaCommunicator() {
        return new ValleniaCommunicator(BaseFragment.this.getActivity());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    protected void goBack() {
        FragmentManager fm = getFragmentManager();
        // The fragment is hidden, not removed, so it stays in the fragment manager.
        fm.beginTransaction().hide(BaseFragment.this).commit();

        if (parentFragment != null) {
            parentFragment.CustomBackAction();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (parentFragment != null) {
            if (parentFragment.mainContainer != null)
                parentFragment.mainContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private BaseFragment getChildFragment() {
        if (childFragment != null) {
            // Recurses down childFragment links and returns the deepest fragment, or this fragment
            // when it has no child.
            return childFragment.getChildFragment();
        }
        else {
            return this;
        }
    }

    public BaseFragment getBaseParentFragment() {
        if (parentFragment != null) {
            // Recurses up parentFragment links to the root; a fragment with no parent returns
            // itself.
            return parentFragment.getBaseParentFragment();
        }
        else {
            return this;
        }
    }


}
