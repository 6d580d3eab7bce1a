/*
 * Shows the connections a user can add and opens MakeConnectionFragment as a nested child when one
 * is tapped. It also refreshes the list from the server. onCreateView first builds the list from
 * the cached Vallenia.connectionList, then loadConnections fetches, sorts and stores a new list.
 * loadConnections then calls setupConnectionsList again, which rebuilds both backing lists and a
 * fresh adapter. ConnectionListAdapter draws rows through ConnectionHolder and offers a
 * case-insensitive name filter. When the child screen goes back, CustomBackAction restores this
 * screen's header and list.
 */
package com.vallenia.Fragments.Connections;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.vallenia.models.Connection;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddConnectionFragment extends BaseFragment {
    public AddConnectionFragment() {
    }

    private ConnectionListAdapter mConnectionsAdapter;
    private ListView mConnectionsListView;
    private SwipeRefreshLayout mRefresher;
    /**
     * Enabled connections from the last setupConnectionsList call. Category filtering reads from
     * it and never changes its contents.
     */
    private ArrayList<Connection> mOriginalConnectionsList;
    
    /**
     * The list object handed to the adapter. categoryItemSelected clears and refills it in place,
     * so the adapter keeps seeing the same object.
     */
    private ArrayList<Connection> mConnectionsDataList;

    @Override
    public boolean onBackPressed() {
        // goBack hides this fragment and calls the parent's CustomBackAction. This method always
        // returns true.
        goBack();
        return true;
    }


    @Override
    public void updateHeader() {
        myView.findViewById(R.id.btnCancel);

        Vallenia.mainActivity.setTextHeader("Add Connection");
        // The header back button runs the same goBack as the back press.
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        Vallenia.mainActivity.hideMenu();
        Vallenia.mainActivity.setInfoData(true, "This screen is where you add new Connections.  If necessary, just log in with your credentials and your Items from that Connection will be available immediately from any of your Listeners.");
    }

    @Override
    public void CustomBackAction() {
        // Called by the child's goBack. The child replaced the header, so it is applied again. The
        // list hidden by showFragment is shown, the child link is dropped, and this fragment
        // becomes the selected one again.
        updateHeader();
        mainContainer.setVisibility(View.VISIBLE);
        childFragment =null;
        Vallenia.mainActivity.setSelectedFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View connectionsFragmentView = inflater.inflate(R.layout.fragment_add_connection, container, false);
        myView = connectionsFragmentView;

        // Keeps the soft keyboard hidden when this screen's window gains focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        updateHeader();

        mRefresher = (SwipeRefreshLayout) connectionsFragmentView.findViewById(R.id.add_connections_swipe_container);
        // Pull-to-refresh reloads from the server. loadConnections stops the spinner on both
        // success and error.
        mRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadConnections();
            }
        });


        // This view must be found before setupConnectionsList runs, because that method sets its
        // adapter.
        mConnectionsListView = (ListView) connectionsFragmentView.findViewById(R.id.add_connections_listview);
        mConnectionsListView.setScrollbarFadingEnabled(false);


        // Must be set before any showFragment call, which hides this container.
        mainContainer = connectionsFragmentView.findViewById(R.id.mainContainer);


        // Shows the cached Vallenia.connectionList at once, then reloads from the server and rebuilds
        // the list.
        setupConnectionsList();
        loadConnections();

        mConnectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Connection selectedConn = (Connection) mConnectionsAdapter.getItem(position);
                // Only enabled connections react to a tap.
                if (selectedConn.realmGet$enabled()) {
                    UIUtils.hideKeyboard(getActivity());
                    launchMakeConnection(selectedConn);
                }
            }
        });

        return connectionsFragmentView;
    }

    private void launchMakeConnection(Connection conn) {
            MakeConnectionFragment frg = new MakeConnectionFragment();
            // The chosen id is stored globally before the child is shown, and the child also gets
            // the Connection object itself.
            Vallenia.mConnectionId = conn.realmGet$id();
            frg.connection = conn;

            showFragment(frg);
    }

    /**
     * Replaces the shown rows with one category's connections and redraws. Refilling the same list
     * keeps the adapter pointed at the object it already holds.
     */
    private void categoryItemSelected(String selectedCategory) {
        ArrayList<Connection> filteredForCategory = filterOnCategory(selectedCategory);
        mConnectionsDataList.clear();
        mConnectionsDataList.addAll(filteredForCategory);

        mConnectionsAdapter.notifyDataSetChanged();
    }

    private ArrayList<Connection> filterOnCategory(String category) {
        ArrayList<Connection> filtered = mOriginalConnectionsList;
        // For the all-categories string, the original list itself is returned, not a copy.
        // Otherwise only connections whose category matches exactly, ignoring case, are kept. For
        // example, "banking" keeps "Banking" but not "Online Banking".
        if (!category.equals(getString(R.string.all_categories))) {
            filtered = new ArrayList<Connection>();

            for (int index = 0; index < mOriginalConnectionsList.size(); index++) {
                Connection connection = mOriginalConnectionsList.get(index);
                if (connection.realmGet$categoryTypeDisplayName().toUpperCase().compareTo(category.toUpperCase()) == 0) {
                    filtered.add(connection);
                }
            }
        }


        return filtered;
    }

    /**
     * On success, the global Vallenia.connectionList is replaced by the server list, sorted by
     * display name ignoring case, and the adapter is rebuilt. The spinner stops on both success
     * and error.
     */
    private void loadConnections() {
        ValleniaCommunicator communicator = new ValleniaCommunicator(getActivity());
        communicator.getAllConnections(new ValleniaCommunicator.ValleniaResponseListener() {
                      @Override
                      public void handleValleniaStringResponse(String requestName, String value) {
                          mRefresher.setRefreshing(false);

                          Gson gson = new Gson();
                          Type type = new TypeToken<List<Connection>>() {
                          }.getType();
                          ArrayList<Connection> connectionList = gson.fromJson(value, type);

                          Collections.sort(connectionList, new Comparator<Connection>() {
                              @Override
                              public int compare(Connection s1, Connection s2) {
                                  // Both names are lowercased and compared ignoring case, so order
                                  // ignores case: "alpha" sorts before "Beta".
                                  return s1.realmGet$displayName().toLowerCase().compareToIgnoreCase(s2.realmGet$displayName().toLowerCase());
                              }
                          });
                          // Replaces the shared cache, so the next build of this screen starts
                          // from the new list.
                          Vallenia.connectionList = connectionList;
                          // A new adapter is built, so any name filter or category selection is
                          // dropped.
                          setupConnectionsList();
                          return;
                      }

                      @Override
                      public void handleValleniaError(String requestName, Throwable t) {
                          // Passes requestName on as the message; the fragment's handler logs it,
                          // stops the spinner and shows a toast.
                          AddConnectionFragment.this.handleValleniaError(requestName, t);
                      }



        } );


    }

    private void setupConnectionsList() {
        // Each call starts new lists, so disabled connections in the cache never reach the
        // adapter.
        mOriginalConnectionsList = new ArrayList<Connection>();

        // Only add the connections that are enabled to start with.
        for(Connection connection : Vallenia.connectionList) {
            if (connection.realmGet$enabled()) {
                mOriginalConnectionsList.add(connection);
            }
        }

        // A separate list with the same elements, so the adapter's sort leaves the server order in
        // mOriginalConnectionsList.
        mConnectionsDataList = new ArrayList<>();
        mConnectionsDataList.addAll(mOriginalConnectionsList);

        mConnectionsAdapter = new ConnectionListAdapter(mConnectionsDataList, R.layout.add_connection_list_cell);
        mConnectionsListView.setAdapter(mConnectionsAdapter);
    }

    private void setupConnectionItem(Connection conn, ConnectionHolder holder) {
        holder.getTitleTextView().setText(conn.realmGet$displayName().toUpperCase());
        // Enabled rows show their category in upper case; disabled rows show "Coming Soon".
        if (conn.realmGet$enabled()) {
                holder.getDescriptionTextView().setText(conn.realmGet$categoryTypeDisplayName().toUpperCase());
            }
            else {
                holder.getDescriptionTextView().setText("Coming Soon");
            }

        UIUtils.setImageLogo(holder.getIconImageView(), conn.realmGet$imageLocation());
    }

    /**
     * Timeouts get the network timeout toast. Every other error gets the server error toast with
     * the given message.
     */
    public void handleValleniaError(String message, Throwable error) {
        ValleniaLog.e(message, error);
        mRefresher.setRefreshing(false);

        if (error instanceof SocketTimeoutException) {
            ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
        } else {
            ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), message);
        }
    }
    /**
     * mOriginals holds the full set, and mConnections is what is shown. A filter result replaces
     * mConnections with a new list, while mOriginals stays the same.
     */
    public class ConnectionListAdapter extends BaseAdapter implements Filterable {
        private final int mLayoutId;
        private ArrayList<Connection> mOriginals;
        private ArrayList<Connection> mConnections;

        public void reset() {
            // Points the shown list back at the full set; super.notifyDataSetChanged does the same
            // as the override below.
            mConnections = mOriginals;
            super.notifyDataSetChanged();
        }


        public ConnectionListAdapter(ArrayList<Connection> connectionsList, int layoutId) {
            mLayoutId = layoutId;
            mConnections = connectionsList;

            // Sorts the caller's list in place by upper-cased display name. Until a filter result
            // replaces it, mConnections is the same object as mOriginals and as the fragment's
            // mConnectionsDataList.
            Collections.sort(mConnections, new Comparator<Connection>() {
                @Override
                public int compare(Connection c1, Connection c2) {
                    return c1.realmGet$displayName().toUpperCase().compareTo(c2.realmGet$displayName().toUpperCase());
                }
            });

            mOriginals = connectionsList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag. The holder's Connection is set
            // only when the row is first inflated, and setupConnectionItem binds the current conn
            // on every call.
            final Connection conn = (Connection)getItem(position);

            ConnectionHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(mLayoutId, parent, false);
                holder = new AddConnectionFragment.ConnectionHolder(convertView, conn);
                convertView.setTag(holder);
            } else {
                holder = (AddConnectionFragment.ConnectionHolder) convertView.getTag();
            }
            // Alpha is set on each bind because a recycled row keeps the alpha of the connection
            // it last showed; disabled rows are drawn at half opacity.
            if (conn.realmGet$enabled()) {
                convertView.setAlpha(1.0f);
            }
            else {
                convertView.setAlpha(0.5f);
            }

            setupConnectionItem(conn, holder);

            return convertView;
        }

        @Override
        public int getCount() {
            return mConnections.size();
        }

        @Override
        public Object getItem(int position) {
            return mConnections.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so the same id can mean different connections before and
            // after filtering.
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults fResults = new FilterResults();
                    ArrayList<Connection> results = new ArrayList<Connection>();

                    // If no full set was stored yet, the shown list becomes the full set.
                    if (mOriginals == null) {
                        mOriginals = mConnections;
                    }

                    if (!(TextUtils.isEmpty(constraint))) {
                        String query = constraint.toString().toUpperCase();
                        if (mOriginals != null && mOriginals.size() > 0) {
                            // Cycle through all the original connection list items and add any items to
                            // the filtered results where the connection name contains the specified constraint.
                            for (Connection conn : mOriginals) {
                                if (conn.realmGet$displayName().toUpperCase().contains(query)) {
                                    results.add(conn);
                                }
                            }
                        }
                    }
                    else {
                        results.addAll(mOriginals);
                    }

                    fResults.values = results;
                    return fResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    String valuesStatus = "is_null";
                    if (results.values == null) {
                        valuesStatus = "is_null";
                    } else {
                        valuesStatus = "is_valid";
                    }

                    // The shown list becomes the filter's result, while mOriginals is kept for the
                    // next query and for reset.
                    mConnections = (ArrayList<Connection>) results.values;

                    String sizeText = "is_null";
                    if (mConnections == null)
                        sizeText = "is_null";
                    else
                        sizeText = "" + mConnections.size();

                    ValleniaLog.d("AddConnectionFragment.Filter.publishResults: constraint[" + constraint.toString() + "] results.values[" + valuesStatus + "] mConnections[" + sizeText + "]");
                    notifyDataSetChanged();
                }
            };
        }

    }
    /**
     * Holds one row's views and looks each one up on first use; later calls return the cached view
     * as long as the lookup found one.
     */
    public class ConnectionHolder {
        public ConnectionHolder(View row, Connection conn) {
            mRow = row;
            mConnection = conn;
        }

        public TextView getTitleTextView() {
            if (mTitle == null) {
                mTitle = (TextView) mRow.findViewById(R.id.add_connection_title_textview);
            }

            return mTitle;
        }


        public ImageView getIconImageView() {
            if (mConnectionIcon == null) {
                mConnectionIcon = (ImageView) mRow.findViewById(R.id.add_connection_icon_imageview);
            }

            return mConnectionIcon;
        }


        public TextView getDescriptionTextView() {
            if (mDescription == null) {
                mDescription = (TextView) mRow.findViewById(R.id.add_connection_description_textview);
            }

            return mDescription;
        }



        public Connection getConnectionListData() {
            return mConnection;
        }

        private final View mRow;
        private TextView mTitle;
        private TextView mDescription;
        private TextView mUsername;
        private ImageView mConnectionIcon;
        private final Connection mConnection;

    }

}
