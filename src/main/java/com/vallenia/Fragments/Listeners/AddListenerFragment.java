package com.vallenia.Fragments.Listeners;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Fragments.BaseFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Listener;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Screen listing every available Listener with a search box. Tapping one opens its setup page in a
 * web view. It first shows the cached Vallenia.listenersList, then replaces it once the server reply
 * arrives.
 */
public class AddListenerFragment extends BaseFragment {
    public static final int RESULT_LISTENER_ADDED = 9001;
    public static final String DEFAULT_PLATFORM_LISTENER = "android";
    public static final String CURRENT_LISTENER_SEPARATOR = "#$#";
    public static final String CURRENT_LISTENERS = "current_listeners";
    public long[] currentListeners;
    private HashMap<String, Integer> mListenerIconIDs;

    private ListView mListenersListView;
    private ListenerListAdapter mListenersAdapter;
    private ArrayList<Listener> mValleniaListeners;
    private ArrayList<Listener> mListenersDataList;
    private EditText mSearchEditText;

    public boolean onBackPressed ()
    {
        goBack();
        return  true;
    }

    /**
     * Both collections start empty so the fields are non-null before the view is created.
     */
    public AddListenerFragment() {
        this.mListenerIconIDs = new HashMap<>();
        this.listenerArrayList = new ArrayList<>();
    }

    public void updateHeader ()
    {
        Vallenia.mainActivity.setTextHeader("ADD LISTENERS");
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        Vallenia.mainActivity.setInfoData(true, "This screen is where you add new Listeners. Listeners come in two types: text and voice. \n\n"
                + "Each Listener is slightly different to add, so SimpleCommands offers instructions on how to successfully connect each new Listener to your account. \n\n"
                + "Once a Listener is added, all of the Items from your SimpleCommands Item list are immediately available to the new Listener.");
    }


    /**
     * Restores this screen's header and container, drops the child fragment reference and makes
     * this fragment the selected one again.
     */
    public void CustomBackAction()
    {
        this.updateHeader();
        this.mainContainer.setVisibility(View.VISIBLE);
        this.childFragment = null;
        Vallenia.mainActivity.setSelectedFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_add_listener, container, false);
        this.mainContainer = myView.findViewById(R.id.mainContainer);

        // The list cached by an earlier fetch is shown immediately. It is the same object the
        // adapter later sorts in place.
        this.listenerArrayList = Vallenia.listenersList;
        this.updateHeader();
        mListenersListView = (ListView) myView.findViewById(R.id.add_listeners_listview);
        mListenersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The position refers to the (possibly filtered) list shown by the adapter
              final Listener selection = (Listener) parent.getItemAtPosition(position);
              handleAddListener(selection);
          }
        });
        setupSearchView();
        // Builds the adapter from the cached list. The search watcher reads mListenersAdapter each
        // time the text changes, so the adapter must exist before the user types.
        loadUserListenersToListview();
        // Refreshes from the server. The reply replaces both the cache and the adapter.
        this.loadAllListenersFromVallenia();
        return myView;
    }

    private void setupSearchView ()
    {
        mSearchEditText = (EditText) myView.findViewById(R.id.add_listeners_search_edittext);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

          }

          @Override
          public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
              // Reads the whole field rather than the changed span. Text made only of whitespace
              // counts as empty.
              String searchText = mSearchEditText.getText().toString().trim();
              // An empty query restores the full list directly, and an empty filter after any
              // still running one keeps that one's subset from showing afterwards.
              if (TextUtils.isEmpty(searchText)) {
                  mListenersListView.clearTextFilter();
                  mListenersAdapter.reset();
                  mListenersAdapter.getFilter().filter(null);
              } else {
                  // Filtering runs on a worker thread and publishes on the UI thread, so the list
                  // can briefly lag behind the typed text.
                  mListenersAdapter.getFilter().filter(searchText);
              }
          }

          @Override
          public void afterTextChanged(Editable editable) {

          }
        });
        mListenersListView.setTextFilterEnabled(true);
    }

    /**
     * Open a {@link ListenerWebViewFragment} showing the setup URL of the supplied {@code Listener},
     * falling back to a default URL when the Listener has none.
     *
     * @param toAdd {@link Listener}
     */
    private void handleAddListener (Listener toAdd) {
        String url;

        if (toAdd.url == null) {
            url = "http://www.google.com";
        } else {
            url = toAdd.url;
        }

        Log.d("LISTENER URL", url);

        ListenerWebViewFragment frg = new ListenerWebViewFragment();
        frg.listenerURL = url;
        showFragment(frg);
    }

    private ArrayList<Listener> listenerArrayList;
    private void loadAllListenersFromVallenia ()
    {
        ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                // Timeouts get a generic network message. Any other failure shows the server's
                // message.
                if (error instanceof SocketTimeoutException) {
                    ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                } else {
                    ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), message);
                }
                ValleniaLog.e(message, error);
            }
            @Override
            public void handleValleniaStringResponse(String type, String value) {
                // Only GET responses carry the listener list. Other response types are ignored.
                if (type.equals("GET")) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Listener>>(){}.getType();
                    listenerArrayList = gson.fromJson(value, listType);
                    // Cached so that the next time this screen opens it can show the list before
                    // the request completes.
                    Vallenia.listenersList = listenerArrayList;
                    loadUserListenersToListview();
                }
            }
        };
        comm.getAllListeners(listener);
    }

    private void loadUserListenersToListview ()
    {
        // Posts to the UI thread because the caller may be the network callback. A new adapter is
        // built each time, so the full list is shown again even if search text is present. Once
        // the user has left and the fragment is detached, there is no list to fill.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListenersAdapter = new ListenerListAdapter(getActivity(), listenerArrayList);
                mListenersListView.setAdapter(mListenersAdapter);
            }
        });
    }

    /**
     * Convert the supplied collection of {@code Listener} objects to Listener list data.
     *
     */
    private ArrayList<Listener> convertListenersToListData (ArrayList<Listener> listenersList)
    {
        ArrayList<Listener> dataList = new ArrayList<>();
        for (int index = 0; index < listenersList.size(); index++) {
            Listener listener = listenersList.get(index);
            Listener lsnrData = new Listener();
            lsnrData.id = listener.id;
            lsnrData.imageShortName = listener.imageShortName;
            lsnrData.displayName = listener.displayName;
            lsnrData.name = listener.name;
            dataList.add(lsnrData);
        }
        return  dataList;
    }

    /**
     * Set the data for the supplied {@code ListenerHolder}
     * @param listenerData Listener
     * @param holder ListenerHolder
     */
    private void setupListenerItem (Listener listenerData, ListenerHolder holder)
    {
        TextView tv = holder.getNameTextView();
        // The raw name is shown in upper case, while search matches displayName. A null name would
        // throw here.
        tv.setText(listenerData.name.toUpperCase());
        UIUtils.setImageLogo(holder.getIconImageView(), listenerData.imageShortName);
    }

    /**
     * ListenerHolder is the view holder used by the {@code ListenerListAdapter} to render
     * each item.
     *
     */
    public class ListenerHolder {
        /**
         * Views are looked up on first use and then cached for the life of the row.
         */
        private final View mRow;
        private final Context mActivity;
        private final Listener mListenerData;
        private ImageView mIcon;
        private TextView mName;
        private boolean mIsCurrentListener;

        /**
         * Public constructor
         * @param row View
         * @param listener Listener
         */
        public ListenerHolder(Context activity, View row, Listener listener) {
            this.mRow = row;
            this.mListenerData = listener;
            this.mActivity = activity;
        }

        /**
         * Get the TextView for the {@code Listener} name
         *
         * @return TextView
         */
        public TextView getNameTextView() {
            if (this.mName == null) {
                this.mName = (TextView) this.mRow.findViewById(R.id.tvTitle);
            }
            return this.mName;
        }

        /**
         * Get the ImageView for the {@code Listener} icon
         *
         * @return ImageView
         */
        public ImageView getIconImageView() {
            if (this.mIcon == null) {
                this.mIcon = (ImageView) this.mRow.findViewById(R.id.imgLogo);
            }
            return this.mIcon;
        }

        /**
         * Set whether or not the user is already connected to the {@code Listener} associated
         * with this holder.
         *
         * @param isCurrent true if user is already authorized. False if not.
         */
        public void setIsCurrentListener (boolean isCurrent)
        {
            this.mIsCurrentListener = isCurrent;
        }

        /**
         * Get the Listener data for this holder.
         *
         * @return {@link Listener}
         */
        public Listener getListener ()
        {
            return this.mListenerData;
        }

    }

    /**
     * ListenerListAdapter
     */
    public class ListenerListAdapter extends BaseAdapter implements Filterable {
        /**
         * mListeners is what is displayed and is swapped by each filter. mOriginals always stays
         * the full list given to the constructor.
         */
        private final Context mActivity;
        private ArrayList<Listener> mListeners;
        private final ArrayList<Listener> mOriginals;
        private LayoutInflater mInflater;
        private final int mLayoutId;
        private Filter mFilter;

        /**
         * Public Constructor
         *
         * @param activity     the {@code Activity} that will render this list.
         * @param listeners ArrayList&lt;Listener&gt; to load into list.
         */
        public ListenerListAdapter(Context activity, ArrayList<Listener> listeners) {
            this.mInflater = null;
            this.mLayoutId = R.layout.cell_simple_sub_title;
            this.mActivity = activity;
            // The caller's list is kept by reference, so the sorts below reorder that list in
            // place.
            this.mListeners = listeners;

            // This uses two passes. The first orders by displayName ignoring case, and the second
            // moves enabled listeners to the front. Collections.sort is stable, so alphabetical
            // order survives inside each group. For example, [a off, B on, C on] becomes [a, B, C]
            // and then [B, C, a].
            Collections.sort(this.mListeners, new Comparator<Listener>() {
                @Override
                public int compare(Listener l1, Listener l2) {
                    return l1.displayName.toUpperCase().compareTo(l2.displayName.toUpperCase());
                }
            });
            Collections.sort(this.mListeners, new Comparator<Listener>() {
                @Override
                public int compare(Listener s1, Listener s2) {
                    return Boolean.compare(s2.enabled, s1.enabled);
                }
            });
            // At this point this is the same object as mListeners. Filtering later replaces
            // mListeners but never mOriginals.
            this.mOriginals = listeners;
        }

        /**
         * Reset the list of {@link Listener} Retrieved from Vallenia
         *
         */
        public void reset () {
            // Shows the full sorted list again without running the filter.
            this.mListeners = mOriginals;
            super.notifyDataSetChanged();
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            Listener lsnr = (Listener) getItem(position);
            ListenerHolder holder;
            if (convertView == null) {
                // The inflater is created once per adapter, on the first new row.
                if (this.mInflater == null) {
                    this.mInflater = LayoutInflater.from(this.mActivity);
                }
                convertView = this.mInflater.inflate(this.mLayoutId, parent, false);
                holder = new ListenerHolder(this.mActivity, convertView, lsnr);
                convertView.setTag(holder);
            } else {
                // A recycled row reuses the holder stored in its tag.
                holder = (ListenerHolder) convertView.getTag();
            }
            UIUtils.setCellBackgroundColor(getActivity(), convertView, position);
            setupListenerItem(lsnr, holder);

            TextView tvSubTitle = (TextView) convertView.findViewById(R.id.sub_title);
            // Both branches set alpha and subtitle because a recycled row keeps the values of the
            // row it last showed.
            if (!lsnr.enabled) {
                convertView.setAlpha(0.5f);
                tvSubTitle.setText("Coming Soon");
            } else {
                convertView.setAlpha(1.0f);
                tvSubTitle.setText("Active");
            }

            return convertView;
        }

        @Override
        public int getCount ()
        {
            return this.mListeners.size();
        }

        @Override
        public Object getItem (int position)
        {
            return this.mListeners.get(position);
        }

        @Override
        public long getItemId (int position)
        {
            // Ids are positions in the currently shown list, so they change when the list is
            // filtered.
            return position;
        }

        @Override
        public void notifyDataSetChanged ()
        {
            super.notifyDataSetChanged();
        }

        /**
         * One filter per adapter, so each request supersedes the ones still pending.
         */
        @Override
        public Filter getFilter()
        {
            if (mFilter == null) mFilter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults fResults = new FilterResults();
                    ArrayList<Listener> filteredResults = new ArrayList<>();

                    // An empty constraint yields a new list holding every original.
                    if (TextUtils.isEmpty(constraint)) {
                        filteredResults.addAll(mOriginals);
                    } else {
                        // This is a case-insensitive substring match on displayName. For example,
                        // "voi" matches "Voice Notes".
                        String query = constraint.toString().toUpperCase();
                        if ((mOriginals != null) && (mOriginals.size() > 0)) {
                            for (Listener lsnr : mOriginals) {
                                if (lsnr.displayName.toUpperCase().contains(query)) {
                                    filteredResults.add(lsnr);
                                }
                            }
                        }
                    }
                    fResults.values = filteredResults;
                    return fResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps in the filter's new list. mOriginals is left untouched, so reset can
                    // restore it.
                    mListeners = (ArrayList<Listener>) results.values;
                    notifyDataSetChanged();
                }
            };
            return mFilter;
        }
    }

}
