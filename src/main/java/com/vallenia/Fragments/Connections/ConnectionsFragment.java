/*
 * Shows the user's connections in a swipe-to-refresh list and opens a connection's items with
 * their current states. The list first shows the cached Vallenia.userConnectionList, then
 * retrieveConnectionsFromVallenia fetches a fresh one on a new thread, sorts it by name and
 * rebuilds the adapter through setupConnectionsList. Tapping an enabled connection stores it in
 * uConn and asks the server for its objects. updateObjectsItemList then sends one state command
 * per object and collects each reply, success or failure, into objectsListWithState. When that
 * list's size reaches totalItems, checkAllItemsUpdated sorts it and opens ItemsListFragment; a
 * long press deletes a connection after confirmation, and the row's sync button asks for a sync.
 */
package com.vallenia.Fragments.Connections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Fragments.BaseFragment;
import com.vallenia.Fragments.Items.ItemsListFragment;
import com.vallenia.Fragments.Items.SubModels.ItemAutomotive;
import com.vallenia.Fragments.Items.SubModels.ItemGarage;
import com.vallenia.Fragments.Items.SubModels.ItemIrrigation;
import com.vallenia.Fragments.Items.SubModels.ItemLock;
import com.vallenia.Fragments.Items.SubModels.ItemNetatmo;
import com.vallenia.Fragments.Items.SubModels.ItemSmartBulb;
import com.vallenia.Fragments.Items.SubModels.ItemSmoke;
import com.vallenia.Fragments.Items.SubModels.ItemThermSmart;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Command;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.models.UserConnection;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionsFragment extends BaseFragment {

	public static final int HALF_OPAQUE = 128;
	public static final int FULLY_OPAQUE = 255;
	private Context mActivity;
	private ListView mConnectionsListView;
	private View btnAddConnection;
	/**
	 * Backing list of the adapter. Each successful fetch replaces it with the parsed list, which
	 * is also stored in Vallenia.userConnectionList, so both names refer to one list.
	 */
	private ArrayList<UserConnection> mUserConnections;
	/**
	 * Set to each row holder as getView binds it and to the tapped row's holder on a click. The
	 * error path of handleConnectionClick and checkAllItemsUpdated stop the spinner through it.
	 */
	ConnectionHolder holder;
	private ArrayAdapter<UserConnection> mConnectionsAdapter;
	private SwipeRefreshLayout mRefresher;
	TextView txtEmptyList;
	/**
	 * While true, taps on rows do nothing. A swipe refresh sets it back to false.
	 */
	private boolean mIsEditing = false;
	/**
	 * Objects of the connection being opened, built from the server's JSON array by
	 * Vallenia.generateItemListWithStates.
	 */
	public ArrayList<ItemObjectBase> objectsList = new ArrayList<>();
	/**
	 * addItemWithState fills it as each state reply or failure comes in. Its size reaching
	 * totalItems is the signal that every object has been answered.
	 */
	public ArrayList<ItemObjectBase> objectsListWithState; //this is the final list with updated state
	/**
	 * Number of objects whose state replies are awaited. It is fixed before any command is sent,
	 * so replies can't change the target.
	 */
	private int totalItems = 0;
	private ItemsListFragment frgItemsList;
	/**
	 * Connection being opened. It must be set before handleConnectionClick, and its name and id
	 * are read again when ItemsListFragment is built.
	 */
	UserConnection uConn;

	/**
	 * Each constant carries a lower-case text, returned by getDescription.
	 */
	public static enum ItemEditState {
		DEFAULT("default"),
		DELETE("delete"),
		DISABLE("disable");
		
		private final String description;
		
		private ItemEditState(String desc) {
			description = desc;
		}
		
		public String getDescription() {
			return description;
		}		
	}

	/**
	 * Finds the add button and makes the main container visible; myView must already be inflated.
	 */
	private void getUI() {
		btnAddConnection = myView.findViewById(R.id.btnAddConnection);
		mainContainer = myView.findViewById(R.id.mainContainer);
		mainContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The add button opens AddConnectionFragment through handleAddConnection.
	 */
	private void setEvents() {
		btnAddConnection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleAddConnection();
			}
		});
	}
	
	/**
	 * Sets the screen title, a back arrow that returns to the conversation screen, and the help
	 * text shown by the info control.
	 */
	@Override
	public void updateHeader() {
		Vallenia.mainActivity.setTextHeader("MY CONNECTIONS");
		Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Vallenia.mainActivity.showConversation(v);
			}
		});
		
	   	Vallenia.mainActivity.setInfoData(true,getString(R.string.connections_help));
	}
	
	/**
	 * Restores this screen on return from a child fragment. It reloads the list from the server,
	 * puts back the header, shows the container again, clears childFragment and registers this
	 * fragment as selected.
	 */
	@Override
	public void CustomBackAction() {
		UIUtils.hideKeyboard(getActivity());
		retrieveConnectionsFromVallenia();
		updateHeader();

		mainContainer.setVisibility(View.VISIBLE);
		childFragment = null;
		Vallenia.mainActivity.setSelectedFragment(this);
	}

	/**
	 * Back leaves for the conversation screen, and true is returned.
	 */
	@Override
	public boolean onBackPressed() {
		Vallenia.mainActivity.showConversation(null);
		return true;
	}



	/**
	 * The layout must be inflated first, because updateHeader, getUI and setEvents all look up
	 * views in myView. The cached list is shown at once, then a fresh copy is requested.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myView = inflater.inflate(R.layout.fragment_connections, container, false);
		updateHeader();
		getUI();
		setEvents();

		txtEmptyList = (TextView) myView.findViewById(R.id.txtEmptyList);
		mRefresher = (SwipeRefreshLayout) myView.findViewById(R.id.swipe_container);
		mRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mIsEditing = false;
				retrieveConnectionsFromVallenia();
			}
		});

		mConnectionsListView = (ListView) myView.findViewById(R.id.my_connections_listview);
		mConnectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap whose view is the sync button is only logged; it still falls through to
				// the check below.
				if(view.getId() == R.id.syncButton){
					ValleniaLog.d("sync clicked");
				}

				// Taps are ignored while editing, and disabled connections don't open.
				if (!mIsEditing) {
					ValleniaLog.d("sync NOT clicked");
					UserConnection clickedConn = mConnectionsAdapter.getItem(position);
					assert clickedConn != null;
					if (clickedConn.realmGet$enabled()) {
						uConn = clickedConn;
						handleConnectionClick();
					}
				}				
			}			
		});

		// The shared cached list is shown until the server reply arrives. The empty-list text
		// shows only when it has no entries.
		mUserConnections = Vallenia.userConnectionList;
		if(mUserConnections.size()== 0){
		    txtEmptyList.setVisibility(View.VISIBLE);
			}else{
		    txtEmptyList.setVisibility(View.GONE);
			}
		setupConnectionsList();
		retrieveConnectionsFromVallenia();
		return myView;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Each call starts a new thread that creates a communicator and asks for all of the user's
	 * connections. On an error, a socket timeout gets a network toast and any other failure shows
	 * the server's message; the refresher stops in both cases.
	 */
	private void retrieveConnectionsFromVallenia() {

		Thread connectionRetrieveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
				ValleniaCommunicator.ValleniaResponseListener listener =   new ValleniaCommunicator.ValleniaResponseListener() {
					@Override
					public void handleValleniaError(String message, Throwable e) {

						if(e instanceof SocketTimeoutException) {
							ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
						}else{
							//show the error message to the user with a toast
							ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), message);
						}
						mRefresher.setRefreshing(false);

						ValleniaLog.e(message, e);

					}
					@Override
					public void handleValleniaStringResponse(String requestTyp, String json) {

						// This empty list is replaced at once by the Gson result below.
						mUserConnections = new ArrayList<>();
						Gson gson = new Gson();
						// The TypeToken gives Gson the generic type List<UserConnection>, so each
						// JSON element is parsed into a UserConnection.
						Type type = new TypeToken<List<UserConnection>>(){}.getType();
						mUserConnections = gson.fromJson(json, type);

						Vallenia.userConnectionList = mUserConnections;
						if(mUserConnections.size()== 0){
						    txtEmptyList.setVisibility(View.VISIBLE);
							}else{
						    txtEmptyList.setVisibility(View.GONE);
							}
						
						// Vallenia.userConnectionList and mUserConnections are the same list here, so
						// this sort also orders the adapter's data before it is rebuilt. Names are
						// compared in lower case.
						Collections.sort(Vallenia.userConnectionList, new Comparator<UserConnection>() {

					        @Override
					        public int compare(UserConnection o1, UserConnection o2) {
					        	// For example, "Garage" and "alarm" are compared as "garage" and
					        	// "alarm", so "alarm" sorts first whatever its case.
					        	return o1.realmGet$customConnectionName().toLowerCase().compareTo(o2.realmGet$customConnectionName().toLowerCase());
					        }
						});
						
						ValleniaLog.d("ConnectionsFragment.retrieveConnectionsFromVallenia:" +
								" retrieved [" + mUserConnections.size() + "] connections");
						mRefresher.setRefreshing(false);
						// A new adapter is built over the new list, because the old adapter still
						// holds the list it was created with.
						setupConnectionsList();
						
					}
				};
				comm.getAllConnectionsForUser(listener);				
			}
		});
		connectionRetrieveThread.start();
	}


	/**
	 * Creates an ArrayAdapter over mUserConnections and sets it on the ListView. Any exception
	 * thrown while doing so is only logged.
	 */
	@SuppressWarnings("ConstantConditions")
	private void setupConnectionsList() {
		try {
			mConnectionsAdapter = new  ArrayAdapter<UserConnection>(getActivity(), R.layout.connection_list_cell, mUserConnections) {

				@Override
				@NonNull
				public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
					// Item for this position. It is read for each bind, because a recycled row may
					// have shown a different connection.
					UserConnection conn = getItem(position);

					LayoutInflater inflator = getActivity().getLayoutInflater();

					// A row is inflated only when there is no view to recycle. Its holder is
					// stored as the view's tag, and a recycled view gets its holder back from that
					// tag.
					if (convertView == null) {
						convertView = inflator.inflate(R.layout.connection_list_cell, parent, false);

						// The sync button is looked up right away, because its click listener is
						// set below on every bind.
						holder = new ConnectionHolder(getActivity(), convertView, conn);
						holder.syncButton = (ImageButton) convertView.findViewById(R.id.syncButton);
						convertView.setTag(holder);

					} else {
						holder =  (ConnectionHolder)convertView.getTag();

					}

					// Listeners are set again on each bind, so that they use this bind's position
					// rather than the one the recycled row had before.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ValleniaLog.d("in onclick");
							// As for list item clicks, taps are ignored while editing and
							// disabled connections don't open.
							if (mIsEditing || !mConnectionsAdapter.getItem(position).realmGet$enabled()) {
								return;
							}
							// The holder comes from the tapped view's tag, so the spinner starts
							// on that row. The field then points to it, and the spinner can be
							// stopped later.
							holder = (ConnectionHolder) v.getTag();
							holder.showLoading(true);
							uConn = mConnectionsAdapter.getItem(position);
							handleConnectionClick();
						}
					});
					// A long press asks for confirmation; the connection is deleted only on
					// "Delete". Returning true consumes the long press.
					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							// The connection is captured when the dialog is built, so the Delete
							// button acts on the row that was pressed.
							final UserConnection clickedConn = mConnectionsAdapter.getItem(position);
							builder.setTitle("Confirm Delete!");
							builder.setMessage("This action will delete all items in the Automatic connection and cannot be undone.");
							builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									deleteConnection(clickedConn);
								}
							});
							builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
							return true;
						}
					});

					// The connection is captured when this listener is created, so a tap syncs the
					// connection bound at that moment.
					holder.syncButton.setOnClickListener(new View.OnClickListener() {
						ValleniaCommunicator comm = new ValleniaCommunicator(mActivity);
						final UserConnection clickedConn = mConnectionsAdapter.getItem(position);

						@Override
						public void onClick(View v) {
							ValleniaLog.d("SYNC pressed");
							syncIT(clickedConn);
						}
					});

					// Fills the title, logo and sync button of the row.
					setupConnectionItem(conn, holder);
					return convertView;
				}
			};
			mConnectionsListView.setAdapter(mConnectionsAdapter);
			}catch (Exception e){
			Log.d("Error","Missing Fragment");
		}
	}

	/**
	 * Shows a loading snackbar naming the connection, then asks the server to sync it by id. Both
	 * callbacks dismiss that snackbar and show a success or error snackbar.
	 */
	private void syncIT(UserConnection connection){
		ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());

		ValleniaCommunicator.ValleniaResponseListener listener =   new ValleniaCommunicator.ValleniaResponseListener() {

			@Override
			public void handleValleniaError(String message, Throwable e) {
				snackbarLoading.dismiss();

				UIUtils.showErrorSnackbar(getActivity(), null, "Connection cannot be synchronized. Please try again.");
			}

			@Override
			public void handleValleniaStringResponse(String requestType, String json) {
				snackbarLoading.dismiss();

				UIUtils.showSuccessSnackbar(getActivity(), null, "Connection Sync'd!");
			}
		};
		// The snackbar is stored before the request is sent, so either callback finds it to
		// dismiss.
		snackbarLoading = UIUtils.showLoadingSnackbar(getActivity(), null, "Syncing Connection: " + connection.realmGet$customConnectionName());
		comm.syncConnection(listener, connection.realmGet$id());
	}

	/**
	 * Shows a loading snackbar, then asks the server to delete the connection by id. On success
	 * the list is fetched again so the deleted row goes away; on failure the list is left as it
	 * was.
	 */
	private void deleteConnection(UserConnection connection){
		ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());

		ValleniaCommunicator.ValleniaResponseListener listener =   new ValleniaCommunicator.ValleniaResponseListener() {

			@Override
			public void handleValleniaError(String message, Throwable e) {
				snackbarLoading.dismiss();

				UIUtils.showErrorSnackbar(getActivity(), null, "Connection cannot be deleted. Please try again.");
			}

			@Override
			public void handleValleniaStringResponse(String requestType, String json) {
				snackbarLoading.dismiss();

				UIUtils.showSuccessSnackbar(getActivity(), null, "Connection deleted!");
				//refresh connection list
				retrieveConnectionsFromVallenia();
			}
		};
		// As in syncIT, the snackbar is stored before the request so that either callback can
		// dismiss it.
		snackbarLoading = UIUtils.showLoadingSnackbar(getActivity(), null, "Deleting Connection: " + connection.realmGet$customConnectionName());
		comm.deleteConnectionForUser(listener, connection.realmGet$id());
	}

	/**
	 * Sets up a connection item based on information from the Vallenia API
	 * @param conn
	 */
	private void setupConnectionItem(UserConnection conn, ConnectionHolder holder) {

		// Binds the holder to this connection, since a recycled row may still hold an earlier one.
		holder.setUserConnection(conn);

		String connectionTitle = conn.realmGet$customConnectionName();
		holder.getTitleTextView().setText(connectionTitle);
		UIUtils.setImageLogo(holder.getIconImageView(), conn.realmGet$imageLocation());
		// The sync button is hidden for connections that can't be synchronized, and shown again
		// when a recycled row gets one that can.
		if(!conn.realmGet$synchronizable()){
			holder.hideSyncButton();
		} else {
			holder.syncButton.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Handle add connection
	 *
	 */
	private void handleAddConnection() {
		// The empty-list text is hidden before the add screen opens over this one.
		txtEmptyList.setVisibility(View.GONE);
		showFragment(new AddConnectionFragment());
	}

	/**
	 * Handle connection click
	 *
	 */

	private void handleConnectionClick() {
		// uConn must be set before this call. The server returns the connection's objects as a
		// JSON array; on a failed request or a parse error no list opens, the tapped row's spinner
		// stops and an error is shown.
		ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
		ValleniaCommunicator.ValleniaResponseListener listener =   new ValleniaCommunicator.ValleniaResponseListener() {

			@Override
			public void handleValleniaError(String message, Throwable e) {
				ValleniaLog.e(message, e);
				holder.showLoading(false);
				UIUtils.showErrorSnackbar(getActivity(), null, "Connection cannot be opened. Please try again.");
			}

			@Override
			public void handleValleniaStringResponse(String requestType, String json) {

				try {
					//get children from JSON and launch their item list
					JSONArray childrenArray = new JSONArray(json);
					// The array goes on to be turned into items and have their states fetched.
					launchConnectionObjects(childrenArray);
				} catch (JSONException jsonExcept) {
					handleValleniaError("Exception thrown parsing JSON from getUserConnectionChildren", jsonExcept);
				}
			}
		};
		// Objects are requested by the id of the connection stored in uConn.
		comm.getUserConnectionObjects(listener, uConn.realmGet$id());
	}

	/**
	 * Builds the item list from the server's array, then asks for each item's current state.
	 */
	private void launchConnectionObjects(JSONArray array) {

		objectsList = Vallenia.generateItemListWithStates(array);
		updateObjectsItemList();
	}

	/**
	 * synchronized on the fragment like checkAllItemsUpdated, so adding an item and comparing the
	 * list size don't interleave.
	 */
	private synchronized void addItemWithState(ItemObjectBase item) {

		objectsListWithState.add(item);

	}

	/**
	 * Sends one command per object and gives each one its own communicator with
	 * currentUserConnectionObj set to it. Each reply or failure adds the item to
	 * objectsListWithState exactly once, then checks whether all have arrived.
	 */
	private void updateObjectsItemList() {
		totalItems = objectsList.size();
		objectsListWithState = new ArrayList<>();

		for (final ItemObjectBase item : objectsList) {
			ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
			comm.currentUserConnectionObj = item;
			// The command is "State" unless the image name matches a case below, checked in order.
			// For example, "thermsmart.png" gives "temperature", "car.png" gives "Location", and a
			// null name keeps "State".
			String command = "State";

			if (item.imageShortName != null) {
				if (item.imageShortName.contains("thermsmart")) {
					command = "temperature";
				} else if(item.imageShortName.contains("Untitled-30") || item.imageShortName.contains("car.png")) {
					command = "Location";
				} else if (item.imageShortName.contains("weatherObject")) {
					command = "weather";
				}
			}

			comm.sendValleniaCommandForItem(new Command(command), new ValleniaCommunicator.ValleniaResponseListenerForItem() {
				@Override
				public void handleValleniaErrorForItem(String message, Throwable e, final ItemObjectBase item) {
					ValleniaLog.e(message, e);
					item.state = "offline";
					addItemWithState(item);
					checkAllItemsUpdated();

				}

				@Override
				public void handleValleniaStringResponseForItem(String requestType, String json, final ItemObjectBase item) {
					ValleniaLog.d("vallenia response ["+json+"]");

					try {
						String attributesText;

						JSONObject attributesJson;
						JSONObject valleniaResp = new JSONObject(json);
						String responseText = valleniaResp.getString("responseText");

						// Any of these phrases in responseText swaps the attributes for a fixed
						// offline object: state "offline", brightness 0, color "offline". The
						// per-type checks below that look for "offline" in attributesText then
						// take their offline branch.
						if(responseText.contains("Request timeout") || responseText.contains("offline") || responseText.contains("Unable") || responseText.contains("Invalid request") || responseText.contains("What color?") || responseText.contains("items that can be used with the command") || responseText.contains("Unable to complete your request") || responseText.contains("Account is not binded to the device") || responseText.contains("Not possible to execute the command requested") || responseText.contains("Commands that can be used with your item") || responseText.contains("Unable to get") || responseText.contains("Token expired")){
							attributesText = "{\"state\":\"offline\",\"brightness\":0,\"color\":\"offline\"}";
						} else {

							// Otherwise the attributes come from the reply's "json" field. A
							// missing field throws JSONException, which sends the item down the
							// failure path as offline.
							attributesText = valleniaResp.getString("json");

						}
						attributesJson = new JSONObject(attributesText);

						// The state is read only when responseText is non-empty; with an empty
						// text the item is added as offline, as a failed request does, so it
						// still counts toward totalItems.
						if (!TextUtils.isEmpty(responseText)) {
							// The type is chosen by the first image name substring that matches,
							// and the item is cast to that subtype. A smart lock's battery below
							// 0.3 reads "LOW": 0.25 gives "LOW", 0.5 gives "Ok", and no battery
							// gives "". For the automotive image, minutesRemodel is minutes_of_70
							// plus minutes_of_75, so 12 and 3 give 15. For car.png, fuel is set to
							// -1. Sprinkler items only get a type label, and their state is left
							// as it was.
							if (item.imageShortName != null) {
								// Missing bulb keys default to state "offline", color "colorno"
								// and brightness 0. Color changes are allowed only when the item's
								// commands contain "color".
								if (item.imageShortName.contains("smartbulb")) {
									//Smart Bulb
									((ItemSmartBulb) item).state = attributesJson.has("state") ? attributesJson.getString("state") : "offline";
									((ItemSmartBulb) item).color = attributesJson.has("color") ? attributesJson.getString("color") : "colorno";
									((ItemSmartBulb) item).brightness = attributesJson.has("brightness") ? attributesJson.getInt("brightness") : 0;
									if(item.commands.contains("color")){
										((ItemSmartBulb) item).allowChangeColor = true;
									}else {
										((ItemSmartBulb) item).allowChangeColor = false;
									}
								} else if (item.imageShortName.contains("smartplug") || item.imageShortName.contains("smartswitch")) {
									//Smart Switch & Plug
									item.state = attributesJson.has("state") ? attributesJson.getString("state") : "offline";

								} else if (item.imageShortName.contains("garage")) {
									//Garage
									if(attributesText.contains("offline")) {
										((ItemGarage) item).state = "offline";
									}else{
										// The garage state is read from responseText, and "closed"
										// is checked first. "Door is closed" gives closed,
										// "closing" or "open" gives open, and text with none of
										// these leaves the state unchanged.
										if (responseText.contains("closed")){
											((ItemGarage) item).state = "closed";
										} else if(responseText.contains("open") || responseText.contains("closing")){
											((ItemGarage) item).state = "open";
										}
										((ItemGarage) item).displayStateSince = attributesJson.has("displayStateSince") ? attributesJson.getString("displayStateSince") : "";
									}
								} else if (item.imageShortName.contains("smartlock")) {
									//Smart Lock
									((ItemLock) item).state = attributesJson.has("state") ? attributesJson.getString("state") : "offline";
									((ItemLock) item).battery = attributesJson.has("battery") ?
											(attributesJson.getDouble("battery") < 0.3) ? "LOW" : "Ok" : "";

								} else if (item.imageShortName.contains("Untitled-30")) {
									//Automatic
									if(attributesText.contains("offline")) {
										((ItemAutomotive) item).state = "offline";
									}else{
										((ItemAutomotive) item).street_name = attributesJson.has("street") ? attributesJson.getString("street") : "";
										((ItemAutomotive) item).city = attributesJson.has("city") ? attributesJson.getString("city") : "";
										((ItemAutomotive) item).address_state = attributesJson.has("state") ? attributesJson.getString("state") : "";
										((ItemAutomotive) item).hard_brakes = attributesJson.has("hard_brakes") ? attributesJson.getInt("hard_brakes") : 0;
										((ItemAutomotive) item).hard_accels = attributesJson.has("hard_accels") ? attributesJson.getInt("hard_accels") : 0;
										((ItemAutomotive) item).minutes_of_70 = attributesJson.has("minutes_of_70") ? attributesJson.getInt("minutes_of_70") : 0;
										((ItemAutomotive) item).minutes_of_75 = attributesJson.has("minutes_of_75") ? attributesJson.getInt("minutes_of_75") : 0;
										((ItemAutomotive) item).minutes_of_80 = attributesJson.has("minutes_of_80") ? attributesJson.getInt("minutes_of_80") : 0;
										((ItemAutomotive) item).percent_highway = attributesJson.has("percent_highway") ? attributesJson.getString("percent_highway") : "";
										((ItemAutomotive) item).startAddress = attributesJson.has("startAddress") ? attributesJson.getString("startAddress").replace("}", "").replace("null ","") : "";
										((ItemAutomotive) item).fuel = attributesJson.has("fuel") ? attributesJson.getInt("fuel") : 0;
										((ItemAutomotive) item).minutesRemodel = ((ItemAutomotive) item).minutes_of_70 + ((ItemAutomotive) item).minutes_of_75;
									}
								} else if(item.imageShortName.contains("car.png")){
									//Car
									if(attributesText.contains("offline")) {
										((ItemAutomotive) item).state = "offline";
									}else{
										((ItemAutomotive) item).street_name = attributesJson.has("street") ? attributesJson.getString("street") : "";
										((ItemAutomotive) item).city = attributesJson.has("city") ? attributesJson.getString("city") : "";
										((ItemAutomotive) item).address_state = attributesJson.has("state") ? attributesJson.getString("state") : "";
										((ItemAutomotive) item).fuel = -1;
									}
								} else if (item.imageShortName.contains("weatherObject")) {
									//Netatmo Weather Object
									if(attributesText.contains("offline")) {
										// A weather object takes its offline state from the common
										// field, since nothing is cast here.
										item.state = "offline";
									}else{

										// Indoor values come from the nested "inside" object; any
										// key it lacks becomes "".
										if (attributesJson.has("inside")) {
											JSONObject in = attributesJson.getJSONObject("inside");

											((ItemNetatmo) item).temperatureIn = in.has("temperature") ? in.getString("temperature") : "";
											((ItemNetatmo) item).humidity = in.has("humidity")? in.getString("humidity"):"";
											((ItemNetatmo) item).pressure = in.has("pressure")? in.getString("pressure"):"";
											((ItemNetatmo) item).co2 = in.has("co2")? in.getString("co2"):"";
										}
										// The outdoor temperature and rain come from the nested
										// "outside" object. Wind is read from the top-level
										// "wind_current", but only when "outside" is present.
										if (attributesJson.has("outside")) {
											JSONObject out = attributesJson.getJSONObject("outside");

											((ItemNetatmo) item).temperatureOut = out.has("temperature") ? out.getString("temperature") : "";
											((ItemNetatmo) item).rain = out.has("rain")? out.getString("rain"):"";
											((ItemNetatmo) item).wind = attributesJson.has("wind_current")? attributesJson.getString("wind_current"):"";
										}
									}
								} else if (item.imageShortName.contains("thermsmart")) {
									//Thermostat
									if(attributesText.contains("offline")) {
										((ItemThermSmart) item).state = "offline";
									}else {
										((ItemThermSmart) item).currenttemp = attributesJson.has("currenttemp") ? attributesJson.getInt("currenttemp") : 0;
										((ItemThermSmart) item).settemp = attributesJson.has("settemp") ? attributesJson.getInt("settemp") : 0;
										((ItemThermSmart) item).mode = attributesJson.has("mode") ? attributesJson.getString("mode") : "";
									}
								} else if (item.imageShortName.contains("smoke")) {
									//Smart Smoke
									if(attributesText.contains("offline")) {
										((ItemSmoke) item).state = "offline";
									}else{
										((ItemSmoke) item).battery = attributesJson.has("battery_health") ? attributesJson.getString("battery_health") : "";
										((ItemSmoke) item).co = attributesJson.has("co_alarm_state") ? attributesJson.getString("co_alarm_state") : "";
										((ItemSmoke) item).smoke = attributesJson.has("smoke_alarm_state") ? attributesJson.getString("smoke_alarm_state") : "";
									}
								}
								else if (item.imageShortName.contains("sprinklernozzel")) {
									//Sprinkler Nozzel
									((ItemIrrigation) item).sprinklerType = "Zone";
								}
								else if (item.imageShortName.contains("sprinklerdevice")) {
									//Sprinkler Device
									((ItemIrrigation) item).sprinklerType = "Controller";
								}
								else if (item.imageShortName.contains("sprinklerschedrun")) {
									//Sprinkler Schedule
									((ItemIrrigation) item).sprinklerType = "Schedule";
								}
							}
							else
								item.state = attributesJson.has("state") ? attributesJson.getString("state") : "offline";
						} else {
							item.state = "offline";
						}
						// The item is added before the check, so the size compared to totalItems
						// includes this reply.
						addItemWithState(item);
						checkAllItemsUpdated();
					} catch (JSONException jsonExcept) {
						// A parse failure goes to the error handler, which marks the item offline
						// and counts it, just as a failed request is counted.
						handleValleniaErrorForItem("Unable to process JSON from Vallenia", jsonExcept, item);
					}
				}
			});
		}

		// With zero objects no reply ever calls the check, so it is called here. Since 0 equals 0,
		// an empty item list opens.
		if (totalItems == 0)
			checkAllItemsUpdated(); //check that there aren't 0 items for case when connection contain 0 objects
	}

	public synchronized void checkAllItemsUpdated() {
		// The work is posted to the UI thread because it stops the spinner and swaps fragments.
		// A screen left before the last reply arrived builds nothing.
		if (objectsListWithState.size() == totalItems && isAdded()) {
			//sort
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (holder != null) {
						holder.showLoading(false);
					}

					// Items with equal states are ordered by upper-cased name. When both states
					// are non-null and differ, an item that is not offline comes before an offline
					// one; for example, "on" sorts before "offline". Any other pair, such as "on"
					// and "off", or a null state, falls back to the name.
					Collections.sort(objectsListWithState, new Comparator<ItemObjectBase>() {
						@Override
						public int compare(ItemObjectBase o1, ItemObjectBase o2) {
							if (o1.state != null && o2.state != null) {
								if (o1.state.equalsIgnoreCase(o2.state))
									return o1.customObjectName.toUpperCase().compareTo(o2.customObjectName.toUpperCase());
								else {
									if (!o1.state.equalsIgnoreCase("offline") && o2.state.equalsIgnoreCase("offline"))
										return -1;
									else if (o1.state.equalsIgnoreCase("offline") && !o2.state.equalsIgnoreCase("offline"))
										return 1;
								}
							}

							return o1.customObjectName.toUpperCase().compareTo(o2.customObjectName.toUpperCase());
						}
					});

					// The items screen gets the connection's name as its header and title, its id,
					// and both the sorted and unsorted lists.
					frgItemsList = new ItemsListFragment();
					frgItemsList.headerText = uConn.realmGet$customConnectionName();
					frgItemsList.mConnectionTitle = uConn.realmGet$customConnectionName();
					frgItemsList.mConnectionId = uConn.realmGet$id();
					frgItemsList.objectsListWithState = objectsListWithState;
					frgItemsList.objectsList = objectsList;
					showFragment(frgItemsList);

				}
			});
		}
	}

	/**
	 * Holds one row's views and the connection shown in it. The title and icon are looked up on
	 * first use and then reused.
	 */
	public class ConnectionHolder {

		private final View   		mRow;
		private TextView			mTitle;
		private ImageView   		mConnectionIcon;
		public AnimationDrawable actionAnimation;
		private ImageButton 		syncButton;
		private UserConnection		mUserConnection;
		private final Activity mActivity;

		public ConnectionHolder(Activity activity, View rowView, UserConnection uConnection) {
			mRow = rowView;
			setUserConnection(uConnection);
			mActivity = activity;
		}

		/**
		 * Looks up the spinner on each call; its drawable must be an AnimationDrawable. true shows
		 * it and starts the animation, false hides it and stops the animation.
		 */
		public void showLoading(boolean showHide) {
			ImageView loading = (ImageView) mRow.findViewById(R.id.loadingSpinId);
			actionAnimation = (AnimationDrawable) loading.getDrawable();
			if (showHide) {
				loading.setVisibility(View.VISIBLE);
				actionAnimation.start();
			} else {
				loading.setVisibility(View.INVISIBLE);
				actionAnimation.stop();
			}
		}

		public void setUserConnection(UserConnection conn) {
			mUserConnection = conn;
		}
		
		/**
		 * The first call also finds the sync button of the row.
		 */
		public TextView getTitleTextView() {
			if(mTitle == null){
				mTitle = (TextView) mRow.findViewById(R.id.my_connection_title_textview);
				syncButton = (ImageButton) mRow.findViewById(R.id.syncButton);
			}
			return mTitle;
		}

		/**
		 * INVISIBLE hides the button but keeps its space in the row, so the other views don't
		 * shift.
		 */
		public ImageButton hideSyncButton() {
			syncButton = (ImageButton) mRow.findViewById(R.id.syncButton);
			syncButton.setVisibility(View.INVISIBLE);
			return syncButton;
		}
		
		public ImageView getIconImageView() {
			if(mConnectionIcon == null) {
				mConnectionIcon = (ImageView) mRow.findViewById(R.id.my_connection_icon_imageview);
			}
			return mConnectionIcon;
		}
		
		public UserConnection getUserConnection() {
			return mUserConnection;
		}
	}
}
