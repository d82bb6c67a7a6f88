/*
 * Runs the home screen of a domain search: the user types a name, toggles extension buttons and
 * starts a search that does a WHOIS lookup for each selected extension, loads a price table and
 * opens the results screen with both. The toggle methods write buttonStates and the TextWatcher
 * writes validDomain; the search button and the Enter key read both before starting LongOperation
 * on a background thread. LongOperation fills the two price maps on the activity and shares the
 * progress Dialog with onDestroy. Startup also registers with Google Cloud Messaging once per app
 * version, and stores the ID only after the backend answers with JSON. The options menu is cached
 * and rebuilt on resume and pause to match the login state held by SessionManager.
 */
package com.priririo.priririo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.priririo.whois.Whois;
import com.priririo.whois.WhoisInfoParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the inflate call in onCreate that passes a null parent for the
 * custom action bar view.
 */
@SuppressLint("InflateParams")
public class MainActivity extends ActionBarActivity 
{
	/**
	 * Passed to AppEventsLogger.activateApp on every onResume.
	 */
	final static String facebookAppId = "YOUR_FACEBOOK_APP_ID";
	
	static String domainPattern = "(http(s)?\\:\\/\\/)?(www\\.)?+([a-zA-Z0-9][a-zA-Z0-9-]{1,61}[a-zA-Z0-9]$)";
	
	/**
	 * COM through XXX are bound in onCreate, and each has a toggle method below that flips its
	 * colors and its entry in buttonStates.
	 */
	private Button COM, COMMX, MX, NET,
				   ORG, ORGMX, BIZ, TV,
				   INFO, NETMX, US,
				   NAME, EU, CC,
				   MOBI, WS, ME,
				   IN, ASIA, CO,
				   PRO, XXX, XYZ,
				   WEBSITE, ONLINE, TECH;
	
	private Button search, logIn, profile;
	
	private EditText findDomain;
	
	private LinearLayout mLinearLayout;
	
	private RelativeLayout mLinearLayoutHeader;
	
	/**
	 * Written only by domainChecker and read by the search button and the Enter handler; it starts
	 * false, so an untouched field cannot start a search.
	 */
	boolean validDomain = false;
	
	static TextWatcher domainChecker;
	
	/**
	 * Keys are extension suffixes without a leading dot, such as "com.mx", and each is appended
	 * after "." to the typed name. Every key that a toggle method reads must be present, because
	 * get() on a missing key returns null and unboxing it throws NullPointerException.
	 */
	private HashMap<String, Boolean> buttonStates;
	
	private ImageView listArrows;
	
	public final static String EXTRA_MESSAGE = "message";
	/**
	 * Key of the stored GCM registration ID inside the preferences returned by getGCMPreferences.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key of the versionCode that was current when the registration ID was stored;
	 * getRegistrationId compares it with the running version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
     * Tag used on log messages.
     */
    static final String TAG = "GCM";
    
    /**
     * Substitute your own sender ID here.
     */
    private static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Filled from preferences by getRegistrationId, or by gcm.register on the background thread,
     * and then read by sendRegistrationIdToBackend.
     */
    private String regid;

	private SessionManager session;
	
	/**
	 * Null until onCreateOptionsMenu caches it, so every menu rebuild in onResume and onPause is
	 * guarded.
	 */
	private Menu menu = null;
	
	private GoogleCloudMessaging gcm = null;
	
	/**
	 * Base64 text of the base URL for the price request; LongOperation decodes it and appends the
	 * daily token and "&buy=0".
	 */
	private String uri = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL0FQSXMvcHJlY2lvcy5waHA/dmFsaWRhdGlvbj0=";
	
	/**
	 * Both maps are rebuilt by each LongOperation run, keyed by every entry of TLDS, and sent as
	 * extras to the results screen.
	 */
	private HashMap<String, BigDecimal> normalPrices,
									domainerAndResellerPrices;
	
	/**
	 * A single progress dialog reused by every search; onDestroy dismisses it and sets it to null,
	 * which is why onPostExecute checks for null.
	 */
	private ProgressDialog Dialog;
	
	/**
	 * Preferences file that holds only the "my_first_time" flag for the help popup.
	 */
	final String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Base64 text that is decoded and appended to the formatted date before hashing, giving the
	 * daily validation token used by every request here.
	 */
	private String salt = "b0dmdzdIRiFxU1I5TSVLZQ==";
	
	/**
	 * Base64 text of the base URL for registration requests, decoded in
	 * sendRegistrationIdToBackend.
	 */
	private String registrationGCMUrl = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL0FQSXMvQ2xpY2syQnV5UmVnaXN0ZXIucGhwP3ZhbGlkYXRpb249";
	
	// list of all supported TLDs
	final static List<String> TLDS = new ArrayList<String>();
	
	/**
	 * Order matters only for price parsing: LongOperation reads one entry of the response's "data"
	 * object per element, so any TLD missing from that object turns the whole search into the
	 * price error.
	 */
	static 
	{
		TLDS.add("com.mx");
		TLDS.add("com");
		TLDS.add("net");
		TLDS.add("mx");
		TLDS.add("org.mx");
		TLDS.add("org");
		TLDS.add("biz");
		TLDS.add("net.mx");
		TLDS.add("edu.mx");
		TLDS.add("gob.mx");
		TLDS.add("tv");
		TLDS.add("info");
		TLDS.add("us");
		TLDS.add("name");
		TLDS.add("eu");
		TLDS.add("cc");
		TLDS.add("mobi");
		TLDS.add("ws");
		TLDS.add("in");
		TLDS.add("asia");
		TLDS.add("co");
		TLDS.add("xxx");
		TLDS.add("pro");
		TLDS.add("me");
		TLDS.add("xyz");
		TLDS.add("website");
		TLDS.add("online");
		TLDS.add("tech");
	}
	
	/**
	 * Builds the action bar and views, wires every listener, may show the first-run popup, and
	 * finally starts GCM registration if Play Services is usable.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		
		// The custom view set below takes the place of the standard title and up arrow.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// No visible icon for the action bar
		if (findViewById(android.R.id.home) != null) 
		{
			findViewById(android.R.id.home).setVisibility(View.GONE);
		}
		
		// The custom bar is inflated with no parent and attached through setCustomView with
		// centered WRAP_CONTENT params, so its size comes from its own content.
		LayoutInflater inflator = (LayoutInflater) this
			    .getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View v = inflator.inflate(R.layout.custom_actionbar, null);
		
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
			    ActionBar.LayoutParams.WRAP_CONTENT,
			    ActionBar.LayoutParams.WRAP_CONTENT,
			    Gravity.CENTER);
		
		// Show the custom action bar view
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(v, params);
		// A transparent drawable hides the icon on versions where android.R.id.home is not found.
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));	

		// Must come before any findViewById on the layout's own IDs, or those lookups return null.
		setContentView(R.layout.activity_main);
		
		((TextView)findViewById(R.id.seccionMenu)).setText("INICIO");
		
		// Holds the login state that decides which of logIn and profile shows, here and on every
		// resume and pause.
		session = new SessionManager(getApplicationContext());

		COM = (Button) findViewById(R.id.com);
		COMMX = (Button) findViewById(R.id.comMx);
		MX = (Button) findViewById(R.id.mx);
		NET = (Button) findViewById(R.id.net);
		ORG = (Button) findViewById(R.id.org);
		ORGMX = (Button) findViewById(R.id.orgMx);
		BIZ = (Button) findViewById(R.id.biz);
		TV = (Button) findViewById(R.id.tv);
		INFO = (Button) findViewById(R.id.info);
		NETMX = (Button) findViewById(R.id.netMx);
		US = (Button) findViewById(R.id.us);
		NAME = (Button) findViewById(R.id.name);
		EU = (Button) findViewById(R.id.eu);
		CC = (Button) findViewById(R.id.cc);
		MOBI = (Button) findViewById(R.id.mobi);
		WS = (Button) findViewById(R.id.ws);
		ME = (Button) findViewById(R.id.me);
		IN = (Button) findViewById(R.id.in);
		ASIA = (Button) findViewById(R.id.asia);
		CO = (Button) findViewById(R.id.co);
		PRO = (Button) findViewById(R.id.pro);
		XXX = (Button) findViewById(R.id.xxx);
		
		mLinearLayout = (LinearLayout) findViewById(R.id.expandable);
		mLinearLayoutHeader= (RelativeLayout) findViewById(R.id.header);
		
		search = (Button) findViewById(R.id.search);
		findDomain = (EditText) findViewById(R.id.find_domain);
		
		listArrows = (ImageView)findViewById(R.id.list_arrows);

		// Every extension starts unselected, so a search needs at least one toggle tap first.
		buttonStates = new HashMap<String, Boolean>();
		buttonStates.put("com", false);
		buttonStates.put("net", false);
		buttonStates.put("mx", false);
		buttonStates.put("org.mx", false);
		buttonStates.put("org", false);
		buttonStates.put("com.mx", false);
		buttonStates.put("biz", false);
		buttonStates.put("net.mx", false);
		buttonStates.put("tv", false);
		buttonStates.put("info", false);
		buttonStates.put("us", false);
		buttonStates.put("name", false);
		buttonStates.put("eu", false);
		buttonStates.put("cc", false);
		buttonStates.put("mobi", false);
		buttonStates.put("ws", false);
		buttonStates.put("in", false);
		buttonStates.put("asia", false);
		buttonStates.put("co", false);
		buttonStates.put("xxx", false);
		buttonStates.put("pro", false);
		buttonStates.put("me", false);
		buttonStates.put("xyz", false);
		buttonStates.put("website", false);
		buttonStates.put("online", false);
		buttonStates.put("tech", false);

		final String boldFontPath = "fonts/Montserrat-Bold.ttf";
		final String regularFontPath = "fonts/Montserrat-Regular.ttf";
		final Resources resources = getResources();

		// Starts collapsed; the header listener uses GONE as its test for "closed", so this sets
		// the first tap to expand.
		mLinearLayout.setVisibility(View.GONE);
		
		mLinearLayoutHeader.setOnClickListener(new OnClickListener()
		{		
			@Override
			public void onClick(View v) 
			{
				// During a collapse animation the view stays VISIBLE until the animation ends, so
				// a tap in that window runs collapse again from the current height.
				if (mLinearLayout.getVisibility() == View.GONE)
				{
					expand();
					listArrows.setImageDrawable(resources.getDrawable(R.drawable.less));
				}
				else
				{
					collapse();
					listArrows.setImageDrawable(resources.getDrawable(R.drawable.more));
				}
			}
		});
		
		Typeface btf = Typeface.createFromAsset(getAssets(), boldFontPath);
		Typeface rtf = Typeface.createFromAsset(getAssets(), regularFontPath);
		
		COM.setTypeface(rtf);
		COMMX.setTypeface(rtf);
		MX.setTypeface(rtf);
		NET.setTypeface(rtf);
		ORG.setTypeface(rtf);
		ORGMX.setTypeface(rtf);
		BIZ.setTypeface(rtf);
		TV.setTypeface(rtf);
		INFO.setTypeface(rtf);
		NETMX.setTypeface(rtf);
		US.setTypeface(rtf);
		NAME.setTypeface(rtf);
		EU.setTypeface(rtf);
		CC.setTypeface(rtf);
		MOBI.setTypeface(rtf);
		WS.setTypeface(rtf);
		ME.setTypeface(rtf);
		IN.setTypeface(rtf);
		ASIA.setTypeface(rtf);
		CO.setTypeface(rtf);
		PRO.setTypeface(rtf);
		XXX.setTypeface(rtf);
		
		search.setTypeface(btf);
		findDomain.setTypeface(rtf);
		
		logIn = (Button) findViewById(R.id.log_in);
		profile = (Button) findViewById(R.id.profile);
		
		Button promos = (Button) findViewById(R.id.promotions);
		
		logIn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.left_slide_in,R.anim.left_slide_out);			    
			}
		});
		
		profile.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A null active network counts as offline; a connection that is still being set up
				// counts as online.
				boolean isConnected;
				
				// Check if the device is connected to the Internet
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				isConnected = activeNetwork != null &&
						        activeNetwork.isConnectedOrConnecting();
						
				if(isConnected)
				{
					// ProfileActivity opens only with a network; offline, a toast is shown and
					// nothing is started.
					Intent next = new Intent(getApplicationContext(), ProfileActivity.class);
					
					startActivity(next);
					overridePendingTransition(R.anim.left_slide_in,R.anim.left_slide_out);
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});
		
		// INVISIBLE rather than GONE keeps the hidden button's space in the layout, so swapping
		// the two does not move other views.
		if (session.isLoggedIn())
		{	
			logIn.setVisibility(View.INVISIBLE);
			profile.setVisibility(View.VISIBLE);
		}
		else
		{
			logIn.setVisibility(View.VISIBLE);	
			profile.setVisibility(View.INVISIBLE);
		}

		// Opens NewsActivity behind the same connectivity check as the profile button.
		promos.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isConnected;
				
				// Check if the device is connected to the Internet
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				isConnected = activeNetwork != null &&
						        activeNetwork.isConnectedOrConnecting();
						
				if(isConnected)
				{
					Intent i = new Intent(getApplicationContext(), NewsActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.left_slide_in,R.anim.left_slide_out);			    
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			} 
		});
		
		Button prices = (Button) findViewById(R.id.prices);
		
		// Runs after every edit and sets validDomain from domainPattern: text such as "ejemplo"
		// turns green and enables search, "ejemplo.com" turns red because the pattern allows no
		// inner dot. Both branches set the same backgrounds, so only the text color shows the
		// result.
		domainChecker = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				if (s.toString().matches(domainPattern))
				{
					findDomain.setTextColor(Color.rgb(38, 174, 144));
					findDomain.setBackgroundResource(R.drawable.search_act);
					search.setBackgroundResource(R.drawable.search_button);
					
					validDomain = true;
				}
				else
				{
					findDomain.setTextColor(Color.rgb(205, 66, 55));
					findDomain.setBackgroundResource(R.drawable.search_act);
					search.setBackgroundResource(R.drawable.search_button);
			
					validDomain = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
		};
		
		findDomain.addTextChangedListener(domainChecker);
		
		// Checks run in a fixed order: network first, then a valid name, then at least one
		// selected extension; only when all pass does LongOperation start, and each failure shows
		// its own toast.
		search.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isConnected;
				
				// Check if the device is connected to the Internet
				ConnectivityManager cm =
						        (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);

						    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						    isConnected = activeNetwork != null &&
						        activeNetwork.isConnectedOrConnecting();
						
				if(isConnected)
				{
					if (validDomain)
					{
						// Stops at the first selected extension; printing happens only for entries
						// visited before that point.
						Iterator<Entry<String, Boolean>> it = 
								buttonStates.entrySet().iterator();

						// true if at least one extension is selected
						boolean band = false;

						while (it.hasNext()) 
						{
							Entry<String,Boolean> pair = it.next();
							System.out.println(pair.getKey() + " " + pair.getValue());

							if (pair.getValue())
							{
								band = true;

								break;
							}
						}

						// The lookups and price download do network I/O, so they run in
						// LongOperation rather than on the UI thread.
						if (band)
						{
							// Performing the search in BACKGROUND
							new LongOperation().execute();
						}
						else
						{
							Toast toast = Toast.makeText(getApplicationContext(), "Seleccione mínimo una extensión", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();			
						}
					}
					else
					{
						Toast toast = Toast.makeText(getApplicationContext(), "Escribe un nombre de Dominio válido. Sin esp" +
								"acios y sin caracteres especiales", Toast.LENGTH_LONG);

						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show(); 
					}
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});

		// Opens ShowPricesActivity behind the same connectivity check as the other navigation
		// buttons.
		prices.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isConnected;
				
				// Check if the device is connected to the Internet
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				isConnected = activeNetwork != null &&
						        activeNetwork.isConnectedOrConnecting();
									
				if(isConnected)
				{
					Intent next = 
							new Intent(getApplicationContext(), ShowPricesActivity.class);
									
					startActivity(next);
					overridePendingTransition(R.anim.left_slide_in,R.anim.left_slide_out);
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});
		
		// Get preference
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// I use this boolean for first time users, should return true only in the first time
		if (settings.getBoolean("my_first_time", true)) 
		{
		
		// Show a help popup on the first launch
		findDomain.post(new Runnable() {
    		@Override
    		public void run() 
    		{
    			
    			// Runs from a Runnable posted to findDomain, so the popup is anchored to the field
    			// after onCreate returns instead of during it. A missing "my_first_time" key reads
    			// as true, so it shows on first launch only.
    			ChromeHelpPopup chromeHelpPopup = new ChromeHelpPopup(MainActivity.this, "Busca tu dominio");
    			chromeHelpPopup.show(findDomain);
    		}
    	});
		// Clears the flag at once with commit, so the popup will not return even if the activity
		// is rebuilt before it is dismissed.
		settings.edit().putBoolean("my_first_time", false).commit();
		}
		
		// Gives the Enter key the same checks and the same search as the search button, for
		// keyboards that send a key event.
		findDomain.setOnKeyListener(new OnKeyListener()
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		    	boolean isConnected;
				
				// Check if the device is connected to the Internet
				ConnectivityManager cm =
						        (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);

						    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						    isConnected = activeNetwork != null &&
						        activeNetwork.isConnectedOrConnecting();
						
				if(isConnected)
				{
			        // Only the key-down of Enter starts a search; the matching key-up falls
			        // through to return false.
			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
			        {   
			        	if (validDomain)
						{
							Iterator<Entry<String, Boolean>> it = 
									buttonStates.entrySet().iterator();

							// true if at least one extension is selected
							boolean band = false;

							while (it.hasNext()) 
							{
								Entry<String,Boolean> pair = it.next();
								System.out.println(pair.getKey() + " " + pair.getValue());

								if (pair.getValue())
								{
									band = true;

									break;
								}
							}

							if (band)
							{
								// Performing the search in BACKGROUND
								new LongOperation().execute();
							}
							else
							{
								Toast toast = Toast.makeText(getApplicationContext(), "Seleccione mínimo una extensión", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
								toast.show();			
							}
						}
						else
						{
							Toast toast = Toast.makeText(getApplicationContext(), "Escribe un nombre de Dominio válido. Sin esp" +
									"acios y sin caracteres especiales", Toast.LENGTH_LONG);

							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show(); 
						}
						
			        	// The Enter press is marked as handled so the field does not also process
			        	// it.
			        	return true;
			        }
				}
				else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					// Offline, Enter shows the toast but returns false, so the event still goes on
					// to the field.
					Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
		        
		        return false;
		    }
		});
		
		// Created once here so that onPreExecute can reuse it on every search.
		Dialog = new ProgressDialog(this);
		
		// Check device for Play Services APK. If check succeeds, proceed with GCM registration.
	    if (checkPlayServices()) 
	    {
	        gcm = GoogleCloudMessaging.getInstance(this);
	        // An empty result means either no stored ID or an ID saved under a different app
	        // version; both trigger a fresh registration.
	        regid = getRegistrationId(getApplicationContext());

	        if (regid.isEmpty()) 
	        {
	            registerInBackground();
	        }
	    } 
	    else 
	    {
	        Log.i(TAG, "No valid Google Play Services APK found.");
	    }
	}
	
	/**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() 
    {
        // Any result other than SUCCESS makes this return false, so onCreate skips GCM entirely.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean result = true;
        
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                // Recoverable errors get the Play Services dialog so the user can install or
                // enable the APK.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                // Unrecoverable errors close the activity.
                finish();
            }
            
            result = false;
        }
        else
        {
        	result = true;
        }
        
        return result;
    }
	
	private void expand()
	{
		//set Visible
		mLinearLayout.setVisibility(View.VISIBLE);
		
		// UNSPECIFIED specs let the list measure its natural height with no parent limit; that
		// height is the animation's target.
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		
		mLinearLayout.measure(widthSpec, heightSpec);
		
		// Animates layout height from 0 up to the measured height; the list was made VISIBLE above
		// so it takes part in layout while growing.
		ValueAnimator mAnimator = slideAnimator(0, mLinearLayout.getMeasuredHeight());
		mAnimator.start();
	}

	private void collapse() 
	{
		// Starts from the height currently on screen, so a list still part-way open collapses from
		// where it is.
		int finalHeight = mLinearLayout.getHeight();
		
		ValueAnimator mAnimator = slideAnimator(finalHeight, 0);
		
		mAnimator.addListener(new Animator.AnimatorListener()
		{
			// Setting GONE at the end keeps the header listener's GONE test correct for the next
			// tap.
			public void onAnimationEnd(Animator animator)
			{
				//Height=0, but it set visibility to gone
				mLinearLayout.setVisibility(View.GONE);
			}
			
			public void onAnimationStart(Animator animator){}
			public void onAnimationCancel(Animator animator){}
			public void onAnimationRepeat(Animator animator){}
		});
		
		mAnimator.start();
	}
	
	 /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context)
    {
        // Reads from the preferences file named after this class, kept apart from the first-run
        // flag in PREFS_NAME.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        
        if (registrationId.isEmpty()) 
        {
            Log.i(TAG, "Registration not found.");
            
            return "";
        }
        
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, so an ID saved without a version is
        // treated as stale unless versionCode equals that value.
        int currentVersion = getAppVersion(context);
        
        if (registeredVersion != currentVersion)
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) 
    {
        // The registration ID is persisted in shared preferences
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) 
    {
        try 
        {
            // Flags 0 request only basic package info, which is enough for versionCode.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            return packageInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            // Turns the checked exception into an unchecked one, which propagates into whichever
            // caller runs this, including the background registration.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
	/**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() 
    {
        // gcm.register and the backend request both block, so they run on an AsyncTask thread; the
        // fields gcm and regid are written from that thread.
        new AsyncTask<Void, Void, String>() 
        {
        	private JSONObject response;
            @Override
            protected String doInBackground(Void... params) 
            {
                String msg = "";
                
                try 
                {
                    // gcm is normally created in onCreate; this creates it if it is still null.
                    if (gcm == null) 
                    {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this.getApplicationContext());
                    }
                    
                    // Blocks until GCM returns an ID for SENDER_ID; an IOException skips both the
                    // backend call and storage, so the next launch registers again.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    
                    // Send the registration ID to the server
                    response = sendRegistrationIdToBackend();

                    // Persist the regID once the backend has it - no need to register again.
                    if (response != null)
                    {
                        // The ID is saved only when the backend returned parseable JSON; otherwise
                        // regid lives only in memory and the next onCreate repeats registration.
                        storeRegistrationId(MainActivity.this.getApplicationContext(), regid);
                    }
                } 
                catch (IOException ex) 
                {
                    // The message built here is returned but onPostExecute does nothing with it.
                    msg = "Error :" + ex.getMessage();
                }
                
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) 
            {
            }
        }.execute(null, null, null);
    }
	
	/**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) 
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The version saved with the ID is what getRegistrationId later compares against.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because this runs on the
        // background thread.
        editor.commit();
    }

    
    /**
     * Send the registration ID, User ID (Android ID) and the App Version
     * to the backend.
     */
	private JSONObject sendRegistrationIdToBackend() 
    {
        try
        {
    		// Both Base64 values are decoded as UTF-8 on each call; the second becomes the suffix
    		// hashed with the date.
    		byte[] data_ = Base64.decode(registrationGCMUrl, Base64.DEFAULT);
    		String text_ = new String(data_, "UTF-8");
    		
    		byte[] data = Base64.decode(salt, Base64.DEFAULT);
    		String text = new String(data, "UTF-8");
    		
        	URL url = null;
        	
        	// The token is MD5 of the date as "yy-MM-dd" (two-digit year, month and day,
        	// hyphen-separated) followed by the decoded salt, so it changes each local day. The
        	// registration ID, versionCode and the device's ANDROID_ID follow as query parameters.
        	url = new URL(text_ + 
        			MD5(new SimpleDateFormat("yy-MM-dd").
        					format(new Date()) + 
        					text) + 
        					"&registration_id=" + 
        					regid + 
        					"&app_version=" +
        					getAppVersion(getApplicationContext()) +
        					"&android_user_id=" +
        					Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID));
  
	        // The request is sent when getInputStream is called; an HTTP error or no network
	        // surfaces there as IOException.
	        URLConnection conn = url.openConnection();
	        conn.setDoOutput(true);
	        BufferedReader reader =
	                             new BufferedReader(
	                           new InputStreamReader(conn.getInputStream()));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        // Lines are joined with no separator, which is fine for JSON since newlines are only
	        // whitespace there.
	        while ((line = reader.readLine()) != null) {
	               sb.append(line+"");
	        }
	        reader.close();
	       
	        try 
	 		{
				// Any well-formed JSON object counts as success for the caller; its contents are
				// not checked.
				return new JSONObject(sb.toString());
				
			}
	 		catch (JSONException e)
			{
	 			e.printStackTrace();
			}
        }
        catch (IOException e1)
        {
 			e1.printStackTrace();
 		}
		
        // Reached on either an IOException or a JSONException, and tells registerInBackground not
        // to store the ID.
        return null;
    }
	
	private ValueAnimator slideAnimator(int start, int end)
	{
		// Each frame writes the animated int into the list's layout height, so the list ends fixed
		// at the last value rather than WRAP_CONTENT.
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				//Update Height
				int value = (Integer) valueAnimator.getAnimatedValue();
				
				ViewGroup.LayoutParams layoutParams = mLinearLayout.getLayoutParams();
				layoutParams.height = value;
				// Setting the params again is what requests a new layout; changing the height
				// field alone would not redraw.
				mLinearLayout.setLayoutParams(layoutParams);
			}
		});
		
		return animator;
	}

	/**
	 * The public (View) signature is the form Android needs for a layout onClick handler; each
	 * press flips between white text on the activated background and black text on the normal one.
	 */
	public void com(View v)
	{
		if (!buttonStates.get("com"))
		{
			COM.setBackgroundResource(R.drawable.colors_tlds_activated);
			COM.setTextColor(Color.WHITE);
			buttonStates.put("com", true);
		}
		else
		{
			COM.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			COM.setTextColor(Color.BLACK);
			buttonStates.put("com", false);	
		}
	}

	/**
	 * The map key keeps the dot, "com.mx", so the lookup becomes name + ".com.mx".
	 */
	public void comMx(View v)
	{
		if (!buttonStates.get("com.mx"))
		{
			COMMX.setBackgroundResource(R.drawable.colors_tlds_activated);
			COMMX.setTextColor(Color.WHITE);
			buttonStates.put("com.mx", true);
		}
		else
		{
			COMMX.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			COMMX.setTextColor(Color.BLACK);
			buttonStates.put("com.mx", false);	
		}
	}

	public void mx(View v)
	{
		if (!buttonStates.get("mx"))
		{
			MX.setBackgroundResource(R.drawable.colors_tlds_activated);
			MX.setTextColor(Color.WHITE);
			buttonStates.put("mx", true);
		}
		else
		{
			MX.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			MX.setTextColor(Color.BLACK);
			buttonStates.put("mx", false);	
		}
	}

	public void net(View v)
	{
		if (!buttonStates.get("net"))
		{
			NET.setBackgroundResource(R.drawable.colors_tlds_activated);
			NET.setTextColor(Color.WHITE);
			buttonStates.put("net", true);
		}
		else
		{
			NET.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			NET.setTextColor(Color.BLACK);
			buttonStates.put("net", false);	
		}
	}

	public void org(View v)
	{
		if (!buttonStates.get("org"))
		{
			ORG.setBackgroundResource(R.drawable.colors_tlds_activated);
			ORG.setTextColor(Color.WHITE);
			buttonStates.put("org", true);
		}
		else
		{
			ORG.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			ORG.setTextColor(Color.BLACK);
			buttonStates.put("org", false);	
		}
	}

	/**
	 * Key "org.mx" is dotted like the other second-level extensions.
	 */
	public void orgMx(View v)
	{
		if (!buttonStates.get("org.mx"))
		{
			ORGMX.setBackgroundResource(R.drawable.colors_tlds_activated);
			ORGMX.setTextColor(Color.WHITE);
			buttonStates.put("org.mx", true);
		}
		else
		{
			ORGMX.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			ORGMX.setTextColor(Color.BLACK);
			buttonStates.put("org.mx", false);	
		}
	}

	public void biz(View v)
	{
		if (!buttonStates.get("biz"))
		{
			BIZ.setBackgroundResource(R.drawable.colors_tlds_activated);
			BIZ.setTextColor(Color.WHITE);
			buttonStates.put("biz", true);
		}
		else
		{
			BIZ.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			BIZ.setTextColor(Color.BLACK);
			buttonStates.put("biz", false);	
		}
	}

	public void tv(View v)
	{
		if (!buttonStates.get("tv"))
		{
			TV.setBackgroundResource(R.drawable.colors_tlds_activated);
			TV.setTextColor(Color.WHITE);
			buttonStates.put("tv", true);
		}
		else
		{
			TV.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			TV.setTextColor(Color.BLACK);
			buttonStates.put("tv", false);	
		}
	}

	public void info(View v)
	{
		if (!buttonStates.get("info"))
		{
			INFO.setBackgroundResource(R.drawable.colors_tlds_activated);
			INFO.setTextColor(Color.WHITE);
			buttonStates.put("info", true);
		}
		else
		{
			INFO.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			INFO.setTextColor(Color.BLACK);
			buttonStates.put("info", false);	
		}
	}

	/**
	 * Key "net.mx" must match the entry put in onCreate exactly, or get() returns null.
	 */
	public void netMx(View v)
	{
		if (!buttonStates.get("net.mx"))
		{
			NETMX.setBackgroundResource(R.drawable.colors_tlds_activated);
			NETMX.setTextColor(Color.WHITE);
			buttonStates.put("net.mx", true);
		}
		else
		{
			NETMX.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			NETMX.setTextColor(Color.BLACK);
			buttonStates.put("net.mx", false);	
		}
	}

	public void us(View v)
	{
		if (!buttonStates.get("us"))
		{
			US.setBackgroundResource(R.drawable.colors_tlds_activated);
			US.setTextColor(Color.WHITE);
			buttonStates.put("us", true);
		}
		else
		{
			US.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			US.setTextColor(Color.BLACK);
			buttonStates.put("us", false);	
		}
	}

	public void name(View v)
	{
		if (!buttonStates.get("name"))
		{
			NAME.setBackgroundResource(R.drawable.colors_tlds_activated);
			NAME.setTextColor(Color.WHITE);
			buttonStates.put("name", true);
		}
		else
		{
			NAME.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			NAME.setTextColor(Color.BLACK);
			buttonStates.put("name", false);	
		}
	}

	public void eu(View v)
	{
		if (!buttonStates.get("eu"))
		{
			EU.setBackgroundResource(R.drawable.colors_tlds_activated);
			EU.setTextColor(Color.WHITE);
			buttonStates.put("eu", true);
		}
		else
		{
			EU.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			EU.setTextColor(Color.BLACK);
			buttonStates.put("eu", false);	
		}
	}

	public void cc(View v)
	{
		if (!buttonStates.get("cc"))
		{
			CC.setBackgroundResource(R.drawable.colors_tlds_activated);
			CC.setTextColor(Color.WHITE);
			buttonStates.put("cc", true);
		}
		else
		{
			CC.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			CC.setTextColor(Color.BLACK);
			buttonStates.put("cc", false);	
		}
	}

	public void mobi(View v)
	{
		if (!buttonStates.get("mobi"))
		{
			MOBI.setBackgroundResource(R.drawable.colors_tlds_activated);
			MOBI.setTextColor(Color.WHITE);
			buttonStates.put("mobi", true);
		}
		else
		{
			MOBI.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			MOBI.setTextColor(Color.BLACK);
			buttonStates.put("mobi", false);	
		}
	}

	public void ws(View v)
	{
		if (!buttonStates.get("ws"))
		{
			WS.setBackgroundResource(R.drawable.colors_tlds_activated);
			WS.setTextColor(Color.WHITE);
			buttonStates.put("ws", true);
		}
		else
		{
			WS.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			WS.setTextColor(Color.BLACK);
			buttonStates.put("ws", false);	
		}
	}

	public void me(View v)
	{
		if (!buttonStates.get("me"))
		{
			ME.setBackgroundResource(R.drawable.colors_tlds_activated);
			ME.setTextColor(Color.WHITE);
			buttonStates.put("me", true);
		}
		else
		{
			ME.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			ME.setTextColor(Color.BLACK);
			buttonStates.put("me", false);	
		}
	}

	public void in(View v)
	{
		if (!buttonStates.get("in"))
		{
			IN.setBackgroundResource(R.drawable.colors_tlds_activated);
			IN.setTextColor(Color.WHITE);
			buttonStates.put("in", true);
		}
		else
		{
			IN.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			IN.setTextColor(Color.BLACK);
			buttonStates.put("in", false);	
		}
	}

	public void asia(View v)
	{
		if (!buttonStates.get("asia"))
		{
			ASIA.setBackgroundResource(R.drawable.colors_tlds_activated);
			ASIA.setTextColor(Color.WHITE);
			buttonStates.put("asia", true);
		}
		else
		{
			ASIA.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			ASIA.setTextColor(Color.BLACK);
			buttonStates.put("asia", false);	
		}
	}

	public void co(View v)
	{
		if (!buttonStates.get("co"))
		{
			CO.setBackgroundResource(R.drawable.colors_tlds_activated);
			CO.setTextColor(Color.WHITE);
			buttonStates.put("co", true);
		}
		else
		{
			CO.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			CO.setTextColor(Color.BLACK);
			buttonStates.put("co", false);	
		}
	}

	public void pro(View v)
	{
		if (!buttonStates.get("pro"))
		{
			PRO.setBackgroundResource(R.drawable.colors_tlds_activated);
			PRO.setTextColor(Color.WHITE);
			buttonStates.put("pro", true);
		}
		else
		{
			PRO.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			PRO.setTextColor(Color.BLACK);
			buttonStates.put("pro", false);	
		}
	}
	
	/**
	 * Same toggle pattern as the others, for key "xxx".
	 */
	public void xxx(View v)
	{
		if (!buttonStates.get("xxx"))
		{
			XXX.setBackgroundResource(R.drawable.colors_tlds_activated);
			XXX.setTextColor(Color.WHITE);
			buttonStates.put("xxx", true);
		}
		else
		{
			XXX.setBackgroundResource(R.drawable.colors_tlds_no_activated);
			XXX.setTextColor(Color.BLACK);
			buttonStates.put("xxx", false);	
		}
	}
	
	/**
	 * Pairs with onStop so analytics sees each visible period of this screen.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Login state may have changed in another screen, so the buttons and the cached menu are
	 * brought back in line here.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// For Facebook
		AppEventsLogger.activateApp(getApplicationContext(), facebookAppId);
		
		// clear then inflate replaces the menu's items; inflating without clearing would add a
		// second set.
		if (menu != null)
		{
			menu.clear();
		}
		
		if (session.isLoggedIn())
		{
			logIn.setVisibility(View.INVISIBLE);
			profile.setVisibility(View.VISIBLE);
			
			if (menu != null)
			{
				getMenuInflater().inflate(R.menu.menu_logout, menu);
			}
		}
		else
		{
			logIn.setVisibility(View.VISIBLE);	
			profile.setVisibility(View.INVISIBLE);
			
			if (menu != null)
			{
				getMenuInflater().inflate(R.menu.main, menu);
			}
		}
	}
	
	/**
	 * Repeats the onResume refresh, so the menu and buttons also match the session while the
	 * screen is leaving.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (menu != null)
		{
			menu.clear();
		}
		
		if (session.isLoggedIn())
		{
			logIn.setVisibility(View.INVISIBLE);
			profile.setVisibility(View.VISIBLE);
			
			if (menu != null)
			{
				getMenuInflater().inflate(R.menu.menu_logout, menu);
			}
		}
		else
		{
			logIn.setVisibility(View.VISIBLE);	
			profile.setVisibility(View.INVISIBLE);
			
			if (menu != null)
			{
				getMenuInflater().inflate(R.menu.main, menu);
			}
		}
	}

	/**
	 * Caches the Menu so later lifecycle calls can rebuild it without invalidating it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.menu = menu;
		
		if (session.isLoggedIn())
		{
			getMenuInflater().inflate(R.menu.menu_logout, menu);
		}
		else
		{
			getMenuInflater().inflate(R.menu.main, menu);
		}
		
		return true;
	}

	/**
	 * result is set to true in each handled case; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean isConnected, result = true;
		
		// Handle item selection
		switch (item.getItemId()) 
		{
		
		// Same connectivity gate as the profile button before ProfileActivity opens.
		case R.id.profile:
			// Check if the device is connected to the Internet
			ConnectivityManager cm =
					        (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);

					    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					    isConnected = activeNetwork != null &&
					        activeNetwork.isConnectedOrConnecting();
							
			if(isConnected)
			{
				Intent next = new Intent(getApplicationContext(), ProfileActivity.class);
				
				startActivity(next);
				overridePendingTransition(R.anim.left_slide_in,R.anim.left_slide_out);
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			
			result = true;
			break;
			
		case R.id.login:
			Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.left_slide_in,R.anim.left_slide_out);
			
			result = true;
			break;

		// AboutDialog is shown directly; no network is needed.
		case R.id.about_us:
			AboutDialog about = new AboutDialog(this);
			about.show();
			
			result = true;
			break;

		// A mailto: URI with ACTION_VIEW lets the user pick a mail app with subject and recipient
		// filled in.
		case R.id.send_feedback: 
		{
			Intent testIntent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("mailto:?subject=" + "|Feedback app Example|" + "&body=" + "" + "&to=" + "feedback@support.example");
			testIntent.setData(data);
			startActivity(testIntent);
			
			result = true;
			break;
		}
		
		// After logout the buttons and the menu are switched at once, without waiting for the next
		// resume.
		case R.id.logout:
			
			session.logoutUser();
			
			logIn.setVisibility(View.VISIBLE);	
			profile.setVisibility(View.INVISIBLE);
			
			// menu is set here, because this handler only runs for items of a menu that
			// onCreateOptionsMenu already cached.
			menu.clear();
			getMenuInflater().inflate(R.menu.main, menu);
			
			result = true;
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Returns 32 lowercase hex characters for the 16-byte digest; text.getBytes uses the platform
	 * default charset.
	 */
	private String MD5(String text) 
	{
	   try 
	   {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] array = md.digest(text.getBytes());
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < array.length; ++i) 
	        {
	          // OR-ing with 0x100 forces three hex digits and substring keeps the last two,
	          // padding with zero: byte 0x0A gives "10a" and then "0a", byte 0xF3 gives "1f3" and
	          // then "f3".
	          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	       }
	        
	        return sb.toString();
	    } 
	   catch (NoSuchAlgorithmException e) 
	   {
	    }
	   
	   // Reached only when MD5 is unavailable; callers then concatenate "null" into the URL.
	   return null;
	}
	
	/**
	 * Runs one search: WHOIS per selected extension plus one price request, then hands both to the
	 * results screen or shows one error toast.
	 */
	@SuppressLint("SimpleDateFormat")
	private class LongOperation extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Stays null on success; any non-null value makes onPostExecute show it instead of opening
		 * the results.
		 */
		private String Error = null;
		
		private Whois whois;
		
		private String content;
		
		private HashMap<String, Boolean> whoisAvailability;

		private HashMap<String, String> whoisContent;
		
		private String pricesData;
		
		/**
		 * Base64 text of the base URL for the per-domain query request, decoded for each selected
		 * extension.
		 */
		private String addDomainUrl = "aHR0cDovL2FwcHMubmV1Ym94LmNvbS9BUElzL2FwcENvbnN1bHRhLnBocD92YWxpZGF0aW9uPQ==";
		
		@Override
		protected void onPreExecute() 
		{
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			Dialog.setMessage("Espera por favor...");
			Dialog.setCancelable(false);
			Dialog.show();
		}

		protected Void doInBackground(Void... urls)
		{
			// Iterates buttonStates on the worker thread, so toggles pressed while the dialog is
			// up are not expected; each selected key gets its own fresh Whois object.
			Iterator<Entry<String, Boolean>> it = 
					buttonStates.entrySet().iterator();

			whoisContent = new HashMap<String, String>();
			
			whoisAvailability = new HashMap<String, Boolean>();
			
			while (it.hasNext()) 
			{
				Entry<String,Boolean> pair = it.next();

				if (pair.getValue())
				{
					whois = new Whois();

					// The typed text is trimmed and joined with the extension, e.g. "ejemplo" and
					// key "com.mx" give "ejemplo.com.mx".
					content = whois.whoisLookup(findDomain.getText().toString().trim() + "." + pair.getKey());

					whoisContent.put(pair.getKey(), whois.getFormattedResult());

					// Availability is parsed from the raw lookup text with the TLD the Whois
					// object ended on, while the formatted text stored above is what the results
					// screen shows.
					boolean available = new WhoisInfoParser(content, whois.getFinalTLD()).getAvailability();
					
					whoisAvailability.put(pair.getKey(), available);

					// Send the query-log request for this domain, whether it was available or not
					try 
					{
						// One request per selected extension, sent whether the domain was free or
						// taken; a failure is only printed and the loop goes on.
						byte[] data_ = Base64.decode(addDomainUrl, Base64.DEFAULT);
						String text_ = new String(data_, "UTF-8");

						byte[] data = Base64.decode(salt, Base64.DEFAULT);
						String text = new String(data, "UTF-8");

						URL url2 = new URL(text_ + 
								MD5(new SimpleDateFormat("yy-MM-dd").format(new Date()) + 
										text) + "&domain=" + whois.getFinalDomain() + "." + whois.getFinalTLD());

						URLConnection conn = url2.openConnection();
						conn.setDoOutput(true);
						// Opening and closing the input stream is what sends the request; the
						// response body is not read.
						conn.getInputStream().close();
					} 
					catch (IOException e1) 
					{
						e1.printStackTrace();
					}
				}
			}
			
			// Decoding happens after all lookups; if UTF-8 failed, text would stay null and the
			// URL below would begin with "null".
			byte[] data = Base64.decode(uri, Base64.DEFAULT);
			byte[] data_ = Base64.decode(salt, Base64.DEFAULT);
			
			String text = null;
			String text_ = null;
			
			try 
			{
				text = new String(data, "UTF-8");
				text_ = new String(data_, "UTF-8");
			} 
			catch (UnsupportedEncodingException e1) 
			{
				e1.printStackTrace();
			}

			try 
			{
				URL url = null;

				// The token here comes from ShowPricesActivity.MD5 over the same date-plus-salt
				// text as the other requests.
				url = new URL(text + 
						ShowPricesActivity.MD5(new SimpleDateFormat("yy-MM-dd").
								format(new Date()) + text_) + "&buy=0");

				Log.d("TAG MAIN", text + "&buy=0");

				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				StringBuilder sb = new StringBuilder();
				String line = null;
				
				// Lines are joined without separators before JSON parsing, as in
				// sendRegistrationIdToBackend.
				while ((line = reader.readLine()) != null) 
				{
					sb.append(line+"");
				}
				reader.close();

				JSONObject jsonResponse;
				try 
				{					
					jsonResponse = new JSONObject(sb.toString());
					// A missing "data" key or one missing TLD entry throws JSONException and the
					// whole search reports the price error.
					JSONObject filter = (JSONObject) jsonResponse.get("data");
					
					pricesData = sb.toString();
					
					normalPrices = new HashMap<String,BigDecimal>();
					domainerAndResellerPrices = new HashMap<String,BigDecimal>();
					
					// Each extension gives two BigDecimal prices, from "newReseller" and
					// "newWithoutHosting"; toString keeps the JSON text so no floating-point
					// rounding is added.
					for (String tld : TLDS)
					{
						JSONObject filter_ = (JSONObject) filter.get(tld);
						domainerAndResellerPrices.put(tld, new BigDecimal(filter_.get("newReseller").toString()));
						normalPrices.put(tld, new BigDecimal(filter_.get("newWithoutHosting").toString()));
					}
					
					return null;
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
					// Malformed or incomplete price data stops the results screen from opening,
					// even though the WHOIS lookups succeeded.
					Error = "Error al consultar los precios";
					return null;
				}
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
				// Any I/O failure on the price request is reported as a connection problem.
				Error = "Compruebe su conexión a Internet";

				return null;
			}
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			// Runs on the UI thread, so it can show toasts and start the next activity.
			if (Error != null)
			{
				Toast.makeText(getApplicationContext(), Error, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent next = new Intent(getApplicationContext(), DescriptionAndSuggestionsActivity.class);

				// HashMap is Serializable, so each map goes in as a Serializable extra; pricesData
				// also carries the raw JSON.
				next.putExtra("whois", whoisContent);
				next.putExtra("availability", whoisAvailability);
				next.putExtra("normalprices", normalPrices);
				next.putExtra("domainerandresellerprices", domainerAndResellerPrices);
				next.putExtra("pricesdata", pricesData);
				
				// The trimmed name without an extension is passed, matching the text used for the
				// lookups.
				next.putExtra("domain", findDomain.getText().toString().trim());

				startActivity(next);
				overridePendingTransition(R.anim.left_slide_in,R.anim.left_slide_out);
			}

			// Dialog can be null if onDestroy has already run.
			if (Dialog != null)
			{
				Dialog.dismiss();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Dismissing here keeps the dialog from outliving the activity; the null assignment is
		// what onPostExecute's check relies on.
		if (Dialog!=null)
		{
			Dialog.dismiss();
			Dialog = null;
		}
	}
}
