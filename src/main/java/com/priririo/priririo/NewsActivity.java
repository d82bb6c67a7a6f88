/*
 * Shows a list of promotions downloaded from a web service. onCreate sets up a custom action bar,
 * decodes a Base64 service URL and salt, and appends a daily MD5 token and a type parameter. It
 * then starts LongOperation, which reads the response off the UI thread. Back on the UI thread it
 * parses the response into jsonResponse and hands it to updateListView, which installs
 * MyCustomListViewAdapter. Tapping a row reads the same jsonResponse entry by position and opens
 * FullNewActivity. The options menu switches between logged-in and logged-out variants based on
 * SessionManager.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.priririo.volleyhandlers.VolleySingleton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class NewsActivity extends ActionBarActivity {
	// Base64-encoded query prefix; onCreate decodes it and appends the hashed token and
	// "&tipo=Hosting".
	private String url = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL0FQSXMvY29uc3VsdGFOb3RpY2lhcy5waHA/dmFsaWRhdGlvbj0=";
	private String imgUrl = "aHR0cHM6Ly9uZXVib3guY29tL2ltYWdlcy9wcm9tb3Rpb25zLw==";
	// Base64-encoded salt, concatenated after the formatted date before hashing.
	private String salt = "b0dmdzdIRiFxU1I5TSVLZQ==";
    private ListView principalListView;
    private MyCustomListViewAdapter adapter;
    private ImageLoader mImageLoader;
	private SessionManager session;
	private Menu menu;
	private boolean error = false;
	// Holds the application context set in onCreate, so code without an Activity reference can
	// reach it through getAppContext or getContext.
	private static Context context;
	// Stays null until the download is parsed. Both the adapter rows and the click handler index
	// this same array.
	private JSONArray jsonResponse;
	private LongOperation longOperation;
	
	public static Context getAppContext() {
	    return getContext();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		NewsActivity.setContext(getApplicationContext());    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("  ");
		// The home icon view is hidden only when the current layout contains one.
		if(findViewById(android.R.id.home) != null) {
			findViewById(android.R.id.home).setVisibility(View.GONE);
		}
	    LayoutInflater inflator = (LayoutInflater) this
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    View v = inflator.inflate(R.layout.custom_actionbar, null);
	    ActionBar.LayoutParams params = new ActionBar.LayoutParams(
	            ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
	            Gravity.CENTER);

	    getSupportActionBar().setDisplayShowCustomEnabled(true);
	    getSupportActionBar().setCustomView(v, params);        		    		    		
	    // A transparent icon keeps the action bar from showing the launcher icon beside the custom
	    // centered view.
	    getSupportActionBar().setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	    
	    this.mImageLoader = VolleySingleton.getInstance().getImageLoader();
		setContentView(R.layout.news_activity);
		
		TextView titulo = (TextView) findViewById(R.id.seccionMenu);
		titulo.setText("PROMOCIONES");
		principalListView = (ListView)findViewById(R.id.listView1);		
		this.session = new SessionManager(getApplicationContext());
		
		// Decode the salt and the service URL
		byte[] data = Base64.decode(salt,Base64.DEFAULT);		
		String salt_ = null;
		byte[] data_ = Base64.decode(url,Base64.DEFAULT);
		String url_ = null;
		
		try {
			salt_ = new String(data,"UTF-8");
			url_ = new String(data_,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		longOperation = new LongOperation();
		// The token is the MD5 of today's date formatted "yy-MM-dd" followed by the salt, so the
		// request URL changes each calendar day on the device.
		longOperation.execute(url_ + ShowPricesActivity.MD5(new SimpleDateFormat("yy-MM-dd").format(new Date()) + salt_) + "&tipo=Hosting");
		
		
		principalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				Intent next = new Intent(getApplicationContext(), FullNewActivity.class);
				
				try {
					// The list position maps straight to the array index, because the adapter
					// renders jsonResponse in the same order.
					JSONObject json_data = (JSONObject)jsonResponse.get(position);
					
					String title = ((String) json_data.get("title"));
					next.putExtra("title",title).toString();
					next.putExtra("desc",json_data.get("text").toString());	
					byte[] data = Base64.decode(imgUrl,Base64.DEFAULT);
					String url = new String(data,"UTF-8");				
					// The banner URL is passed as a string extra; the detail screen receives it
					// together with the title and full text.
					next.putExtra("imgUrl",url+ "/" + json_data.get("id") + "/" + json_data.get("promotion_banner_uri").toString());
					startActivity(next);					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}			    
			}
		});	
	}
	
	private class LongOperation extends AsyncTask<String, Void, Void> {
		private String Error = null;
		/**
		 * Created with the activity as its context when the task is constructed; onDestroy reaches
		 * it through this field to dismiss it.
		 */
		private ProgressDialog Dialog = new ProgressDialog(NewsActivity.this);
		String Content;

		protected void onPreExecute() {
			Dialog.setMessage("Espera por favor...");
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			Dialog.setCancelable(false);
			Dialog.show();
		}


		protected Void doInBackground(String... urls) {
			BufferedReader reader=null;
			try
			{
			   URL url = new URL(urls[0]);
			   URLConnection conn = url.openConnection();
			   conn.setDoOutput(true);

			   reader= new BufferedReader(new InputStreamReader(conn.getInputStream()));
			   // Reading data
			   StringBuilder sb = new StringBuilder();
			   String line = null;

			   // readLine drops line terminators, so the whole response is joined into one line
			   // before JSON parsing.
			   while ((line = reader.readLine()) != null) {
			        sb.append(""+line);
			   }
			   Content = sb.toString();
			}
			catch(Exception ex)
			{
			  // Any failure, including a bad URL or network error, records its message. A non-null
			  // Error sends onPostExecute down the failure branch.
			  Error = ex.getMessage();
			}
			finally
			{
				try
				{
				    reader.close();
				}
				catch(Exception ex) {}
			}

			return null;
		}
		
		protected void onPostExecute(Void unused) {
			// NOTE: You can call UI Element here.
			if (Error != null) {
				// Setting this flag makes updateListView skip installing a new adapter.
				error = true;
				Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG).show();
			} else {
				try {					
					// The response must be a top-level JSON array; anything else ends in the
					// parse-error toast.
					jsonResponse = new JSONArray(Content);
					updateListView(jsonResponse);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Error al consultar las promociones", Toast.LENGTH_LONG).show();
				}
			 }
			// Close progress dialog
			Dialog.dismiss();
		}
	}
	
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	public void onResume(){
		super.onResume();
    	AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
		// Until onCreateOptionsMenu has run, menu is null and nothing happens. After that, the
		// menu is cleared and rebuilt from the current login state, which may have changed on
		// another screen.
		if(menu != null)
			menu.clear();
		
		if(this.session.isLoggedIn()){
			if(menu != null)
				getMenuInflater().inflate(R.menu.menu_logout, menu);
		} else 
			if(menu != null)
				getMenuInflater().inflate(R.menu.main, menu);
	}
	
	public void onPause(){
		super.onPause();
		if(menu != null)
			menu.clear();
		if(this.session.isLoggedIn()){
			if(menu != null)
				getMenuInflater().inflate(R.menu.menu_logout, menu);
		} else
			if(menu != null)
				getMenuInflater().inflate(R.menu.main, menu);
	}
	
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void onDestroy()
	{
		super.onDestroy();
		// The loading dialog belongs to this screen's window
		longOperation.Dialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Inflate the menu; this adds items to the action bar if it is present.
		this.menu = menu;
		if(this.session.isLoggedIn())
			getMenuInflater().inflate(R.menu.menu_logout, menu);		
		else
			getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Home acts like Back, with a right-slide transition.
	        	super.onBackPressed();
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            return true;
	        case R.id.profile:
	        	ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
				// The profile screen opens only when a network is connected or connecting;
				// otherwise a toast appears at the top.
				if (netInfo != null && netInfo.isConnectedOrConnecting()){
					Intent nex = new Intent(getApplicationContext(),
							ProfileActivity.class);
					startActivity(nex);
					overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();					
				}		        	
	            return true;
	        case R.id.login:	        	
			   	Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		        startActivity(i);
		        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);			    
	        	return true;
	        case R.id.about_us:
				AboutDialog about = new AboutDialog(this);
				about.show();
	        	return true;
	        case R.id.send_feedback:
	    		Intent testIntent = new Intent(Intent.ACTION_VIEW);
	    		// Builds a mailto URI with a fixed subject, an empty body and a fixed recipient,
	    		// and hands it to any app that handles ACTION_VIEW.
	    		Uri data = Uri.parse("mailto:?subject=" + "|Feedback app Sample|" + "&body=" + "" + "&to=" + "devteam@company.example");
	    		testIntent.setData(data);
	    		startActivity(testIntent);
	        	return true;
	        case R.id.logout:
	        	// Clears every stored session preference, then opens MainActivity. finish()
	        	// removes this screen so Back cannot return to it.
	        	session.logoutUser();
	        	Intent next = new Intent(getApplicationContext(), MainActivity.class);
	        	startActivity(next);
				overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
	        	finish();
	        	
	        	return true;
			default:
				return super.onOptionsItemSelected(item);
	    }		
	}

	private void updateListView(JSONArray array)
	{
		// The adapter is installed only when no download error has been recorded; the views are
		// redrawn in either case.
		if(!error) {			
			adapter = new MyCustomListViewAdapter(array,this.mImageLoader,getApplicationContext(),this);
			principalListView.setAdapter(adapter);
		}
		principalListView.invalidateViews();
	}
	
	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		NewsActivity.context = context;
	}
}
