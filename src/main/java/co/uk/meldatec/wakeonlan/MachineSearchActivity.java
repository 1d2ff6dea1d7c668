package co.uk.meldatec.wakeonlan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import co.uk.meldatec.wakeonlan.dialogs.AddDeviceDialogFragment;
import co.uk.meldatec.wakeonlan.search.MachineSearchTask;
import co.uk.meldatec.wakeonlan.ui.colorpicker.ColorPickerSwatch;
import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.widget.WidgetPingService;

/**
 * Activity that searches through a Subnet for devices and lists the MAC addresses of all devices found. 
 */
public class MachineSearchActivity extends BaseActivity {

	
	
	@Override
	@SuppressLint("AppCompatMethod")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_machine_search);
		
		if (findViewById(R.id.toolbar) != null) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
        }

		FragmentManager fragmentManager = getSupportFragmentManager();

	    // A restored or retained fragment is already in the container, so a second one is added
	    // only on a fresh start.
	    if (fragmentManager.findFragmentById(R.id.container) == null) {
	    	fragmentManager.beginTransaction()
	    			.add(R.id.container, SearchFragment.newInstance())
	    			.commit();
	    }
	      
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	    MachineSearchTask searchTask = null;

	    try {
		    // The fragment may be absent or of another type, so the cast and field read can throw.
		    // The exception is logged and searchTask stays null, which skips both the counting and
		    // the cancel below.
		    searchTask = ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container)).searchTask;
	    } catch (Exception ex) {
	    	Log.v("MachineSearchActivity", "Failed to cancel search task.", ex);
	    }
	    
	    try {
	    	// If a search was running, increment the "search_count" int in SharedPreferences
	    	if (searchTask != null && searchTask.searching) {
	    		int value = AppPreferences.getInt(getApplicationContext(), "search_count");
	    		
	    		// -1 is treated as "no count stored yet", so the first counted search saves 1.
	    		if (value == -1) {
	    			value = 0;
	    		}
	    		
	    		value++;
	    		
	    		AppPreferences.saveInt(getApplicationContext(), "search_count", value);
	    	}
	    } catch (Exception ex) {
	    	Log.v("MachineSearchActivity", "Failed to cancel search task.", ex);
	    }

	    // Kept apart from the counting step so a failure to update the preference still lets the
	    // search be cancelled.
	    if (searchTask != null) {
	    	try {
	    		searchTask.cancelSearch();
	    	} catch (Exception ex) {
	    		Log.v("MachineSearchActivity", "Failed to cancel search task.", ex);
	    	}
	    }
	}

	@Override
	public void finish() {
		try {
			((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container)).searchTask.cancelSearch();
		} catch (Exception ex) {
			Log.v("MachineSearchActivity", "Failed to cancel search task.", ex);
		}
		
		super.finish();
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_machine_search, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultFlag = false;
		
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// onBackPressed already tries to cancel the task. The extra cancel here must tolerate
			// a missing fragment or task, which is why failures are only logged.
			onBackPressed();
			
			try {
				((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container)).searchTask.cancelSearch();
			} catch (Exception ex) {
				Log.v("MachineSearchActivity", "Failed to cancel search task.", ex);
			}

			resultFlag = true;
			break;
		case R.id.action_add_manually:
			// A missing "group" extra falls back to 0.
			AddDeviceDialogFragment.newInstance(this, "", getIntent().getLongExtra("group", 0), true).show(getSupportFragmentManager(), "frag");
			resultFlag = true;
			break;
		default:
			resultFlag = super.onOptionsItemSelected(item);
			break;
		}
		
		return resultFlag;
	}

	
	
	
	
	
	
	
	  public static class SearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener  {
		  
	      MachineSearchTask searchTask = null;
	      
	      // SQLITE DATABASE VARIABLES
	      Cursor cursor = null;
	      SimpleCursorAdapter adapter = null;
	     
	      // UI Views
	      TextView emptyView;
	      View rootView;
	      ListView listView;
	      SwipeRefreshLayout refreshLayout;
	      
	      
	      public static SearchFragment newInstance() {
	          SearchFragment myFragment = new SearchFragment();
	          // The fragment is retained across configuration changes, so searchTask, cursor and
	          // adapter survive while the views are rebuilt. onCreateView must therefore rebind
	          // the running task to the new views.
	          myFragment.setRetainInstance(true);

	          return myFragment;
	      }


	      public SearchFragment() {}
	      
	      
	      
	      /**
	       * Method that adds an empty ListView to show if no search results are found.
	       */
	      private void addEmptyView() {
	    	  // Add empty view to display if there are no items in the list
		      ViewGroup emptyViewParent = (ViewGroup) listView.getParent();
		      emptyView = (TextView) getLayoutInflater(null).inflate(R.layout.empty_refresh_textview, emptyViewParent, false);
		      emptyViewParent.addView(emptyView);
		      listView.setEmptyView(emptyView);
	      }

	      
	      @Override
	      public View onCreateView(LayoutInflater inflater, ViewGroup container,
	              Bundle savedInstanceState) {

	    	  rootView = inflater.inflate(R.layout.fragment_machine_search, container, false);
	    	  
	          if (rootView == null) {
	              return null;
	          }
	          
	          // Instantiate views
	          listView = (ListView) rootView.findViewById(R.id.list);
	          refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
	          
	          // Set SwipeRefreshLayout params
				// Set progress view offset to match height of ActionBar
				TypedValue typedValue = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
				refreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typedValue.resourceId));
				// Enable Pull to refresh
				refreshLayout.setEnabled(true);
				refreshLayout.setOnRefreshListener(this);
				// Set the color of the progress circle
				refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colour_accent));
	          
	          cursor = DatabaseHelper.getInstance(getActivity()).getSearchCache();
	          cursor.moveToFirst();

	          // If there is data from a previous search, set up the adapter
	          if (cursor != null && cursor.getCount() != 0) {
	        	  setupAdapter();
	          }
	          
	          // If there is no Header on the ListView, add the hint for the first few searches
	          if (listView.getHeaderViewsCount() == 0 && cursor.getCount() != 0) {
	        	  //  Show the "Make sure this is your machine..." message
			        int val = AppPreferences.getInt(getActivity(), "search_count");
			        
					// The hint header appears only while 1 to 4 searches have been counted, so it
					// stops after the first few runs.
					if (val > 0 && val < 5) {
						
						View header = ((LayoutInflater) getActivity().
								getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_machine_search_hint, null);
						
						// Set the machineId to be blank
						((ColorPickerSwatch) header.findViewById(R.id.list_item_machine_id)).setColor(Color.WHITE);
						// Add view to the ListView. If it's already attached, an exception will be thrown, so catch it and ignore
						try {
							// Header exceptions are swallowed, so a failed add leaves the list
							// without the hint and no error is reported.
							listView.addHeaderView(header);
						} catch (Exception ex) {}
					}
	          }
	          
	          listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
	          
	          // The adapter is still null when the search cache was empty. onResume calls
	          // setupAdapter, which creates it and attaches it to the list.
	          listView.setAdapter(adapter);
	          listView.setOnItemClickListener(this);
	          
	          addEmptyView();
	          
	          // Listen for changes to ListView scrolling
	          listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Runs only when there is at least one real result row besides the header.
					if (listView.getCount() - listView.getHeaderViewsCount() > 0) {
						View child = listView.getChildAt(0);
		                
		                if (child != null) {
		                	// Pull-to-refresh is allowed only while the first visible child's top
		                	// is at or below 0, meaning the list is scrolled to the top, and no
		                	// search is running.
		                	int top = listView != null && listView.getChildCount() != 0 ? child.getTop() : 0;
		                    // will be -1 while a search is running
		                    int isOnTop = searchTask != null && searchTask.searching ? -1 : top;
		                    refreshLayout.setEnabled(isOnTop >= 0);
		                } else {
		                	refreshLayout.setEnabled(false);
		                }
					}

				}
			});
	          
	          // A search task exists; rebind it to the new views
	          if (searchTask != null) {
	        	searchTask.bindViews(rootView, adapter);

	      		// Posted so setRefreshing runs after the layout has been laid out; the indicator
	      		// is applied once the view is attached.
	      		refreshLayout.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				refreshLayout.setRefreshing(searchTask.searching);
	    			}
	    		});
	      		
	      		if (searchTask.searching) {
	      			((TextView) rootView.findViewById(R.id.no_machines)).setText(getActivity().getString(R.string.search_no_machines1));
	      		} else {
	      			((TextView) rootView.findViewById(R.id.no_machines)).setText(getActivity().getString(R.string.search_no_machines_finished));
	      		}
	          }

	          return rootView;
	      }
	      
	      
	      
		@Override
		public void onRefresh() {
			startSearch();
		}


		/////////////////////////////////////////////////////////////////
		////ADAPTER METHODS//////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////
		
		private void setupAdapter() {
	    	// The to-be-bound columns in the cursor
	          String[] from = new String[] {
	        	  "Name", "MAC"
	          };
	          
	          // The views we want to bind the columns to
	          int[] to = new int[] {
	        		  android.R.id.text1, android.R.id.text2
	          };
	          
	        // Setup the adapter
	          if (adapter == null) {
	        	  // Flags 0 turn off automatic requery. New data arrives only through
	        	  // changeCursor.
	        	  adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_machine_search, cursor, from, to, 0);
	        	  
	        	  // Setup the binder
			  		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
						
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							
							if (view != null) {
								// If the name is the same as the IP, show only the IP
								// Otherwise, show the name followed by the IP
								if (view.getId() == android.R.id.text1) {
									String name = cursor.getString(cursor.getColumnIndex("Name"));
									String ip = cursor.getString(cursor.getColumnIndex("IP"));

									if (name.equals(ip))
										((TextView) view).setText(ip);
									else
										((TextView) view).setText(name + " (" + ip + ")");
								} else if (view.getId() == android.R.id.text2) {
									((TextView) view).setText(cursor.getString(cursor.getColumnIndex("MAC")));
								}
							}
							
							// Returning true tells the adapter every bound view was handled here,
							// including any view that is neither text1 nor text2.
							return true;
						}
					});
			  		
	        	  listView.setAdapter(adapter);
	          } else {
	        	  // changeCursor closes the previous cursor. Code must not keep using an older
	        	  // cursor after this call.
	        	  adapter.changeCursor(cursor);
	          }
	    }
		
		
		
		/////////////////////////////////////////////////////////////////
		////RECEIVER, ON_CLICK AND LIFECYCLE METHODS/////////////////////
		/////////////////////////////////////////////////////////////////
	      /**
	       * BroadcastReceiver for the local REFRESH and FINISHED broadcasts of a search
	       */
	      BroadcastReceiver receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					// Each REFRESH or FINISHED broadcast reloads the whole search cache, rather
					// than appending rows.
					cursor = DatabaseHelper.getInstance(getActivity()).getSearchCache();
			        adapter.changeCursor(cursor);
			        
			        if (searchTask != null) {
						refreshLayout.setRefreshing(searchTask.searching);
					}
			        
			        // If search finished, save it as another run
					if (intent.getAction().equals("FINISHED") && listView.getCount() > 0) {
						int value = AppPreferences.getInt(getActivity(), "search_count");
			    		
			    		if (value == -1) {
			    			value = 0;
			    		}
			    		
			    		value++;
			    		
			    		AppPreferences.saveInt(getActivity(), "search_count", value);
					}
				}
			};
	      
			@Override
			public void onResume() {
				LocalBroadcastManager lbm;
				IntentFilter intentFilter;
				
				super.onResume();
				
				// Setup the intent filter the receiver will watch out for
				intentFilter = new IntentFilter();
				intentFilter.addAction("REFRESH");
				intentFilter.addAction("FINISHED");
				
				// Register receiver to listen for LocalBroadcasts
				lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
				// The receiver is active only between onResume and onPause. Broadcasts sent while
				// paused are lost, so the cache is re-read below to catch up.
				lbm.registerReceiver(receiver, intentFilter);

				// Pull latest cursor data from DB
				cursor = DatabaseHelper.getInstance(getActivity()).getSearchCache();
				// Setup adapter with latest cursor data
				setupAdapter();

				if (searchTask != null) {
					refreshLayout.setRefreshing(searchTask.searching);
				} else {
					refreshLayout.setRefreshing(false);
				}

				// The widget ping alarm is stopped while this screen is visible and rescheduled in
				// onPause.
				WidgetPingService.cancelAlarm(getActivity());
			}

			@Override
			public void onPause() {
				super.onPause();
				
				WidgetPingService.scheduleUpdate(getActivity());

				// Unregister any LocalBroadcasts on Pause
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
			}
	      
			public void startSearch() {
				if (searchTask != null) {
					// searching is cleared before cancelling, so the scroll listener and refresh
					// indicator stop treating the old task as running.
					searchTask.searching = false;
					searchTask.cancel(true);
				}
				
				// Clear any previous searches from the database
				DatabaseHelper.getInstance(getActivity()).clearSearchCache();
				
				// Reload the now empty search cache
				cursor = DatabaseHelper.getInstance(getActivity()).getSearchCache();
				// Clear previous search from adapter
				setupAdapter();

				// Start a machine search bound to these views
				searchTask = new MachineSearchTask(rootView, adapter);

				// From Honeycomb on, execute() runs AsyncTasks one at a time. A thread pool lets
				// the search run without waiting for other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					searchTask.execute();
				
				// Mark the adapter as invalidated so that it gets refreshed with the new results
				adapter.notifyDataSetInvalidated();
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// If the hint was clicked, ignore it. Otherwise deduct the number of HeaderViews from position
				if (listView.getHeaderViewsCount() == 0 || position != 0) {
					// Converts the list position to an adapter position. For example, with 1
					// header, list position 3 maps to adapter item 2.
					position = position - listView.getHeaderViewsCount();

					Cursor cursor = (Cursor) adapter.getItem(position);

					if (cursor != null) {
						String deviceName = cursor.getString(cursor.getColumnIndex("Name"));
						String ip = cursor.getString(cursor.getColumnIndex("IP"));
						String mac = cursor.getString(cursor.getColumnIndex("MAC"));

						// Rows without an IP never open the add dialog.
						if (ip != null) {
							// Opens the add dialog prefilled from the clicked row. Port "9" is the
							// default Wake-on-LAN port.
							AddDeviceDialogFragment.newInstance(
									// Machine name
									deviceName,
									// MAC Address
									mac,
									// IP Address
									ip,
									// Broadcast Address
									NetworkUtils.getBroadcastAddress(),
									// Default Port
									"9",
									"",
									getActivity().getIntent().getLongExtra("group", 0))

									.show(getActivity().getSupportFragmentManager(), "dialogfrag");
						}
					}
				}
			}
	  }
}
