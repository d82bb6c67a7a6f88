/*
 * Displays one news item full screen: a title and an HTML description with tappable links, both in
 * Montserrat faces, plus an image loaded over the network, all read from the launching Intent's
 * extras. The action bar's title and icon are blanked and a centered custom view is shown instead.
 * The options menu follows the session: logged-in users get the logout menu, others the main menu.
 * onCreateOptionsMenu stores the menu so onResume and onPause can rebuild it after the login state
 * changes. Menu items open login, profile, an about dialog or a feedback mail, or log out.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.priririo.volleyhandlers.VolleySingleton;

@SuppressLint("InflateParams") public class FullNewActivity extends ActionBarActivity{
	private Context context;
    private ImageLoader mImageLoader;
	private SessionManager session;
	/**
	 * Null until onCreateOptionsMenu runs; every later use checks for null before clearing or
	 * inflating.
	 */
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = getApplicationContext();
        
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(true);
    	// The title is only spaces, so no text appears even though title display stays enabled.
    	getSupportActionBar().setTitle("              ");
    	
    	// The lookup can return null, so the view is only hidden when it exists.
    	if(findViewById(android.R.id.home) != null){
        //Ocultamos el icono del ActionBar
        findViewById(android.R.id.home).setVisibility(View.GONE);
    	}
    	
    	//Obtenemos nuestro inflador
    	LayoutInflater lInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	//Inflamos la vista
    	View view = lInflater.inflate(R.layout.custom_actionbar, null);
    	
    	//Definimos los LayoutParams a utilizar
    	ActionBar.LayoutParams params = new ActionBar.LayoutParams(
    	        ActionBar.LayoutParams.WRAP_CONTENT,
    	        ActionBar.LayoutParams.WRAP_CONTENT,
    	        Gravity.CENTER
    	        );
    	        
    	//Habilitamos la posibilidad de tener vistas personalizadas
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
    	//Seteamos nuestra vista personalizada
    	getSupportActionBar().setCustomView(view,params);
    	
    	 // A transparent drawable replaces the icon so no logo is drawn beside the up arrow.
    	 getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
		// Shared Volley loader that the NetworkImageView below uses to fetch and cache its image.
		mImageLoader = VolleySingleton.getInstance().getImageLoader();
		
		setContentView(R.layout.full_new_activity);
		
        // Session Manager
		session = new SessionManager(getApplicationContext());
		
		// The Intent must carry string extras "title", "desc" and "imgUrl"; title and desc are
		// dereferenced directly.
		Bundle extras = getIntent().getExtras();
		
		TextView title = (TextView) findViewById(R.id.listitem_title);
		TextView desc = (TextView) findViewById(R.id.listitem_desc);
		NetworkImageView thumb = (NetworkImageView) findViewById(R.id.listitem_pic);
		String regularFontPath = "fonts/Montserrat-Regular.ttf";
        String boldFontPath = "fonts/Montserrat-Bold.ttf";
        // The regular face is used for the description, the bold face for the title.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), regularFontPath);
        Typeface ttf = Typeface.createFromAsset(context.getAssets(), boldFontPath);
        title.setTypeface(ttf);
        desc.setTypeface(tf);
		
		title.setText(Html.fromHtml(extras.getString("title")));
		// Las rutas relativas del contenido se resuelven contra el sitio
		desc.setText(Html.fromHtml(extras.getString("desc").replace("../", "http://news-site.example/")));
		thumb.setImageUrl(extras.getString("imgUrl"), mImageLoader);
		
		
		// Without a LinkMovementMethod the anchors in the parsed description would show but not
		// respond to taps.
		desc.setMovementMethod(LinkMovementMethod.getInstance());
	}

	 	    
    @Override
	public void onStart() {
	    super.onStart();
	    // Starts analytics tracking for this screen; onStop ends it.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	    
	@Override
	public void onResume() {
		super.onResume();
		// Reports the app as active to the Facebook events logger on every resume.
		AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
		
    	// Clears and reinflates the menu so it matches the current login state, e.g. after
    	// returning from LoginActivity.
    	if(menu != null)
    		menu.clear();
    		
		if (session.isLoggedIn()){
			if(menu != null)
				getMenuInflater().inflate(R.menu.menu_logout, menu);
		}else{
			if(menu != null)
				getMenuInflater().inflate(R.menu.main, menu);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	// Applies the same session-dependent rebuild as onResume.
    	if(menu != null)
    		menu.clear();
    		
		if (session.isLoggedIn()){
			if(menu != null)
				getMenuInflater().inflate(R.menu.menu_logout, menu);
		}else{
			if(menu != null)
				getMenuInflater().inflate(R.menu.main, menu);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
 	   // The reference lets onResume and onPause rebuild this menu later.
 	   this.menu = menu;
       //Inflate the menu; this adds items to the action bar if it is present.
 	   if (session.isLoggedIn()) 
 		   getMenuInflater().inflate(R.menu.menu_logout, menu);
 	   else 
 		   getMenuInflater().inflate(R.menu.main, menu);
        
       // Returning true makes the inflated menu visible.
       return true;
    }
	
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The up arrow acts like the back button, followed by a right-slide transition.
	        	super.onBackPressed();
	        	overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            return true;
	        case R.id.login:
				Intent mi = new Intent(getApplicationContext(),LoginActivity.class);
				startActivity(mi);
				overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
				return true;
			case R.id.profile:
				ConnectivityManager cm =
						(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();
						// Profile opens only when a network is connected or connecting; otherwise
						// a long toast appears at the top center.
						if (netInfo != null && netInfo.isConnectedOrConnecting())
						{
						Intent n = new Intent(getApplicationContext(),ProfileActivity.class);
						startActivity(n);
						overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
						}else{
		            		Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
		            		toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
		            		toast.show();
						}
				return true;
			case R.id.logout:
				// After clearing the session, MainActivity is started and this activity finishes,
				// so back does not return here.
				session.logoutUser();
				Intent j = new Intent(getApplicationContext(),MainActivity.class);
				startActivity(j);
				overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
				finish();
				return true;
			case R.id.about_us:
				AboutDialog about = new AboutDialog(FullNewActivity.this);
				about.show();
				return true;
			case R.id.send_feedback:
				Intent testIntent = new Intent(Intent.ACTION_VIEW);
			    // Builds a mailto URI with a fixed subject, an empty body and the recipient in the
			    // "to" parameter, which an email app handles.
			    Uri data = Uri.parse("mailto:?subject=" + "|Feedback app Sample|" + "&body=" + "" + "&to=" + "feedback@support.example");
			    testIntent.setData(data);
			    startActivity(testIntent);
			    return true;
	        default:
	            // Any other item id is handled by the superclass.
	            return super.onOptionsItemSelected(item);
	        }
	    }

}
