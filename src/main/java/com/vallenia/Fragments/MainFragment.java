/*
 * Builds the home menu and runs its lookups. Each header refresh rebuilds the button handlers and
 * starts four loaders: connections, items, groups and favorites. Once all four have reported, the
 * Connections and Groups counters are filled. A category tap selects cached items by a substring
 * of imageShortName and sends one state command per item. Each reply, or an offline fallback, is
 * gathered in filteredListWithStates; when the count reaches totalItems the list is sorted and
 * shown in an ItemsListFragment. Child screens are laid over the menu by showFragment, which hides
 * mainContainer, and CustomBackAction brings the menu back.
 */
package com.vallenia.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Fragments.Items.ItemsListFragment;
import com.vallenia.Fragments.Items.SubModels.ItemAutomotive;
import com.vallenia.Fragments.Items.SubModels.ItemGarage;
import com.vallenia.Fragments.Items.SubModels.ItemIrrigation;
import com.vallenia.Fragments.Items.SubModels.ItemLock;
import com.vallenia.Fragments.Items.SubModels.ItemSmartBulb;
import com.vallenia.Fragments.Items.SubModels.ItemSmoke;
import com.vallenia.Fragments.Items.SubModels.ItemThermSmart;
import com.vallenia.Fragments.Listeners.ListenerWebViewFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Command;
import com.vallenia.models.Favorite;
import com.vallenia.models.Group;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.models.Listener;
import com.vallenia.models.UserConnection;
import com.vallenia.models.UserConnectionObject;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment {

	/**
	 * Number of state requests sent for the current category tap; checkAllItemsUpdated opens the
	 * list only when the gathered count equals it.
	 */
	private int totalItems = 0;
	/**
	 * Loader replies counted since the last loadCounters call, which resets it to zero;
	 * handleCounterLoadDone bumps it and fills the counters from four upward.
	 */
	private int loadCounter = 0;
	/**
	 * Items chosen by the latest category tap; it is replaced, not cleared, on every tap.
	 */
	private List<ItemObjectBase> filteredList;
	/**
	 * Typed items with states gathered for the latest tap, one entry per request; this same list
	 * object is handed to the list screen as both of its lists.
	 */
	private ArrayList<ItemObjectBase> filteredListWithStates;
	/**
	 * Spinner of the category button tapped last; checkAllItemsUpdated stops it once every reply
	 * is in, and a later tap points it at another button.
	 */
	private AnimationDrawable actionAnimation;
	/**
	 * List screen built in checkAllItemsUpdated; a new one is created every time a category
	 * completes.
	 */
	private ItemsListFragment frgItemsListMain;
	/**
	 * Category key set by a tap that found items; checkAllItemsUpdated maps it to a header text
	 * and to the button whose icon it restores.
	 */
	private String fastPathSelectedOption;
    private ArrayList<ItemObjectBase> itemsList;
    /**
     * JSON key holding the readable text in every per-item reply; the typed fields come from a
     * second JSON string under the key json.
     */
    private static final String VALLENIA_RESPONSE_TEXT = "responseText";


    /**
     * Puts the activity header in home-screen mode: no back action, with the help text shown. It
     * then reloads all counters, so every call also re-wires the buttons and sends the four loads
     * again.
     */
    public void updateHeader() {
		Vallenia.mainActivity.setValleniaHeader();
		Vallenia.mainActivity.setBackAction(false, null);
		Vallenia.mainActivity.setInfoData(true,getString(R.string.mainscreen_help));
		loadCounters();
	}
	
	public boolean onBackPressed() {
		// send it up
		return false;
	}
	
	/**
	 * Return path from a child screen. It refreshes the header and counters, shows the menu
	 * container again, forgets the child and makes this fragment the selected one again.
	 */
	public void CustomBackAction(){

		UIUtils.hideKeyboard(getActivity());
		updateHeader();
		this.mainContainer.setVisibility(View.VISIBLE);
		childFragment = null;
		Vallenia.mainActivity.setSelectedFragment(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
	    
		// myView must be set before updateHeader runs below, because loadCounters looks up every
		// button in it.
		myView = inflater.inflate(R.layout.fragment_main, container, false);
				
		// This container is hidden by showFragment while a child screen covers the menu, and shown
		// again by CustomBackAction.
		this.mainContainer		= myView.findViewById(R.id.mainContainerMainNav);
	    
	    // Runs before the view is returned, so the buttons get their listeners and spinners and
	    // the loaders start as soon as the view exists.
	    updateHeader();
	    
	    return myView;
	}
	
	/**
	 * Looks up each menu button in myView and attaches its click handler. It runs again on every
	 * loadCounters call, replacing the earlier listeners, and resets Connections and Groups to
	 * their loading state.
	 */
	private void initButtons() {
		
		View btnConnections		= myView.findViewById(R.id.btnConnections);
		View btnGroups 			= myView.findViewById(R.id.btnGroups);
		View btnThermostats		= myView.findViewById(R.id.btnThermostats);
		View btnLightsSwitches  = myView.findViewById(R.id.btnLightsSwitches);
		View btnDoorsLocks      = myView.findViewById(R.id.btnDoorsLocks);
		View btnIrrigation      = myView.findViewById(R.id.btnIrrigation);
		View btnAutomotive		= myView.findViewById(R.id.btnAutomotive);
		
		btnConnections.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Vallenia.mainActivity.showConnections(v);
			}
		});
		
		// Connections starts loading with its spinner running. The total of -1 only keeps it out
		// of the 0 branch, which draws the "Step One" layout; setCounters later passes the real
		// count.
		initConnectionButton(btnConnections, "Connections", true, -1);
	    // A connections count of 0 greys the Groups title and makes its click do nothing until
	    // setCounters calls this again with real numbers.
	    initGroupsButton(btnGroups, "Groups", true, 0,0);

	    // Listeners
	    final View btnWatch = myView.findViewById(R.id.btnWatch);
	    final View btnSMS 	= myView.findViewById(R.id.btnSMS);
	    final View btnAlexa = myView.findViewById(R.id.btnAlexa);
	    
	    // Each check mark shows whether the matching listener object on Vallenia is non-null;
	    // reloadListeners repeats these three calls.
	    initButtonCheck(btnWatch, "Watch", Vallenia.listenerWatch == null ? false : true);
	    initButtonCheck(btnSMS, "SMS", Vallenia.listenerSMS == null ? false : true);
	    initButtonCheck(btnAlexa, "Alexa", Vallenia.listenerAlexa == null ? false: true );

	    // add supported listeners	    
	    btnSMS.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With an SMS listener present a dialog offers to keep it or disable it; with
				// none, the add page for the base SMS listener opens.
				if(Vallenia.listenerSMS != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					// The message changes when a Watch listener also exists, because disabling SMS
					// then removes that one too.
					if (Vallenia.listenerWatch != null) {
						builder.setTitle("SMS/WATCH Enabled");
						builder.setMessage("Your SimpleCommands account is enabled and linked to: "+Vallenia.listenerSMS.uniqueName
								+"\n\nIf you delete SMS you will also disable support for your Apple Watch");
					}else{
						builder.setTitle("SMS Enabled");
						builder.setMessage("Your SimpleCommands account is enabled and linked to: "+Vallenia.listenerSMS.uniqueName);

					}
					// Disabling deletes SMS and, when present, Watch. Each delete runs on its own
					// thread, and neither call changes a check mark directly.
					builder.setPositiveButton("Disable SMS/WATCH",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									deleteListener(btnSMS,Vallenia.listenerSMS);
									if (Vallenia.listenerWatch != null) {
										deleteListener(btnWatch,Vallenia.listenerWatch);
									}



								}
							});
					builder.setNegativeButton("OK!",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

					AlertDialog dialog = builder.create();
					dialog.show();
				}else{
				handleAddListener(Vallenia.baseListenerSMS);
			}
			}
		});
	    
	    btnWatch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Watch needs at least one connection. After that, a linked Watch listener can be
				// disabled; SMS alone means Watch links on its first login; with neither, the user
				// is told to enable SMS first.
				if (Vallenia.userConnectionList.size() >= 1) {

					if (Vallenia.listenerWatch != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle("Watch Enabled");
						// Watch can stay linked after SMS is gone (its delete failed); it then names its own link.
						builder.setMessage("Your SimpleCommands account is enabled for Watch and linked to: " + (Vallenia.listenerSMS != null ? Vallenia.listenerSMS : Vallenia.listenerWatch).uniqueName);
						// Set up the buttons
						builder.setPositiveButton("Disable Watch",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											    int id) {
										dialog.dismiss();
										// Deletes only the Watch listener; SMS stays linked.
										deleteListener(btnWatch, Vallenia.listenerWatch);
									}
								});
						builder.setNegativeButton("OK!",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											    int id) {
										dialog.dismiss();
									}
								});

						AlertDialog dialog = builder.create();
						dialog.show();
					} else if (Vallenia.listenerSMS != null) {
						UIUtils.showAlert(getActivity(),"Your SC account for Watch will be enabled with your first successful login on any Watch.","Watch");
					} else {
						UIUtils.showAlert(getActivity(), "In order to enable SC for the Watch you must first enable SMS.", "Enable Watch");
					}
				} else {
					UIUtils.showAlert(getActivity(), "Before you can enable SimpleCommands for your Watch you need to have at least one SimpleCommands Connection.", "Step One");
				}
			}
		});

	    btnAlexa.setOnClickListener(new OnClickListener() {

		    @Override
		    public void onClick(View v) {
			    // This button only shows information dialogs; it never adds or deletes a listener
			    // in this class.
			    if (Vallenia.userConnectionList.size() >= 1) {

			    if (Vallenia.listenerAlexa != null) {

				    AlertDialog.Builder builder = new AlertDialog.Builder(
						    getActivity());
				    builder.setTitle("Alexa Enabled");
				    builder.setMessage("You can disable your Alexa skill for SimpleCommands from the alexa app or website.");
						final AlertDialog dialog = builder.create();
						dialog.show();
				    }else{
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
				    builder.setTitle("Alexa Disabled");
				    builder.setMessage("Control all of your items and groups through your Echo or Fire device with simple and intuitive phrases.\n\nTo enable this skill, search for 'vallenia for SC' in your Alexa app or online and click the 'enable skill' button.\n\nNext, click the 'Discover Devices' button to import all of your stuff.\n\nYou now have full control of your items and groups from Alexa!.");
									final AlertDialog dialog = builder.create();
									dialog.show();
			    }
		    }else {
				    UIUtils.showAlert(getActivity(), "Before you can enable SimpleCommands for your Watch you need to have at least one SimpleCommands Connection.", "Step One");
		    }
		    }
	    });

		// thermostat
		
		btnThermostats.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The thermostat filter also takes items whose imageShortName contains "smoke", so
				// smoke detectors show up in this list and are parsed by the smoke branch.
				filteredList = filterUserItems(new String[]{"thermsmart","smoke"});
				filteredListWithStates = new ArrayList<ItemObjectBase>();
				// totalItems is set before any request goes out, because each reply compares the
				// gathered count against it.
				totalItems = filteredList.size();
				
				// With no matches only an alert appears: no spinner starts and no request is sent.
				if(filteredList.size() < 1) {
					showNoItemsAlert("You do not have any Thermostats.");
					
				} else {
					
					// Swaps the icon for the spinner; checkAllItemsUpdated swaps them back once
					// the last reply arrives.
					myView.findViewById(R.id.btnThermostatsAnim).setVisibility(View.VISIBLE);
					myView.findViewById(R.id.btnThermostatsIcon).setVisibility(View.GONE);
					actionAnimation  = (AnimationDrawable) ((ImageView)myView.findViewById(R.id.btnThermostatsAnim)).getDrawable();
					actionAnimation.start();
					fastPathSelectedOption = "Thermostats";
					
					// One request per item. The count can reach totalItems only if every request
					// leads to one addItemWithState call.
					for (ItemObjectBase item:filteredList) {
						getItemState(item);
					}
					
				}
				
			}
		});
		
		// lights and switches
		
        btnLightsSwitches.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Plugs and switches keep their base type and get only a state; bulbs also get
				// color and brightness.
				filteredList = filterUserItems(new String[]{"smartbulb", "smartplug", "smartswitch"});
				filteredListWithStates = new ArrayList<ItemObjectBase>();
				totalItems = filteredList.size();
				
				if(filteredList.size() < 1) {
					showNoItemsAlert("You do not have any Light or Switch items.");
				} else {
					
					myView.findViewById(R.id.btnLightsSwitchesAnim).setVisibility(View.VISIBLE);
					myView.findViewById(R.id.btnLightsSwitchesIcon).setVisibility(View.GONE);
					actionAnimation  = (AnimationDrawable) ((ImageView)myView.findViewById(R.id.btnLightsSwitchesAnim)).getDrawable();
					actionAnimation.start();
					fastPathSelectedOption = "LightsSwitches";

					for (ItemObjectBase item:filteredList) {
						getItemState(item);
					}
					
				}
				
			}
		});
        
        
        // doors and locks
        
        btnDoorsLocks.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Garage and lock items take different branches in getItemState: garage state is
				// read from the reply text, lock state from the JSON.
				filteredList = filterUserItems(new String[]{"garage", "smartlock"});
				filteredListWithStates = new ArrayList<ItemObjectBase>();
				totalItems = filteredList.size();
				
				if(filteredList.size() < 1) {
					showNoItemsAlert("You do not have any Door or Lock items.");
				} else {
					
					myView.findViewById(R.id.btnDoorsLocksAnim).setVisibility(View.VISIBLE);
					myView.findViewById(R.id.btnDoorsLocksIcon).setVisibility(View.GONE);
					actionAnimation  = (AnimationDrawable) ((ImageView)myView.findViewById(R.id.btnDoorsLocksAnim)).getDrawable();
					actionAnimation.start();
					fastPathSelectedOption = "DoorsLocks";

					for (ItemObjectBase item:filteredList) {
						getItemState(item);
					}
					
				}
				
			}
		});

      // update irrigation
        btnIrrigation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One substring covers all three irrigation kinds. For example, "sprinklerdevice"
                // matches here, and getItemState later types it as a Controller.
                filteredList = filterUserItems(new String[]{"sprinkler"});
                filteredListWithStates = new ArrayList<ItemObjectBase>();
                totalItems = filteredList.size();

                if (filteredList.size() < 1) {
                    showNoItemsAlert("You do not have any Irrigation items.");
                } else {

                    myView.findViewById(R.id.btnIrrigationAnim).setVisibility(View.VISIBLE);
                    myView.findViewById(R.id.btnIrrigationIcon).setVisibility(View.GONE);
                    actionAnimation = (AnimationDrawable) ((ImageView) myView.findViewById(R.id.btnIrrigationAnim)).getDrawable();
                    actionAnimation.start();
                    fastPathSelectedOption = "Irrigation";

                    for (ItemObjectBase item : filteredList) {
                        getItemState(item);
                    }

                }

            }
        });

        // fleet automotive
        btnAutomotive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Automotive items are matched by image names. Both names make getItemState send
                // "Location", but only "Untitled-30" items get trip statistics.
                filteredList = filterUserItems(new String[]{"Untitled-30", "car.png"});
                filteredListWithStates = new ArrayList<ItemObjectBase>();
                totalItems = filteredList.size();

                if (filteredList.size() < 1) {
                    showNoItemsAlert("You do not have any Automotive items.");
                } else {

                    myView.findViewById(R.id.btnAutomotiveAnim).setVisibility(View.VISIBLE);
                    myView.findViewById(R.id.btnAutomotiveIcon).setVisibility(View.GONE);
                    actionAnimation = (AnimationDrawable) ((ImageView) myView.findViewById(R.id.btnAutomotiveAnim)).getDrawable();
                    actionAnimation.start();
                    fastPathSelectedOption = "Automotive";

                    for (ItemObjectBase item : filteredList) {
                        getItemState(item);
                    }
                }
            }
        });
	}
	
	/**
	 * Sends one command for an item and turns its reply into a typed item with state fields, then
	 * runs the count check. The command depends on imageShortName: thermsmart sends temperature,
	 * Untitled-30 or car.png sends Location, weatherObject sends weather, and all others send
	 * State.
	 */
	private void getItemState(ItemObjectBase item) {
		
		ValleniaCommunicator lClientRestComm  = new ValleniaCommunicator(getActivity());

		// Each item gets its own communicator holding it. The callbacks take the item as a
		// parameter instead of reading the loop variable.
		lClientRestComm.currentUserConnectionObj = item;
		
		String lCommand = "State";

        if (item.imageShortName.contains("thermsmart")) {
            lCommand = "temperature";
		} else if (item.imageShortName.contains("Untitled-30") || item.imageShortName.contains("car.png")) {
            lCommand = "Location";
        } else if (item.imageShortName.contains("weatherObject")) {
			lCommand = "weather";
		}
		
		lClientRestComm.sendValleniaCommandForItem(new Command(lCommand), new  ValleniaCommunicator.ValleniaResponseListenerForItem(){

			// Network or parse failure: the item is added as offline and counted, so one failed
			// device does not block the list.
			public void handleValleniaErrorForItem(String pMessage, Throwable pError, ItemObjectBase item) {
				ValleniaLog.e(pMessage, pError);
				item.state = "offline";
				addItemWithState(item);
				checkAllItemsUpdated();
			}


			@Override
			public void handleValleniaStringResponseForItem(String pMethod, String response, ItemObjectBase item) {
				ValleniaLog.d("vallenia response ["+response+"]");

				try {
					// The reply must be a JSON object with responseText. A missing key or
					// malformed text raises JSONException, which goes to the error path below and
					// still adds the item once.
					JSONObject jsonObject = new JSONObject(response);
					String responseText = jsonObject.getString(VALLENIA_RESPONSE_TEXT);
					String responseAttrs;

					// Example: the text "Token expired" matches, so the JSON under key json is
					// ignored. Every later branch that checks responseAttrs for "offline" then
					// sees it.
					if (responseText.contains("Request timeout") || responseText.contains("offline") || responseText.contains("Unable") || responseText.contains("Invalid request") || responseText.contains("What color?") || responseText.contains("items that can be used with the command") || responseText.contains("Unable to complete your request") || responseText.contains("Account is not binded to the device") || responseText.contains("Not possible to execute the command requested") || responseText.contains("Commands that can be used with your item") || responseText.contains("Unable to get")||responseText.contains("Token expired")) { /// vallenia answered with an error text, so treat the item as offline
						responseAttrs = "{\"state\":\"offline\",\"brightness\":0,\"color\":\"offline\"}";
					} else {
						// The typed fields arrive as a JSON string nested under key json, so they
						// are parsed a second time below.
						responseAttrs = jsonObject.getString("json");
					}


					jsonObject = new JSONObject(responseAttrs);

					// A reply whose text is empty adds the item as offline, as a network error
					// does, so the count can still reach the total.
					if (!TextUtils.isEmpty(responseText)) {

						if (item.imageShortName.contains("smartbulb")) {
							// Each typed branch replaces item with a subclass object built from
							// it, and falls back to a default when a key is missing. A bulb can
							// change color only when its commands contain "color".
							item = new ItemSmartBulb(item);
							((ItemSmartBulb) item).state 		= jsonObject.has("state")      ? jsonObject.getString("state") : "offline";
							((ItemSmartBulb) item).color 		= jsonObject.has("color")      ? jsonObject.getString("color") : "colorno";
							((ItemSmartBulb) item).brightness 	= jsonObject.has("brightness") ? jsonObject.getInt("brightness")   : 0;
							((ItemSmartBulb) item).allowChangeColor = item.commands.contains("color");
						} else if (item.imageShortName.contains("smartplug") || item.imageShortName.contains("smartswitch")) {
							// Plugs and switches stay base items; a missing state key reads as
							// offline.
							item.state 							= jsonObject.has("state") ? jsonObject.getString("state") : "offline";
						} else if (item.imageShortName.contains("garage")) {
							item = new ItemGarage(item);

							// The offline test searches the whole attribute text, not just the
							// state key.
							if (responseAttrs.contains("offline")) {
								((ItemGarage) item).state = "offline";
							} else {
								// "closed" is tested first. Text without "closed" but with "open"
								// or "closing" counts as open; text with none of these sets no
								// state here.
								if (responseText.contains("closed")) {
									((ItemGarage) item).state = "closed";
								} else if (responseText.contains("open") || responseText.contains("closing")) {
									((ItemGarage) item).state = "open";
								}
								((ItemGarage) item).displayStateSince = jsonObject.has("displayStateSince") ? jsonObject.getString("displayStateSince") : "";
							}
						} else if (item.imageShortName.contains("smartlock")) {
							// Battery is a fraction: 0.25 gives "LOW", 0.3 or more gives "Ok", and
							// a missing key gives an empty string.
							item = new ItemLock(item);

							((ItemLock) item).state = jsonObject.has("state") ? jsonObject.getString("state") : "offline";
							((ItemLock) item).battery = jsonObject.has("battery") ? jsonObject.getDouble("battery") < 0.3 ? "LOW" : "Ok" : "";
						} else if (item.imageShortName.contains("Untitled-30")) {
							// Trip statistics come with defaults. startAddress drops "}" and "null
							// ", so "null Main St}" becomes "Main St". minutesRemodel adds
							// minutes_of_70 and minutes_of_75, for example 12 + 5 = 17.
							item = new ItemAutomotive(item);

							if (responseAttrs.contains("offline")) {
								((ItemAutomotive) item).state = "offline";
							} else {
								((ItemAutomotive) item).street_name = jsonObject.has("street") ? jsonObject.getString("street") : "";
								((ItemAutomotive) item).city = jsonObject.has("city") ? jsonObject.getString("city") : "";
								((ItemAutomotive) item).address_state = jsonObject.has("state") ? jsonObject.getString("state") : "";
								((ItemAutomotive) item).hard_brakes = jsonObject.has("hard_brakes") ? jsonObject.getInt("hard_brakes") : 0;
								((ItemAutomotive) item).hard_accels = jsonObject.has("hard_accels") ? jsonObject.getInt("hard_accels") : 0;
								((ItemAutomotive) item).minutes_of_70 = jsonObject.has("minutes_of_70") ? jsonObject.getInt("minutes_of_70") : 0;
								((ItemAutomotive) item).minutes_of_75 = jsonObject.has("minutes_of_75") ? jsonObject.getInt("minutes_of_75") : 0;
								((ItemAutomotive) item).minutes_of_80 = jsonObject.has("minutes_of_80") ? jsonObject.getInt("minutes_of_80") : 0;
								((ItemAutomotive) item).percent_highway = jsonObject.has("percent_highway") ? jsonObject.getString("percent_highway") : "";
								((ItemAutomotive) item).startAddress = jsonObject.has("startAddress") ? jsonObject.getString("startAddress").replace("}", "").replace("null ", "") : "";
								((ItemAutomotive) item).fuel = jsonObject.has("fuel") ? jsonObject.getInt("fuel") : 0;
								((ItemAutomotive) item).minutesRemodel = ((ItemAutomotive) item).minutes_of_70 + ((ItemAutomotive) item).minutes_of_75;
							}
						} else if (item.imageShortName.contains("car.png")) {
							// These items read only the address. fuel is -1, not the 0 default the
							// other automotive branch uses when the key is missing.
							item = new ItemAutomotive(item);

                            if (responseAttrs.contains("offline")) {
								((ItemAutomotive) item).state = "offline";
							} else {
								((ItemAutomotive) item).street_name = jsonObject.has("street") ? jsonObject.getString("street") : "";
								((ItemAutomotive) item).city = jsonObject.has("city") ? jsonObject.getString("city") : "";
								((ItemAutomotive) item).address_state = jsonObject.has("state") ? jsonObject.getString("state") : "";
								((ItemAutomotive) item).fuel 		  = -1;
							}
						} else if (item.imageShortName.contains("weatherObject")) {
                            // Weather items stay base items and only their offline state is set.
                            if(responseAttrs.contains("offline")) {
                                item.state = "offline";
                            }
						} else if (item.imageShortName.contains("thermsmart")) {
                            // Temperatures are read as integers, with 0 when missing; mode
                            // defaults to an empty string.
                            item = new ItemThermSmart(item);
                            if(responseAttrs.contains("offline")) {
                                ((ItemThermSmart) item).state = "offline";
                            } else {
                                ((ItemThermSmart) item).currenttemp = jsonObject.has("currenttemp") ? jsonObject.getInt("currenttemp") : 0;
                                ((ItemThermSmart) item).settemp = jsonObject.has("settemp") ? jsonObject.getInt("settemp") : 0;
                                ((ItemThermSmart) item).mode = jsonObject.has("mode") ? jsonObject.getString("mode") : "";
                            }
                        } else if (item.imageShortName.contains("smoke")) {
                            // Battery, CO and smoke values come from the alarm keys as strings,
                            // with empty strings when missing.
                            item = new ItemSmoke(item);
                            if(responseAttrs.contains("offline")) {
                                ((ItemSmoke) item).state = "offline";
                            } else {
                                ((ItemSmoke) item).battery = jsonObject.has("battery_health") ? jsonObject.getString("battery_health") : "";
                                ((ItemSmoke) item).co = jsonObject.has("co_alarm_state") ? jsonObject.getString("co_alarm_state") : "";
                                ((ItemSmoke) item).smoke = jsonObject.has("smoke_alarm_state") ? jsonObject.getString("smoke_alarm_state") : "";
                            }
                        } else if (item.imageShortName.contains("sprinklernozzel")) {
                            // Irrigation kinds are told apart only by imageShortName; no reply
                            // field is read. A sprinkler name matching none of the three stays a
                            // base item.
                            item = new ItemIrrigation(item);
                            ((ItemIrrigation) item).sprinklerType = "Zone";
                        } else if (item.imageShortName.contains("sprinklerdevice")) {
                            item = new ItemIrrigation(item);
                            ((ItemIrrigation) item).sprinklerType = "Controller";
                        }  else if (item.imageShortName.contains("sprinklerschedrun")) {
                            item = new ItemIrrigation(item);
                            ((ItemIrrigation) item).sprinklerType = "Schedule";
                        }

						// The parsed path adds once, just as the empty-text path and the error
						// path do.
						addItemWithState(item);
					} else {
						item.state = "offline";
						addItemWithState(item);
					}

					// Called after every reply, so the count check sees each one.
					checkAllItemsUpdated();
				} catch (JSONException e) {
					// Parse failures reuse the error handler, so the item is still added offline
					// and counted.
					handleValleniaErrorForItem("Unable to process JSON from Vallenia", e, item);
				}
			}
		});
	}
	
	/**
	 * Runs after every per-item reply and opens the list only when the reply count equals
	 * totalItems and the screen is still there. Each request must add exactly one entry, or the
	 * spinner keeps running and no list is shown.
	 */
	synchronized private void checkAllItemsUpdated() {
		
		// Synchronized with addItemWithState, so a count check never runs in the middle of an add.
		if (filteredListWithStates.size() == totalItems && isAdded()) {
			int optPosition=-1;
			frgItemsListMain = new ItemsListFragment();
			actionAnimation.stop();
			// Sort rules: same state sorts by name ignoring case, online before offline, and two
			// different online states or a null state fall back to name. Example: Porch offline,
			// garage closed, Attic open sort as Attic, garage, Porch.
			Collections.sort(filteredListWithStates, new Comparator<ItemObjectBase>() {
				@Override
				public int compare(ItemObjectBase item1, ItemObjectBase item2) {
					
					if ((item1.state != null && item2.state != null)) {
						if (item1.state.equalsIgnoreCase(item2.state)) {
							return item1.customObjectName.toUpperCase().compareTo(item2.customObjectName.toUpperCase());
						} else if ((!item1.state.equalsIgnoreCase("offline") && item2.state.equalsIgnoreCase("offline"))) {
							return -1; // online items come first
						} else if (item1.state.equalsIgnoreCase("offline") && !item2.state.equalsIgnoreCase("offline")) {
							return 1; // offline items go last
						} else {
							return item1.customObjectName.toUpperCase().compareTo(item2.customObjectName.toUpperCase());
						}
					}
					
					return item1.customObjectName.toUpperCase().compareTo(item2.customObjectName.toUpperCase());
				}
			});

			
			// First the category key becomes an index, then the index picks the header text and
			// the button whose spinner is hidden again.
			switch (fastPathSelectedOption) {
				case "Thermostats":
					optPosition = 0;
					break;
				case "LightsSwitches":
					optPosition = 1;
					break;
				case "DoorsLocks":
					optPosition = 2;
					break;
				case "Irrigation":
					optPosition = 3;
					break;
				case "Automotive":
					optPosition = 4;
					break;

			}
			
			switch (optPosition) {
			case 0:
				frgItemsListMain.headerText = "View - Thermostats";
				myView.findViewById(R.id.btnThermostatsAnim).setVisibility(View.GONE);
				myView.findViewById(R.id.btnThermostatsIcon).setVisibility(View.VISIBLE);
				break;
			case 1:
				frgItemsListMain.headerText = "View - Lights/Switches";
				myView.findViewById(R.id.btnLightsSwitchesAnim).setVisibility(View.GONE);
				myView.findViewById(R.id.btnLightsSwitchesIcon).setVisibility(View.VISIBLE);
				break;
			case 2:
				frgItemsListMain.headerText = "View - Doors/Locks";
				myView.findViewById(R.id.btnDoorsLocksAnim).setVisibility(View.GONE);
				myView.findViewById(R.id.btnDoorsLocksIcon).setVisibility(View.VISIBLE);
				break;
			case 3:
				frgItemsListMain.headerText = "View - Irrigation";
				myView.findViewById(R.id.btnIrrigationAnim).setVisibility(View.GONE);
				myView.findViewById(R.id.btnIrrigationIcon).setVisibility(View.VISIBLE);
				break;
			case 4:
				frgItemsListMain.headerText = "View - Automotive";
				myView.findViewById(R.id.btnAutomotiveAnim).setVisibility(View.GONE);
				myView.findViewById(R.id.btnAutomotiveIcon).setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			// Both fields get the same list, so the list screen sees the items with their parsed
			// states either way.
			frgItemsListMain.objectsListWithState = filteredListWithStates;
			frgItemsListMain.objectsList 		   = filteredListWithStates;
		

			// Opens the list over the menu; the menu comes back through CustomBackAction.
			showFragment(frgItemsListMain);
		}
	}
	
	
	/**
	 * Synchronized on the fragment, like checkAllItemsUpdated, so adds and the count check never
	 * overlap.
	 */
	synchronized private void addItemWithState(ItemObjectBase item) {
		filteredListWithStates.add(item);
	}
	

	/**
	 * Reads Vallenia.userItems, so results reflect the last successful loadItems. Matching is by
	 * substring of imageShortName.
	 */
	private List<ItemObjectBase> filterUserItems(String[] pFilters) {
		List<ItemObjectBase> filteredList = new ArrayList<ItemObjectBase>();
		
		for(ItemObjectBase item: Vallenia.userItems) {
			
			// Example: with filters {"garage", "smartlock"}, an item whose imageShortName contains
			// "garage" is kept.
			if (stringContainsItemFromList(item.imageShortName, pFilters)) {
    			filteredList.add(item);
    		}
		}
		
		return filteredList;
	}
	
	
	/**
	 * Returns true at the first filter that is a substring of inputStr. A null inputStr never
	 * matches, and an empty filter array gives false.
	 */
	private static boolean stringContainsItemFromList(String inputStr, String[] items)
	{
	    boolean found = false;
	    for(String item : items)
	    {
	        if(inputStr != null && inputStr.contains(item))
	        {
	            found = true;
	            break;
	        }
	    }
	    return found;
	}
	
	
	/// show alert with the 'no user items' text
	private void showNoItemsAlert( String text) {
		
		// Plain information dialog; Done only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle("No Items");
		builder.setMessage(text);
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.dismiss();
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Toggles a listener: delete it when the user already has one, otherwise open the add page for
	 * the base listener.
	 */
	private void handleListenerAction(View btn, Listener userListenerObj, Listener baseListenerObj) {
		if (userListenerObj != null) {
			deleteListener(btn, userListenerObj);
		} else {
			handleAddListener(baseListenerObj);
		}
	}
	
	/**
	 * Opens a web view child screen at the listener's url, or at a fixed page when url is null.
	 * The listener object itself must be non-null, because its url is read directly.
	 */
	private void handleAddListener(Listener listerner) {
		
		String url = null;
		if (listerner.url == null){
			url = "http://www.google.com";
		}else{
			url = listerner.url;
		}
		
		Log.d("LISTENER URL", url);
		
		ListenerWebViewFragment lListenerFragment = new ListenerWebViewFragment();
		lListenerFragment.listenerURL = url;
		
		showFragment(lListenerFragment);
	}
	
	/**
	 * Draws the Connections button. A total of 0 left-aligns the title as "Step One: Add
	 * Connection" with ">" as the count; any other total centers the title and shows the number.
	 * While loading, the count is hidden and the spinner runs.
	 */
	private void initConnectionButton(View btn, String btnTitle, boolean isLoading, int total) {
		TextView 	tvTitle  = (TextView) btn.findViewById(R.id.tvTitle);
    	TextView 	tvCount  = (TextView) btn.findViewById(R.id.tvCount);
    	ImageView 	imgAnim  = (ImageView) btn.findViewById(R.id.imgAnim);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();

		if (total == 0 ) {
			// A rule value of 0 turns centering off for the "Step One" layout; the else branch
			// sets it back to 1.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams.topMargin = 1;
			layoutParams.bottomMargin = 1;
			layoutParams.leftMargin = 100;

			tvTitle.setText("Step One: Add Connection");
			tvCount.setText(">");
		} else {
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams.topMargin = 8;
			layoutParams.bottomMargin = 8;
			layoutParams.leftMargin = 0;

			tvTitle.setText(btnTitle);
			tvCount.setText(""+total);
		}

        // The changed rules and margins take effect only when the params are set back on the view.
        tvTitle.setLayoutParams(layoutParams);
    	AnimationDrawable actionAnimation  = (AnimationDrawable) imgAnim.getDrawable();
    	
    	if (isLoading) {    		
    		tvCount.setText("0");
    		tvCount.setVisibility(View.GONE);
    		imgAnim.setVisibility(View.VISIBLE);
			actionAnimation.start();
		} else {
			tvCount.setVisibility(View.VISIBLE);
    		imgAnim.setVisibility(View.GONE);
	    	actionAnimation.stop();    		
    	}
    }
	
	 /**
	  * Draws the Groups button. With no connections the title is grey, the count is hidden after
	  * loading, and a tap does nothing. connectionsCount is fixed in the click listener when it is
	  * set, so the listener is replaced each time this runs.
	  */
	 private void initGroupsButton(View btn, String btnTitle, boolean isLoading, int total, final int connectionsCount) {
	    	TextView 	tvTitle  = (TextView) btn.findViewById(R.id.tvTitle);
	    	TextView 	tvCount  = (TextView) btn.findViewById(R.id.tvCount);
	    	ImageView 	imgAnim  = (ImageView) btn.findViewById(R.id.imgAnim);
			
	    	tvTitle.setText(btnTitle);
			
	    	if (connectionsCount == 0) {
	    		tvTitle.setTextColor(getActivity().getResources().getColor(R.color.gray_disabled_text));
	    	} else {
	    		tvTitle.setTextColor(getActivity().getResources().getColor(R.color.white));
	    	}

	    	AnimationDrawable actionAnimation  = (AnimationDrawable) imgAnim.getDrawable();
			
	    	if (isLoading) {    		
	    		tvCount.setText("0");
	    		tvCount.setVisibility(View.GONE);
	    		imgAnim.setVisibility(View.VISIBLE);
				actionAnimation.start();
			} else {
				// Example: 2 groups and 0 connections leaves the count hidden even though its text
				// is "2".
				tvCount.setVisibility(connectionsCount > 0 ? View.VISIBLE : View.GONE);
	    		imgAnim.setVisibility(View.GONE);
	    		tvCount.setText(""+total);
		    	actionAnimation.stop();    		
	    	}

	    	btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (connectionsCount > 0) {
						Vallenia.mainActivity.updateGroupsList();
					}
				}
			});
	    }
	 
	 /**
	  * Sets the title and shows the check image only when setCheck is true.
	  */
	 private void initButtonCheck(View btn, String btnTitle, boolean setCheck) {
		 TextView 	tvTitle  = (TextView) btn.findViewById(R.id.tvTitle);
		 ImageView 	imgCheck = (ImageView) btn.findViewById(R.id.imgCheck);

		 tvTitle.setText(btnTitle);
		 
		 if (setCheck) imgCheck.setVisibility(View.VISIBLE);
		 else imgCheck.setVisibility(View.GONE);
	 }
	 
	 /**
	  * Updates only the check mark; the title stays as it is.
	  */
	 private void updateCheck(View btn, boolean setCheck) {
		 ImageView 	imgCheck = (ImageView) btn.findViewById(R.id.imgCheck);

		 if (setCheck) imgCheck.setVisibility(View.VISIBLE);
		 else imgCheck.setVisibility(View.GONE);
	 }
	 
    // hide the main menu and show the given child fragment over it
    @Override
    public void showFragment(Fragment frg) {
    		// Child screens go into this fragment's own child manager, in the base container.
    		FragmentManager fm = getChildFragmentManager();
        
        this.mainContainer.setVisibility(View.GONE);
        ((BaseFragment)frg).setParentFragment(this);
  	    fm.beginTransaction().add(R.id.baseContainerMainNav, frg).show(frg).commit();
  	  	// Recorded so CustomBackAction can clear it, and handed to the activity as the selected
  	  	// fragment.
  	  	childFragment = (BaseFragment) frg;
  	  	((BaseFragment)frg).parentFragment = this;
  	  	Vallenia.mainActivity.setSelectedFragment(childFragment);
    }

	
	/// setups the main menu for connections, count items, groups and favorites
	private void loadCounters() {
		// Reset before the loaders start, so four fresh replies are needed before the counters are
		// filled.
		this.loadCounter = 0;
		// Rebuilds the buttons first, so Connections and Groups show spinners until setCounters
		// runs.
		initButtons();
		loadConnections();
		loadItems();
		loadGroups();
		loadFavorites();
		// also reload listener
		Vallenia.mainActivity.loadUserListener();
	
	}

    private void loadConnections() {
    	
    	// Connections load on their own thread; setCounters switches to the UI thread before
    	// touching views.
    	Thread aThread = new Thread(new Runnable(){
  		  	@Override
  		  	public void run() {
	    	    final ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
	    	 	
	  	    	ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
	      		    public void  handleValleniaError(String pMessage, Throwable pError) {
	      		    	if (pError instanceof SocketTimeoutException) {
	      	    			ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
	      	    		} else {
	      	    			ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), pMessage);
	      	    		}
	      		    	ValleniaLog.e(pMessage, pError);
	  		    	}
	      		        
	      		    public void handleValleniaStringResponse(String pMethod, String pResponse) {
	      		    	Gson gson 				= new Gson();
	      		    	Type lUserConnectionListType = new TypeToken<List<UserConnection>>(){}.getType();
	      		    	// Replaces the shared connection list that the Watch button, btnAlexa and
	      		    	// setCounters read.
	      		    	Vallenia.userConnectionList 	= gson.fromJson(pResponse, lUserConnectionListType);
	      		    	
	      		    	// Sorted by custom connection name, ignoring case.
	      		    	Collections.sort(Vallenia.userConnectionList, new Comparator<UserConnection>() {
	      		    		@Override
	      		    		public int compare(UserConnection item1, UserConnection item2) {
	      		    		
	      		    			return item1.realmGet$customConnectionName().toLowerCase().compareTo((item2.realmGet$customConnectionName().toLowerCase()));
	      		    		}
	      		    	});
	      			    handleCounterLoadDone();
	  				}
	    	    };
			    
			    comm.getAllConnectionsForUser(listener);
  		  	  }
  		});
    	
  	aThread.start();
    	
    	
    }
    
    /// private method to load items
    private void loadItems(){
    	// Items are requested from the calling thread; any threading is up to the communicator.
    	ValleniaCommunicator 				comm 	 = new ValleniaCommunicator(getActivity());
    	ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
    		    public void  handleValleniaError(String pMessage, Throwable pError) {
    		    	ValleniaLog.e(pMessage, pError);
    		    	
    		    	if (pError instanceof SocketTimeoutException) {
    		    		ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
	    			} else {
	    				ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), pMessage);
	    			}
	    		}
    		        
    		    public void handleValleniaStringResponse(String pMethod, String pResponse) {
    		    	Gson gson 				= new Gson();
    		    	Type lUserItemsListType 	=  new TypeToken<List<UserConnectionObject>>(){}.getType();
    		    	// Replaces the cached items that filterUserItems searches on every category
    		    	// tap.
    		    	Vallenia.userItems 			= gson.fromJson(pResponse, lUserItemsListType);
    		    	
    		    	handleCounterLoadDone();
				}
  	    };
  	    
  	    comm.getUserObjects(listener);
    }
    
    private void loadGroups(){
    	Runnable runner = new Runnable() {
            public void run() {
               	final ValleniaCommunicator comm = getValleniaCommunicator();
               	
               	ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
    	      		    public void  handleValleniaError(String pMessage, Throwable pError) {
    	      		    	if (pError instanceof SocketTimeoutException) {
    		      	    			ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
    		      	    		} else {
    		      	    			ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), pMessage);
    		      	    		}
    	      		    }
    	      		        
    	      		    public void handleValleniaStringResponse(String pMethod, String pResponse) {
    	      		    
    	      		    	// Only GET replies store groups and count toward the four loaders.
    	      		    	if (pMethod.equals("GET")) {
    	      		    		Gson gson = new Gson();
        	      		    	Type lUserGroupsListType = new TypeToken<List<Group>>(){}.getType();
        	      		    	Vallenia.userGroups = gson.fromJson(pResponse, lUserGroupsListType);
        	      		    
        	      		  		handleCounterLoadDone();
    	      		    	}
    	      		    }
               	};
               	
               	comm.getAllGroups(listener);
            	    	
            }
    };
    
    new Thread(runner).start();
    }
    
    private void loadFavorites(){
    	Runnable runner = new Runnable() {
            public void run() {
               	final ValleniaCommunicator comm = getValleniaCommunicator();
               	
               	ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
    	      		    public void  handleValleniaError(String pMessage, Throwable pError) {
    	      		    	if (pError instanceof SocketTimeoutException) {
    		      	    			ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
    		      	    		} else {
    		      	    			ValleniaErrorReporter.showServerErrorMessageToast(getActivity(), pMessage);
    		      	    		}
    	      		    }
    	      		        
    	      		    public void handleValleniaStringResponse(String pMethod, String pResponse) {
    	      		    
    	      		    	if (pMethod.equals("GET")) {
        	      		    	Gson gson 					= new Gson();
        	      		    	Type lUserFavoritesListType = new TypeToken<List<Favorite>>(){}.getType();
        	      		    	// Favorites are stored but not shown on this screen; they count
        	      		    	// toward the four loaders.
        	      		    	Vallenia.userFavorites 			= gson.fromJson(pResponse, lUserFavoritesListType);
        	      		    	
        	      		  		handleCounterLoadDone();
    	      		    	}
    	      		    }
               	};
               	
               	comm.getAllFavorites(listener);
            	    	
            }
    };
    
    new Thread(runner).start();
    	
    	
    }
    
    /**
     * Four loaders report here: connections, items, groups and favorites. Only successful replies
     * count, and groups and favorites count only GET replies. The buttons are filled once all four
     * have arrived, unless the screen has been left by then.
     */
    private void handleCounterLoadDone() {
    	loadCounter++;
    	if (loadCounter >= 4 && isAdded()) {
    		setCounters();
    	}
    }
    
    /**
     * Fills the Connections and Groups buttons with their final counts. The loaders call in from
     * background threads, so the view work is posted to the UI thread.
     */
    private void setCounters() {
    	final View btnConnections   = myView.findViewById(R.id.btnConnections);
		final View btnGroups 		= myView.findViewById(R.id.btnGroups);

    	getActivity().runOnUiThread(new Runnable(){
  		  	@Override
  		  	public void run() {
		    	// A count of 0 switches the Connections button to its "Step One" layout.
		    	initConnectionButton(btnConnections, "Connections", false, Vallenia.userConnectionList.size());

		    	// Passing the connections count also re-arms the Groups click so it opens the list
		    	// only when a connection exists.
		    	initGroupsButton(btnGroups, "Groups", false, Vallenia.userGroups.size(),Vallenia.userConnectionList.size());
  		  	  }
  		});
    }
    

    
    /**
     * Deletes a listener by id on a new thread. On success the activity reloads the user's
     * listeners; on failure an error snackbar shows.
     */
    private void deleteListener(final View btn, final Listener userListenerObj) {
    	Runnable runner = new Runnable(){
	  		  	@Override
	  		  	public void run() {
	            	
	               	final ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
	               	
	               	ValleniaCommunicator.ValleniaResponseListener responseListener = new ValleniaCommunicator.ValleniaResponseListener() {
	             		    public void  handleValleniaError(String pMessage, Throwable pError) {
	             		    	ValleniaLog.e(pMessage, pError);
	             		    	UIUtils.showErrorSnackbar(getActivity(),null,pMessage);
	         	    		 }
	             		        
	             		    public void handleValleniaStringResponse(String pMethod, String pResponse) {
	             		    	Vallenia.mainActivity.loadUserListener();
	             			}
	               	};
	               	comm.deleteListenerForUser(responseListener,userListenerObj.id);
	  		  	}
	    };
	    
	    new Thread(runner).start();
    }
    
    /**
     * Recomputes the three check marks from the listener fields on Vallenia. It looks them up in
     * myView, so it needs the view to exist.
     */
    public  void reloadListeners() {
    	final View btnWatch = myView.findViewById(R.id.btnWatch);
	    final View btnSMS 	= myView.findViewById(R.id.btnSMS);
		final View btnAlexa = myView.findViewById(R.id.btnAlexa);
	    
	    initButtonCheck(btnWatch, "Watch", Vallenia.listenerWatch == null ? false : true);
	    initButtonCheck(btnSMS, "SMS", Vallenia.listenerSMS == null ? false : true);
		initButtonCheck(btnAlexa, "Alexa", Vallenia.listenerAlexa == null ? false: true );
    }

}
