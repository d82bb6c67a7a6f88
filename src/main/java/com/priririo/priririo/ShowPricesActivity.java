/*
 * Shows a price table per TLD in an expandable list, loaded from a remote JSON service each time
 * the screen is created. onCreate sets up the action bar and list, then starts LongOperation with
 * a request address built from two Base64 constants and an MD5 hash of the current date plus the
 * decoded salt. The task downloads the body on a background thread. onPostExecute then parses it
 * into one group per entry of MainActivity.TLDS, each with a child list of plan labels and one of
 * prices, and installs the adapter. The options menu follows SessionManager's login state and is
 * rebuilt on resume and pause.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ShowPricesActivity extends ExpandableListActivity {

	/**
	 * Fixed order of the nine plan keys; it sets the order of child rows under every TLD group and
	 * the keys read from each TLD's JSON object.
	 */
	private static final ArrayList<String> domainPlans = new ArrayList<String>();
	/**
	 * Maps each key in domainPlans to the label shown in the list; all nine keys have an entry, so
	 * translation.get never returns null for them in onPostExecute.
	 */
	private static final HashMap<String, String> translation;
	
    private ExpandableListView expandableListView;
    private SessionManager session;
    
    /**
     * Group labels, filled by setGroupParents only after a successful parse; index i must line up
     * with index i of both child lists.
     */
    private ArrayList<String> parentItems = new ArrayList<String>();

    /**
     * Each element is an ArrayList<String> of labels for one TLD, added in MainActivity.TLDS
     * order; childPriceTexts holds the matching price strings at the same positions.
     */
    private ArrayList<Object> childPlanTexts = new ArrayList<Object>();
	private ArrayList<Object> childPriceTexts = new ArrayList<Object>();
	
	static {
		domainPlans.add("newWithHosting");
		domainPlans.add("newWithoutHosting");
		domainPlans.add("newReseller");
		
		domainPlans.add("renewWithHosting");
		domainPlans.add("renewWithoutHosting");
		domainPlans.add("renewReseller");
		
		domainPlans.add("transferWithHosting");
		domainPlans.add("transferWithoutHosting");
		domainPlans.add("transferReseller");
		// Map between strings and their translation.
        translation = new HashMap<String, String>();
        translation.put("newWithHosting", "Nuevo con Hosting");
        translation.put("newWithoutHosting", "Nuevo sin Hosting");
        translation.put("newReseller", "Nuevo Reseller/Domainer");
        
        translation.put("renewWithHosting", "Renovaciones con Hosting");
        translation.put("renewWithoutHosting", "Renovaciones sin Hosting");
        translation.put("renewReseller", "Renovaciones Reseller/Domainer");
        
        translation.put("transferWithHosting", "Transferencias con Hosting");
        translation.put("transferWithoutHosting", "Transferencias sin Hosting");
        translation.put("transferReseller", "Transferencias Reseller/Domainer");
	}
	
	/**
	 * Decoded in onCreate into the base request address; the hash is appended directly to its end.
	 */
	private String urlBase64 = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL0FQSXMvcHJlY2lvcy5waHA/dmFsaWRhdGlvbj0=";
	/**
	 * Decoded in onCreate and appended to the date before hashing, so the hashed value changes
	 * each day.
	 */
	private String saltBase64 = "b0dmdzdIRiFxU1I5TSVLZQ==";
	
	/**
	 * Menu handed to onCreateOptionsMenu; null until that runs, which is why onResume and onPause
	 * check it.
	 */
	private Menu menu;
	/**
	 * Kept so onDestroy can reach the task's progress dialog.
	 */
	private LongOperation longOperation;

	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		// The title is blanked and the home view hidden; the custom view set below carries the
		// visible text.
		getActionBar().setTitle("              ");
		// findViewById may return null here, and the NullPointerException from setVisibility is
		// then swallowed.
		try {
			View view = findViewById(android.R.id.home);
			view.setVisibility(View.GONE);
		} catch (NullPointerException ex) {
			// the home view may not exist
		}
		
		  // Get the layout inflater to access layouts	
		  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 	
		  
		  
		// Specify the width and height of the custom action bar view
		  ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
		    ActionBar.LayoutParams.WRAP_CONTENT,
		    ActionBar.LayoutParams.WRAP_CONTENT);
		  
		  View actionbarCustom = inflater.inflate(R.layout.custom_prices_actionbar, null);
		  
		  TextView textView = (TextView) actionbarCustom.findViewById(R.id.textView1);
		  
		  // The timestamp is the device's local time when the screen is created, in the default
		  // locale's format, not a time reported by the server.
		  DateFormat dateFormat = DateFormat.getDateTimeInstance();
		  Calendar cal = Calendar.getInstance();
		  String theTime = dateFormat.format(cal.getTime());
		  textView.setText("Precios actualizados: "+theTime);
		  
		  getActionBar().setDisplayShowCustomEnabled(true);
		  getActionBar().setCustomView(actionbarCustom, layoutParams);
		  getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		  
		super.onCreate(savedInstanceState);
		
		// session manager
        session = new SessionManager(getApplicationContext());
		
	    expandableListView = getExpandableListView();
	    expandableListView.setDividerHeight(1);
	    expandableListView.setDivider(new ColorDrawable(Color.rgb(0, 0, 0)));
	    expandableListView.setGroupIndicator(null);
	    expandableListView.setClickable(true);
		
		// Both constants are decoded as UTF-8; if that charset were unsupported, url and salt
		// would stay null.
		byte[] dataUrl = Base64.decode(urlBase64, Base64.DEFAULT);
		byte[] dataSalt = Base64.decode(saltBase64, Base64.DEFAULT);
		String url = null;
		String salt = null;
		try {
			url = new String(dataUrl, "UTF-8");
			salt = new String(dataSalt, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The date key is a two-digit year, month and day joined by dashes; the request is url
		// followed by MD5 of that string immediately followed by the salt, with no separator.
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
		String strDate= sdf.format(new Date());
		Log.d("PRICES", url);
		longOperation = new LongOperation();
		// The task runs asynchronously, so onCreate returns with the list still empty and the
		// progress dialog showing.
		longOperation.execute(url+MD5(strDate+salt));
	}
	
	 public void setCustomAdapter()
	    {
	        // Called only from onPostExecute after all three lists are filled, and the adapter is
	        // passed those lists as they are.
	        MyExpandableAdapter adapter = new MyExpandableAdapter(parentItems, childPlanTexts,childPriceTexts,
	                                                    this.getApplicationContext());
	        adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	        this.expandableListView.setAdapter(adapter);
	        this.expandableListView.setOnChildClickListener(this);
	    }
	 
	   /**
	    * Appends one dotted entry per TLD in the same order onPostExecute used for the child
	    * lists; a second call would add duplicate groups.
	    */
	   public void setGroupParents()
	    {
	        for (String s : MainActivity.TLDS) {
				parentItems.add("."+s);
			}
	    }
	
		/**
		 * Returns the 32-character lowercase hex MD5 of text's bytes in the platform default
		 * charset, or null if MD5 is unavailable.
		 */
		public static String MD5(String text) {
	   	 String lText=null;
	   	 
	    try {
	            MessageDigest md = MessageDigest.getInstance("MD5");
	            byte[] array = md.digest(text.getBytes());
	            StringBuffer sb = new StringBuffer();
	            for (int i = 0; i < array.length; ++i) {
	              // OR with 0x100 forces three hex digits so substring(1,3) keeps a leading zero:
	              // byte 0x0A gives 0x10A, "10a", then "0a"; byte -1 masks to 0xFF, gives "1ff",
	              // then "ff".
	              sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	           }
	            lText=sb.toString();
	    } catch (java.security.NoSuchAlgorithmException e) {
	    }
	    return lText;
	}
		
		@Override
	    public void onStart() {
	            super.onStart();
	            EasyTracker.getInstance(this).activityStart(this);
	    }

	    @Override
	    public void onStop() {
	            super.onStop();
	            EasyTracker.getInstance(this).activityStop(this);
	    }

	    @Override
	    public void onDestroy() {
	            super.onDestroy();
	            // The loading dialog belongs to this screen's window
	            longOperation.pDialog.dismiss();
	    }
	    
	    
		@Override
		public void onResume() {
			super.onResume();
			// Logs 'install' and 'app activate' App Events.
			AppEventsLogger.activateApp(this.getApplicationContext(),
					"YOUR_FACEBOOK_APP_ID");
			
			
			// The stored menu is cleared and re-inflated so it reflects a login or logout made
			// while another screen was in front.
			if (menu != null) {
				menu.clear();
			}
			
			if (session.isLoggedIn()){
				if (menu != null) {
					getMenuInflater().inflate(R.menu.menu_logout, menu);
				}
				
				
			} else {
				if (menu != null) {
					getMenuInflater().inflate(R.menu.main, menu);
				}
			}
		}
	    
		
		@Override
		public void onPause() {
			super.onPause();
			// Same rebuild as onResume, done as the screen leaves the foreground.
			if (menu != null) {
				menu.clear();
			}
			if (session.isLoggedIn()){
				if (menu != null) {
					getMenuInflater().inflate(R.menu.menu_logout, menu);
				}
				
				
			} else {
				if (menu != null) {
					getMenuInflater().inflate(R.menu.main, menu);
				}
			}
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Kept so onResume and onPause can rebuild the items later.
			this.menu = menu; //Setting the received menu to a local variable
			// Inflate the menu; this adds items to the action bar if it is present.
			if (session.isLoggedIn()) {
				getMenuInflater().inflate(R.menu.menu_logout, menu);
			} else {
				getMenuInflater().inflate(R.menu.main, menu);
			}
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
			// The up arrow acts like Back, with the reverse slide animation.
			case android.R.id.home:
				// app icon in action bar clicked; go back
				super.onBackPressed();
				overridePendingTransition(R.anim.right_slide_in,
						R.anim.right_slide_out);
				return true;
			case R.id.profile:
				//GO TO PROFILE
				ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				// A connection still being set up counts as online; with no active network the
				// profile screen is not opened.
				boolean online = activeNetInfo != null
				        && activeNetInfo.isConnectedOrConnecting();
				if (online) {
					Intent intent = new Intent(getApplicationContext(),
							ProfileActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.left_slide_in,
							R.anim.left_slide_out);
				} else {
					Toast toast = Toast.makeText(
							getApplicationContext(), "Compruebe su conexión a Internet",
							Toast.LENGTH_LONG); 
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
				return true;
			case R.id.login:
				//GO TO LOGIN ACTIVITY
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
				return true;
			case R.id.about_us:
				//SHOW THE DIALOG ABOUT US
				AboutDialog dialog = new AboutDialog(ShowPricesActivity.this);
				dialog.show();
				return true;
			case R.id.send_feedback:
				//OPEN A MAIL TO SEND FEEDBACK
				Intent send_feedback = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse("mailto:?subject=" + "|Feedback app Examplehost|" + "&body=" + "" + "&to=" + "feedback@mail.example");
				send_feedback.setData(data); 
				startActivity(send_feedback);
				return true;
			// After logout the main screen is started and this one finished, so Back does not
			// return to this price list.
			case R.id.logout:	
				//CALL TO LOGOUT
				session.logoutUser();
				
				//GO TO MAIN ACTIVITY IN UNLOGGED MODE
				Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent1);
				overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
				finish();
				return true;
			default:
				
				return super.onOptionsItemSelected(item);
			}
		}

		
		/**
		 * doInBackground runs off the main thread while onPreExecute and onPostExecute run on it,
		 * which is why the lists and adapter are touched only in onPostExecute.
		 */
		private class LongOperation  extends AsyncTask<String, Void, Void> {
				// ProgressDialog
	        private ProgressDialog pDialog;
        
	        @Override
	        protected void onPreExecute() {
	        	pDialog = new ProgressDialog(ShowPricesActivity.this);
	            pDialog.setMessage("Espera por favor...");
	            // The dialog blocks the screen until onPostExecute or onDestroy dismisses it. That
	            // happens on success and on failure alike.
	            pDialog.setCancelable(false);
	            pDialog.show();
	            
	        }
	        
	        /**
	         * Written by doInBackground and read by onPostExecute; errorMessage staying null is
	         * the signal that content can be parsed.
	         */
	        private String content;
	        private String errorMessage = null;
	        
	        @Override
	        protected Void doInBackground(String... params) {
	        	BufferedReader reader = null;
				try {
	        		URL url = new URL(params[0]);
	        		URLConnection conn = url.openConnection();
	        		conn.setDoOutput(true);
	        		reader = new BufferedReader(new InputStreamReader(
	        				conn.getInputStream()));
	        		StringBuilder sb = new StringBuilder();
	        		String line = null;	
	        		// Line breaks are dropped as lines are joined; JSON does not need them between
	        		// tokens.
	        		while ((line = reader.readLine()) != null) {
	        			sb.append("" + line);
	        		}
	        		this.content = sb.toString();
	        		
	        	} catch (Exception ex) {
					// Any failure is kept as a message. onPostExecute then closes the dialog
					// and tells the user.
					this.errorMessage = ex.getMessage();
					
	        	} finally {
	        		// reader is still null if opening the connection or stream failed; the
	        		// exception close then throws is swallowed by the inner catch.
	        		try {
	        			reader.close();
	        		} catch (Exception ex) {
	        			
	        		}
	        	}
	        	return null;
	        }
	        
	        @Override
	        protected void onPostExecute(Void unused) {
	        	// NOTE: You can call UI Element here.
	        	String lastTld = "";
	        	if (errorMessage == null) {
	        		try {
	        			// Expected shape: a "data" object holding one object per TLD, each with a
	        			// value for all nine plan keys; values of any JSON type are turned into
	        			// strings.
	        			JSONObject jsonResponse = new JSONObject(this.content);
		        		//get the json container with all the data
	        			JSONObject jsonData = (JSONObject) jsonResponse.get("data");
		        		//ITERATE ALL THE DIFFERENT TLD'S
		        		for (String tld : MainActivity.TLDS) {
		        			//iterate and create a new arrayList for each tld row
		        			ArrayList<String> newChildPlan = new ArrayList<String>();
		        			ArrayList<String> newChildPrice = new ArrayList<String>();
		        			//get the JSONObject for the respective tld
		        			JSONObject tldPrices = (JSONObject) jsonData.get(tld);
		        			lastTld = tld;
		        			for (String plan : domainPlans) {
		        				newChildPlan.add(translation.get(plan));
		        				newChildPrice.add(tldPrices.get(plan)
		        						.toString());
		        				
		        			}
		        			// Child lists are appended inside the loop, so a JSONException partway
		        			// leaves earlier TLDs' lists in place while setGroupParents and
		        			// setCustomAdapter are skipped and the list stays empty.
		        			childPlanTexts.add(newChildPlan);
		        			childPriceTexts.add(newChildPrice);
						}
						
						setGroupParents();
						setCustomAdapter();
	        			
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        			System.out.println(lastTld+"tomo");
					}
	        	} else {
	        		// Every download failure ends here with the same connectivity message,
	        		// whatever the exception was.
	        		Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG).show();
	        	}
				// Close progress dialog
	            pDialog.dismiss();
				
	        }
	}
	
}
