/*
 * Shows a list of items with a live status for each one, and can also list groups or delete the
 * connection the items belong to. The caller fills objectsList and, if needed, mConnectionTitle,
 * mConnectionId, headerText and showingGroups before the view is created. onCreateView then starts
 * updateObjectsItemList. That method sends one command per item through its own
 * ValleniaCommunicator, and each reply callback writes parsed values onto the item and adds it to
 * objectsListWithState. checkAllItemsUpdated waits until that list is as long as objectsList, then
 * sorts it and installs a new ItemsListAdapter on the UI thread.
 */
package com.vallenia.Fragments.Items;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenia.Fragments.BaseFragment;
import com.vallenia.Fragments.Groups.CreateEditGroupsFragment;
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
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemsListFragment extends BaseFragment
{
	/**
	 * Input items whose status is fetched; its size when updateObjectsItemList runs becomes
	 * totalItems.
	 */
	public ArrayList<ItemObjectBase> objectsList = new ArrayList<ItemObjectBase>();
	private ItemsListAdapter mAdapter;
	private ListView mListView;
	private LinearLayout btnDeleteConnection;
	/**
	 * When null, the delete-connection button is hidden, so deleteConnection is reachable only
	 * with a title set.
	 */
	public String mConnectionTitle;
	public int mConnectionId;
	public String headerText = "MY ITEMS";
	private static final String VALLENIA_RESPONSE_TEXT = "responseText";
	/**
	 * Stays null until the first fetch; once set, a later onCreateView reuses it and sends no new
	 * commands.
	 */
	public ArrayList<ItemObjectBase> objectsListWithState;
	/**
	 * Number of replies, successful or failed, that must arrive before the list is built.
	 */
	private int totalItems = 0;
	/**
	 * Selects group mode: back returns to the conversation, the add-group button shows and the
	 * empty-list text can appear.
	 */
	public boolean showingGroups = false;

	public ItemsListFragment()
	{
	}

	@Override
	public boolean onBackPressed()
	{
		// Returns true on both paths, so the press is always consumed here rather than passed on.
		if (showingGroups)
		{
			Vallenia.mainActivity.showConversation(null);
		}
		else
		{
			goBack();
		}
		return true;
	}

	@Override
	public void updateHeader()
	{
		Vallenia.mainActivity.setTextHeader(headerText);
		Vallenia.mainActivity.setInfoData(true, getString(R.string.fastpaht_help));
		// Same choice as onBackPressed, except that the clicked view is passed to
		// showConversation.
		Vallenia.mainActivity.setBackAction(true, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (showingGroups)
				{
					Vallenia.mainActivity.showConversation(v);
				}
				else
				{
					goBack();
				}
			}
		});
	}

	/**
	 * Restores this screen after a child fragment closes: header back, container visible, child
	 * reference cleared, and this fragment selected again in the activity.
	 */
	@Override
	public void CustomBackAction()
	{
		updateHeader();
		mainContainer.setVisibility(View.VISIBLE);
		childFragment = null;
		Vallenia.mainActivity.setSelectedFragment(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
	{
		myView = inflater.inflate(R.layout.fragment_items_list, container, false);

		mainContainer = myView.findViewById(R.id.mainContainer);

		mListView = (ListView) myView.findViewById(R.id.lvItems);
		mListView.setScrollbarFadingEnabled(false);

		btnDeleteConnection = (LinearLayout) myView.findViewById(R.id.btnDeleteConnection);

		// A null title means no connection to delete, so the button is removed from the layout.
		if (mConnectionTitle == null)
		{
			btnDeleteConnection.setVisibility(View.GONE);
		}

		// updateHeader runs before the group block below, which then replaces its back action and
		// info text when showingGroups is set.
		updateHeader();

		// Starts the status fetch; the list stays without an adapter until every reply is counted.
		updateObjectsItemList();

		btnDeleteConnection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Confirm Delete!");
				builder.setMessage("This action will delete all listed items and cannot be undone.");
				builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						// The dialog is closed first, then the delete request and its loading
						// snackbar start.
						deleteConnection();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		View btnAddGroup = myView.findViewById(R.id.btnAddGroup);
		btnAddGroup.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				handleAddGroup(v);
			}
		});

		TextView txtEmptyList = (TextView) myView.findViewById(R.id.txtEmptyList);

		// In group mode the back action set by updateHeader is overwritten, so back always opens
		// the conversation here.
		if (showingGroups)
		{
			btnAddGroup.setVisibility(View.VISIBLE);
			Vallenia.mainActivity.setBackAction(true, new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Vallenia.mainActivity.showConversation(v);
				}
			});
			Vallenia.mainActivity.setInfoData(true, getString(R.string.groups_help));

			// Emptiness is judged on the input list, not on objectsListWithState, so the text is
			// right before any reply arrives.
			if (objectsList.size() == 0)
			{
				txtEmptyList.setVisibility(View.VISIBLE);
			}
			else
			{
				txtEmptyList.setVisibility(View.GONE);
			}
		}
		else
		{
			btnAddGroup.setVisibility(View.GONE);
			txtEmptyList.setVisibility(View.GONE);
		}

		return myView;
	}

	private void handleAddGroup(View v)
	{
		Fragment frg = new CreateEditGroupsFragment();
		showFragment(frg);
	}

	private void updateObjectsItemList()
	{
		// Recomputed on each call, so the target always matches the current input list.
		totalItems = objectsList.size();
		// A second run, for example after the view is recreated, only tries to build the list from
		// replies already collected.
		if (objectsListWithState != null)
		{
			checkAllItemsUpdated();
		}
		else
		{
			objectsListWithState = new ArrayList<ItemObjectBase>();

			for (final ItemObjectBase item : objectsList)
			{
				// Each item gets its own communicator holding that item, and the callbacks receive
				// it back as objectBase.
				ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
				comm.currentUserConnectionObj = item;
				// The image name picks the command by substring, first match wins: "thermsmart"
				// sends temperature, "Untitled-30" or "car.png" sends Location, "weatherObject"
				// sends weather, and anything else, or a null name, sends State.
				String command = "State";
				if (item.imageShortName != null)
				{
					if (item.imageShortName.contains("thermsmart"))
					{
						command = "temperature";
					}
					else if (item.imageShortName.contains("Untitled-30") || item.imageShortName.contains("car.png"))
					{
						command = "Location";
					}
					else if (item.imageShortName.contains("weatherObject"))
					{
						command = "weather";
					}
				}

				comm.sendValleniaCommandForItem(new Command(command), new ValleniaCommunicator.ValleniaResponseListenerForItem()
				{
					@Override
					public void handleValleniaErrorForItem(String message, Throwable throwable, ItemObjectBase objectBase)
					{
						ValleniaLog.e(message, throwable);
						// A failed request still counts: the item is marked offline and added, so
						// the count can reach totalItems.
						objectBase.state = "offline";

						addItemWithState(objectBase);
						checkAllItemsUpdated();
					}

					@Override
					public void handleValleniaStringResponseForItem(String type, String value, ItemObjectBase objectBase)
					{
						ValleniaLog.d("vallenia response [" + value + "]");
						try
						{
							// The reply must carry a responseText key; a missing key or a non-JSON
							// value throws and ends in the error handler below.
							JSONObject responseJson = new JSONObject(value);
							String valleniaResponse = responseJson.getString(VALLENIA_RESPONSE_TEXT);

							String json = null;

							// Known failure replies are treated as an offline device
							if (valleniaResponse.contains("Request timeout") || valleniaResponse.contains("offline") || valleniaResponse.contains("Unable") || valleniaResponse.contains("Invalid request") || valleniaResponse.contains("What color?") || valleniaResponse.contains("items that can be used with the command") || valleniaResponse.contains("Unable to complete your request") || valleniaResponse.contains("Account is not binded to the device") || valleniaResponse.contains("Not possible to execute the command requested") || valleniaResponse.contains("Commands that can be used with your item") || valleniaResponse.contains("Unable to get") || valleniaResponse.contains("Token expired"))
							{
								// This fixed object makes the branches below take their offline
								// path, since json.contains("offline") is true; a smart bulb gets
								// state and color "offline" and brightness 0.
								json = "{" + "\"state\":\"offline\"" + "," + "\"brightness\":0" + "," + "\"color\":\"offline\"" + "}";
							}
							else
							{
								// For a normal reply the attributes come from the string under
								// "json"; if that key is absent, the JSONException path marks the
								// item offline.
								json = responseJson.getString("json");
							}

							int defInt = 0;

							JSONObject jsonAttributes = new JSONObject(json);

							// The item's state is read only when the reply text is non-empty. An
							// empty text adds it as offline, as a failed request does, so the count
							// can reach totalItems.
							if (!TextUtils.isEmpty(valleniaResponse))
							{
								// Each branch casts to the subclass that matches the image name
								// and fills in a default when a key is missing. For example, a
								// lock battery of 0.25 gives "LOW", 0.3 or more gives "Ok", and a
								// missing key gives "".
								if (objectBase.imageShortName != null)
								{
									// Branches are tested in order, so a name containing several
									// keys takes the first one that matches.
									if (objectBase.imageShortName.contains("smartbulb"))
									{
										((ItemSmartBulb) objectBase).state = jsonAttributes.has("state") ? jsonAttributes.getString("state") : "offline";
										((ItemSmartBulb) objectBase).color = jsonAttributes.has("color") ? jsonAttributes.getString("color") : "colorno";
										((ItemSmartBulb) objectBase).brightness = jsonAttributes.has("brightness") ? jsonAttributes.getInt("brightness") : defInt;
										((ItemSmartBulb) objectBase).allowChangeColor = objectBase.commands.contains("color");
									}
									else if (objectBase.imageShortName.contains("smartplug") || objectBase.imageShortName.contains("smartswitch"))
									{
										// Plugs and switches read only the state key, with
										// "offline" when it is missing.
										objectBase.state = jsonAttributes.has("state") ? jsonAttributes.getString("state") : "offline";
									}
									else if (objectBase.imageShortName.contains("garage"))
									{
										// The offline test runs on the whole attribute text, so
										// "offline" anywhere in it, not only in a state field,
										// marks the door offline.
										if (json.contains("offline"))
										{
											((ItemGarage) objectBase).state = "offline";
										}
										else
										{
											// Door state comes from the reply text, not the
											// attributes: "…is closed" gives closed, and "open" or
											// "closing" gives open. Text with none of these leaves
											// the state unchanged.
											if (valleniaResponse.contains("closed"))
											{
												((ItemGarage) objectBase).state = "closed";
											}

											else if (valleniaResponse.contains("open") || valleniaResponse.contains("closing"))
											{
												((ItemGarage) objectBase).state = "open";
											}

											((ItemGarage) objectBase).displayStateSince = jsonAttributes.has("displayStateSince") ? jsonAttributes.getString("displayStateSince") : "";
										}
									}
									else if (objectBase.imageShortName.contains("smartlock"))
									{
										((ItemLock) objectBase).state = jsonAttributes.has("state") ? jsonAttributes.getString("state") : "offline";

										((ItemLock) objectBase).battery = jsonAttributes.has("battery") ? jsonAttributes.getDouble("battery") < 0.3 ? "LOW" : "Ok" : "";
									}
									else if (objectBase.imageShortName.contains("Untitled-30"))
									{
										// Missing numbers default to 0. minutesRemodel adds only
										// minutes_of_70 and minutes_of_75, for example 12 + 3 =
										// 15, and leaves minutes_of_80 out.
										if (json.contains("offline"))
										{
											((ItemAutomotive) objectBase).state = "offline";
										}
										else
										{
											((ItemAutomotive) objectBase).street_name = jsonAttributes.has("street") ? jsonAttributes.getString("street") : "";
											((ItemAutomotive) objectBase).city = jsonAttributes.has("city") ? jsonAttributes.getString("city") : "";
											((ItemAutomotive) objectBase).address_state = jsonAttributes.has("state") ? jsonAttributes.getString("state") : "";
											((ItemAutomotive) objectBase).hard_brakes = jsonAttributes.has("hard_brakes") ? jsonAttributes.getInt("hard_brakes") : 0;
											((ItemAutomotive) objectBase).hard_accels = jsonAttributes.has("hard_accels") ? jsonAttributes.getInt("hard_accels") : 0;
											((ItemAutomotive) objectBase).minutes_of_70 = jsonAttributes.has("minutes_of_70") ? jsonAttributes.getInt("minutes_of_70") : 0;
											((ItemAutomotive) objectBase).minutes_of_75 = jsonAttributes.has("minutes_of_75") ? jsonAttributes.getInt("minutes_of_75") : 0;
											((ItemAutomotive) objectBase).minutes_of_80 = jsonAttributes.has("minutes_of_80") ? jsonAttributes.getInt("minutes_of_80") : 0;

											((ItemAutomotive) objectBase).percent_highway = jsonAttributes.has("percent_highway") ? jsonAttributes.getString("percent_highway") : "";

											// Strip closing braces and "null " markers from the start address
											((ItemAutomotive) objectBase).startAddress = jsonAttributes.has("startAddress") ? jsonAttributes.getString("startAddress").replace("}", "").replace("null ", "") : "";

											((ItemAutomotive) objectBase).fuel = jsonAttributes.has("fuel") ? jsonAttributes.getInt("fuel") : defInt;
											((ItemAutomotive) objectBase).minutesRemodel = ((ItemAutomotive) objectBase).minutes_of_70 + ((ItemAutomotive) objectBase).minutes_of_75;
										}
									}

									else if (objectBase.imageShortName.contains("car.png"))
									{
										// Only the address fields are read for this image; fuel is
										// set to -1 instead of being read.
										if (json.contains("offline"))
										{
											((ItemAutomotive) objectBase).state = "offline";
										}
										else
										{
											((ItemAutomotive) objectBase).street_name = jsonAttributes.has("street") ? jsonAttributes.getString("street") : "";
											((ItemAutomotive) objectBase).city = jsonAttributes.has("city") ? jsonAttributes.getString("city") : "";
											((ItemAutomotive) objectBase).address_state = jsonAttributes.has("state") ? jsonAttributes.getString("state") : "";
											((ItemAutomotive) objectBase).fuel = -1;
										}
									}

									else if (objectBase.imageShortName.contains("weatherObject"))
									{
										if (json.contains("offline"))
										{
											// Here the base state is set, and the weather fields
											// keep their earlier values.
											objectBase.state = "offline";
										}
										else
										{
											((ItemNetatmo) objectBase).humidity = jsonAttributes.has("humidity") ? jsonAttributes.getString("humidity") : "";

											((ItemNetatmo) objectBase).temperatureIn = jsonAttributes.has("temperatureIn") ? jsonAttributes.getString("temperatureIn") : "";
											((ItemNetatmo) objectBase).temperatureOut = jsonAttributes.has("temperatureOut") ? jsonAttributes.getString("temperatureOut") : "";

											((ItemNetatmo) objectBase).pressure = jsonAttributes.has("pressure") ? jsonAttributes.getString("pressure") : "";
											((ItemNetatmo) objectBase).co2 = jsonAttributes.has("co2") ? jsonAttributes.getString("co2") : "";
											((ItemNetatmo) objectBase).rain = jsonAttributes.has("rain") ? jsonAttributes.getString("rain") : "";

											((ItemNetatmo) objectBase).wind = jsonAttributes.has("wind") ? jsonAttributes.getString("wind") : "";
										}
									}

									else if (objectBase.imageShortName.contains("thermsmart"))
									{
										// Temperatures are read as integers, with 0 when absent;
										// mode is kept as a string.
										if (json.contains("offline"))
										{
											((ItemThermSmart) objectBase).state = "offline";
										}
										else
										{
											((ItemThermSmart) objectBase).currenttemp = jsonAttributes.has("currenttemp") ? jsonAttributes.getInt("currenttemp") : 0;
											((ItemThermSmart) objectBase).settemp = jsonAttributes.has("settemp") ? jsonAttributes.getInt("settemp") : defInt;
											((ItemThermSmart) objectBase).mode = jsonAttributes.has("mode") ? jsonAttributes.getString("mode") : "";
										}
									}

									else if (objectBase.imageShortName.contains("smoke"))
									{
										// The three smoke-alarm values are stored as strings under
										// different field names.
										if (json.contains("offline"))
										{
											((ItemSmoke) objectBase).state = "offline";
										}
										else
										{
											((ItemSmoke) objectBase).battery = jsonAttributes.has("battery_health") ? jsonAttributes.getString("battery_health") : "";
											((ItemSmoke) objectBase).co = jsonAttributes.has("co_alarm_state") ? jsonAttributes.getString("co_alarm_state") : "";
											((ItemSmoke) objectBase).smoke = jsonAttributes.has("smoke_alarm_state") ? jsonAttributes.getString("smoke_alarm_state") : "";

										}
									}
									else if (objectBase.imageShortName.contains("sprinklernozzel"))
									{
										((ItemIrrigation) objectBase).sprinklerType = "Zone";
									}
									else if (objectBase.imageShortName.contains("sprinklerdevice"))
									{
										((ItemIrrigation) objectBase).sprinklerType = "Controller";
									}
									else if (objectBase.imageShortName.contains("sprinklerschedrun"))
									{
										((ItemIrrigation) objectBase).sprinklerType = "Schedule";
									}
								}
								else
								{
									// Items with no image name read a generic state key, with
									// "offline" when it is missing.
									objectBase.state = jsonAttributes.has("state") ? jsonAttributes.getString("state") : "offline";
								}
								// Every branch reaches this add, including names that match no
								// branch and sprinkler items, which only get a type label.
								addItemWithState(objectBase);
							}
							else
							{
								// An empty reply text still adds the item as offline, so it counts
								// toward totalItems.
								objectBase.state = "offline";
								addItemWithState(objectBase);
							}

							// Runs after every reply; it builds the list only once the collected
							// count equals totalItems.
							checkAllItemsUpdated();
						}
						catch (JSONException e)
						{
							// Parse failures reuse the error callback, so the item ends up offline
							// and counted exactly once.
							handleValleniaErrorForItem("Unable to process JSON from Vallenia", e, objectBase);
						}
					}

				});
			}
		}
	}

	/**
	 * Shares its lock with addItemWithState, so a size check never runs while an add is in
	 * progress. Several callbacks can pass the check, and each of them rebuilds the adapter. A
	 * screen that was left before the last reply came in builds nothing.
	 */
	public synchronized void checkAllItemsUpdated()
	{
		// isAdded keeps getActivity from being used after the screen is gone. An input of zero
		// items never gets here, because no callback runs.
		if (objectsListWithState.size() == totalItems && isAdded())
		{
			// WE can update list
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// When both states are non-null and differ, a non-offline item sorts before an
					// offline one; for example "on"/"Kitchen" comes before "offline"/"Attic".
					// Differing online states such as "on" and "off", or any null state, fall back
					// to a case-insensitive name order.
					Collections.sort(objectsListWithState, new Comparator<ItemObjectBase>()
					{
						@Override
						public int compare(ItemObjectBase lhs, ItemObjectBase rhs)
						{
							if ((lhs.state != null) && (rhs.state != null))
							{
								if (lhs.state.equalsIgnoreCase(rhs.state))
								{
									return (lhs.customObjectName.toUpperCase().compareTo(rhs.customObjectName.toUpperCase()));
								}
								else
								{
									// lhs and rhs are not equal state
									if (!lhs.state.equalsIgnoreCase("offline") && rhs.state.equalsIgnoreCase("offline"))
									{
										return -1;
									}
									else if (lhs.state.equalsIgnoreCase("offline") && !rhs.state.equalsIgnoreCase("offline"))
									{
										return 1;
									}
								}
							}
							return (lhs.customObjectName.toUpperCase().compareTo(rhs.customObjectName.toUpperCase()));
						}
					});
					// The list view is read again from myView and given a new adapter over the
					// sorted list, replacing any earlier adapter.
					mListView = (ListView) myView.findViewById(R.id.lvItems);
					mListView.setScrollbarFadingEnabled(false);
					mAdapter = new ItemsListAdapter(getActivity(), ItemsListFragment.this, objectsListWithState);
					mListView.setAdapter(mAdapter);
				}
			});
		}
	}

	/**
	 * Replaces the collected list as given and rebuilds the adapter on the UI thread, with no
	 * sorting and no count check.
	 */
	public void setItemList(ArrayList<ItemObjectBase> sortedItems)
	{
		objectsListWithState = sortedItems;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mListView = (ListView) myView.findViewById(R.id.lvItems);
				mListView.setScrollbarFadingEnabled(false);
				mAdapter = new ItemsListAdapter(getActivity(), ItemsListFragment.this, objectsListWithState);
				mListView.setAdapter(mAdapter);
			}
		});
	}

	/**
	 * Synchronized on the fragment, like checkAllItemsUpdated, so adds from concurrent callbacks
	 * never interleave on the ArrayList.
	 */
	private synchronized void addItemWithState(ItemObjectBase objectBase)
	{
		objectsListWithState.add(objectBase);
	}

	private void deleteConnection()
	{
		ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
		ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener()
		{
			@Override
			public void handleValleniaError(String message, Throwable throwable)
			{
				snackbarLoading.dismiss();
				UIUtils.showErrorSnackbar(getActivity(), null, "Connection cannot be deleted. Please try again.");
			}

			@Override
			public void handleValleniaStringResponse(String type, String value)
			{
				snackbarLoading.dismiss();
				UIUtils.showSuccessSnackbar(getActivity(), null, "Connection deleted!");
				goBack();
			}
		};
		// The loading snackbar is shown before the request and dismissed in both callbacks. Only
		// success leaves the screen; an error keeps it open and shows a retry message.
		snackbarLoading = UIUtils.showLoadingSnackbar(getActivity(), null, "Deleting Connection: " + mConnectionTitle);
		comm.deleteConnectionForUser(listener, mConnectionId);
	}
}
