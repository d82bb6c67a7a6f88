/*
 * Shows the outcome of a domain search as a list with one row per extension. Extensions marked
 * available get a checkbox and a quantity stepper from 1 to 5, and the others get a button that
 * opens their whois text in a dialog. The caller supplies the base name, an availability map,
 * whois texts and a JSON price table through intent extras, and onCreate turns these into
 * index-aligned lists that feed MyCustomAdapter. Row listeners keep the shared subtotal,
 * domainsToBuy and the footer labels in step by adding or swapping prices as rows are checked or
 * their quantity changes, with tax at 16 percent. The buy button forwards the selection and total
 * to checkout, or to login when no session is active, and the options menu is rebuilt from the
 * login state on create, resume, pause and logout.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the custom action bar view and every list row are inflated with a null parent, so the lint
 * warning about inflate parameters is silenced for the whole class.
 */
@SuppressLint("InflateParams")
public class DescriptionAndSuggestionsActivity extends ActionBarActivity {
	
	//Private Atributes
	private Menu menu;
	/**
	 * Base name of the searched domain without extension; onCreate prefixes it to each
	 * availability key to build the full names.
	 */
	private String domain;
	/**
	 * Whois text per extension, looked up by whoisClick with the extension it cuts from a full
	 * name, such as "com" or "com.mx".
	 */
	private HashMap<String, String> whoisContent;
	private ListView principalListView;
	/**
	 * Maps full domain name to quantity string for each row that is currently checked. Quantity
	 * changes on a checked row put the entry again so the value follows the stepper, and the map
	 * goes to checkout as "datatobuy".
	 */
	private HashMap<String,String> domainsToBuy;
	/**
	 * Running sum of the prices of checked rows, kept by deltas rather than recomputed from all
	 * rows. Every change to a checked row must therefore subtract the price it contributed before
	 * adding the new one.
	 */
	private BigDecimal subtotal;
	/**
	 * Tax on the subtotal at 16 percent, derived again after each checkbox or quantity change.
	 */
	private BigDecimal iva;
	/**
	 * Subtotal plus tax; this is the value the buy button sends to checkout as a string.
	 */
	private BigDecimal total;
	private TextView subtotalText;
	private TextView ivatext;
	private TextView totalText;
	/**
	 * Full names in the iteration order of the availability map. Index i here, in the selector
	 * list and in the adapter's per-row arrays always refers to the same row.
	 */
	private List<String> completeDomain;
	/**
	 * Price maps received from the caller; they are handed to the adapter constructor only when a
	 * session is logged in, while the prices shown on rows are read from pricesData.
	 */
	private HashMap<String,BigDecimal> normalPrices;
	private HashMap<String,BigDecimal> domainerAndResellerPrices;
	private MyCustomAdapter adapter;
	private SessionManager session;
	/**
	 * The "data" object of the pricesdata extra, keyed by extension. Each entry holds prices under
	 * newWithoutHosting through fiveWithoutHosting for ordinary users, and newReseller through
	 * fiveReseller for user groups 6 and 7. Stays null if the extra fails to parse.
	 */
	private JSONObject pricesData;
	
     /**
      * Builds the custom action bar, reads every extra the screen depends on, wires the buy button
      * and fills the list. Fields that rows and their listeners read (session, pricesData and the
      * three footer labels) are all set before setAdapter runs at the end.
      */
     @Override
     @SuppressLint("InflateParams")
     //When activity is created
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        
         //Get the ActionBar Form and modify this
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
         getSupportActionBar().setDisplayShowTitleEnabled(true); 
         // The title stays enabled but holds only spaces, so the visible heading comes from the
         // custom view set below.
         getSupportActionBar().setTitle("              ");
         
         // Looks up the platform home view, which may not exist with the support action bar, and
         // hides it only when found.
         if (findViewById(android.R.id.home) != null) {
        	 //Get the Id from activity home for our custom ActionBar
             this.findViewById(android.R.id.home).setVisibility(View.GONE);
         }
         
         //Set the special view for the context enabling characteristics from ActionBar custom_actionbar.xml file
         LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // Inflated without a parent because setCustomView attaches it with the centered
         // wrap-content params built next.
         View v = inflator.inflate(R.layout.custom_actionbar, null);
         
         //Configure the layout or width to use the space outside
         ActionBar.LayoutParams params = new ActionBar.LayoutParams( ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

         getSupportActionBar().setDisplayShowCustomEnabled(true);
         getSupportActionBar().setCustomView(v, params);
         
         //Diseable the logo from ActionBar
         getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
         
         //Final Set the activity to a content
         setContentView(R.layout.description_suggestions_activity);
         
         TextView seccionMenu = (TextView)findViewById(R.id.seccionMenu);
         seccionMenu.setText("RESULTADO");
     
		//Get data from parameters
		Bundle extras = getIntent().getExtras(); 
		// getExtras is dereferenced directly, so the caller must always pass extras; domain is the
		// base name without extension.
		domain = extras.getString("domain");
		principalListView = (ListView)findViewById( R.id.listView1);
		
		//Getting data from Hash Maps (Objects)
		whoisContent = (HashMap<String,String>)getIntent().getSerializableExtra("whois");
		
		// Declared with String values, but the loop below treats the values as Booleans. It reads
		// them through a raw Map.Entry so that cast compiles, and generic erasure lets this
		// unchecked cast pass at runtime.
		HashMap<String,String> whoisAvailability = (HashMap<String,String>)getIntent().getSerializableExtra("availability");
		
		normalPrices = (HashMap<String,BigDecimal>)getIntent().getSerializableExtra("normalprices");
		
		domainerAndResellerPrices = (HashMap<String,BigDecimal>)getIntent().getSerializableExtra("domainerandresellerprices");
		
		//Getting data from JSON
		JSONObject tmp;
		try {
			// pricesdata arrives as JSON text; only its "data" object is kept.
			tmp = new JSONObject(extras.getString("pricesdata"));
			pricesData = (JSONObject)tmp.get("data");
		} catch (JSONException e1) {
			// A parse failure is only logged, leaving pricesData null for the rest of the screen.
			Log.e("Invalid JSON", e1.toString());
		}
	
		// Starts empty on every creation and fills only through checkbox clicks and quantity
		// changes on checked rows in the adapter.
		domainsToBuy = new HashMap<String,String>();
		
		// Read later for login state by the buy button and menus, and for the user group that
		// picks price keys in every row and listener.
		session = new SessionManager(getApplicationContext());
		
		//Configuring fonts
		String regularFontPath = "fonts/Montserrat-Regular.ttf";
	    String boldFontPath = "fonts/Montserrat-Bold.ttf";
	    
	    // Regular and bold faces loaded from assets; the footer labels use the regular one.
	    Typeface rtf = Typeface.createFromAsset(getAssets(), regularFontPath);
	    Typeface btf = Typeface.createFromAsset(getAssets(), boldFontPath);
	    
	    //Setting prices
	    subtotalText = (TextView)findViewById( R.id.subtotal_var);
   	 	totalText = (TextView)findViewById( R.id.total);
   	 	ivatext = (TextView)findViewById( R.id.iva_var);
   	 	// Totals start at zero; each footer label keeps its layout text until the first checkbox
   	 	// or quantity change writes it.
   	 	subtotal = new BigDecimal(0);
   	 	total = new BigDecimal(0);
   	 	iva = new BigDecimal(0);
   	 	subtotalText.setTypeface(rtf);
   	 	totalText.setTypeface(rtf);
   	 	ivatext.setTypeface(rtf);
   	 	
   	 	// The bold face applied here is replaced by the regular face once the listener is wired.
   	 	Button buy_domains = (Button)findViewById( R.id.buy_domains);
   	 	buy_domains.setTypeface(btf);
   	 	
   	 	buy_domains.setOnClickListener( new View.OnClickListener()
        {  
   	 		@Override
   	 		public void onClick( View v ){ 	
   	 		
   	 			//Check connectivity
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// A network that is still connecting counts as connected, so the button proceeds
				// while a connection is being set up.
				boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
   	 			
   	 			if (isConnected){
   	 				//Check if the hash map is empty first
				 	if (domainsToBuy.isEmpty()){
				 		// Nothing checked: a toast at the top asks for at least one domain and the
				 		// screen stays as it is.
				 		Toast toast = Toast.makeText(getApplicationContext(), "Seleccione al menos un dominio a comprar", Toast.LENGTH_LONG);
				 		toast.setGravity( Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0,0);
						toast.show();

				 	//Check if the user is logged
				 	} else if(session.isLoggedIn()){
				 		// Logged in: checkout receives the selection map, the total as its
				 		// two-decimal string such as "290.00", and the renewal flag as the text
				 		// "FALSE". The call to finish() removes this screen, so back from checkout
				 		// does not return here.
				 		Intent next = new Intent( getApplicationContext(), CheckOutActivity.class);
					 	next.putExtra("datatobuy",domainsToBuy);
					 	next.putExtra("total",total.toString());
					 	next.putExtra("isRenewal", "FALSE");
					 	startActivity( next );
				 		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
				 		finish();
				 	//Redirect to login activity
				 	} else{
				 		// Not logged in: login is opened and this screen stays on the stack, so
				 		// coming back runs onResume, which rebuilds the menu from the new session
				 		// state.
				 		Intent next = new Intent( getApplicationContext(), LoginActivity.class);
				 		//Showing caller activity: 0-> description activity
				 		next.putExtra("activity",0);
				 		startActivity( next );
				 		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
				 	}
   	 			} else{
   	 				// Offline: nothing is forwarded and the current selection is kept.
   	 				Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
        			toast.setGravity( Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0,0);
        			toast.show();
   	 			}
         	}
         }); 
        
        // Resets the buy button to the regular face, replacing the bold one set above.
        buy_domains.setTypeface(rtf);
         
		completeDomain = new ArrayList<String>();
		// Parallel to completeDomain: "comprar" for an available extension and "whois" otherwise.
		// These strings are compared in getView and shown as the row button text.
		List<String> selector = new ArrayList<String>();
		Iterator<Map.Entry<String,String>> iter = whoisAvailability.entrySet().iterator();
		
		while (iter.hasNext()) {
			//Availability values are stored as Booleans
			Map.Entry entry = iter.next();
		    // Joins base name and key with a dot, so base "sample" and key "com.mx" give
		    // "sample.com.mx".
		    completeDomain.add(domain + "." + (String) entry.getKey());
		    
		    // A true value makes a purchasable row, and a false value a whois row.
		    if ((Boolean) entry.getValue()){
		    	selector.add("comprar");
		    } else{ 
		    	selector.add("whois");
		    }
		}
	
	    //Loads data on the adapter
		if (session.isLoggedIn()){
			adapter = new MyCustomAdapter(this, completeDomain, selector, normalPrices, domainerAndResellerPrices);
		}else{
			adapter = new MyCustomAdapter(this, completeDomain, selector);
		}

		principalListView.setAdapter( adapter );
     }
     
	 //When activity starts
     @Override
     public void onStart() {
      super.onStart();
      // Starts the analytics session for this screen; it is paired with activityStop in onStop.
      EasyTracker.getInstance(this).activityStart(this);
     }
     
     //When activity stops
     @Override
     public void onStop() {
       super.onStop();
       // Ends the analytics session begun in onStart.
       EasyTracker.getInstance(this).activityStop(this);
     }

	//Show the activity
    @Override
    public void onResume() {
        super.onResume();
        // Reports an app activation to the events logger on every resume.
        AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");	
        // menu stays null until onCreateOptionsMenu has run, which on first show may come after
        // onResume, and that method then inflates the items itself. Rebuilding here swaps login
        // items for logout items after returning from LoginActivity.
        if (menu != null) {
            menu.clear();
        }
        if (session.isLoggedIn()) {
	        	if (menu != null) {
	        		getMenuInflater().inflate(R.menu.menu_logout, menu);
	        	}
        }else{
        	if (menu != null) {
        		getMenuInflater().inflate(R.menu.main, menu);
        	}
        }
    }
    
    //When activity is in background
    @Override
    public void onPause() {
        super.onPause();
        // Same rebuild as onResume, so the menu matches the session whenever the screen leaves the
        // foreground.
        if (menu != null) {
            menu.clear();
        }
        if (session.isLoggedIn()) {
	        	if (menu != null) {
	        		getMenuInflater().inflate(R.menu.menu_logout, menu);
	        	}
        }else{
        	if (menu != null) {
        		getMenuInflater().inflate(R.menu.main, menu);
        	}
        }
    }

    //Initialize the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {  
    	    // Stored so onResume, onPause and logout can clear and refill the same menu later.
    	    this.menu = menu;
    		if (session.isLoggedIn()) {
                getMenuInflater().inflate(R.menu.menu_logout, menu);
            }else{
            	getMenuInflater().inflate(R.menu.main, menu);
            }      
            // Returning true makes the menu show.
            return true;
    }
    
    //Options for menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent i;
		
        // Handle item selection
        switch (item.getItemId()) {
        // The up arrow behaves as back, played with the reverse of the forward slide animation.
        case android.R.id.home:
            super.onBackPressed();
            //Transition
            overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            return true;
        case R.id.login:
        	i = new Intent( getApplicationContext(), LoginActivity.class);
            startActivity( i );
            overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
            return true;        
        // Opening the profile needs a network connection; offline, a toast is shown and the screen
        // stays.
        case R.id.profile:
			//Check connectivity
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			
			if (isConnected){
				i = new Intent( getApplicationContext(), ProfileActivity.class);
		        startActivity( i );
		        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
			} else{
				Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_LONG);
    			toast.setGravity( Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0,0);
    			toast.show();
			}
	        return true;
        case R.id.send_feedback:
        	// Opens a mailto URI with a fixed subject and an empty body through whatever app
        	// handles ACTION_VIEW for it.
        	Intent testIntent = new Intent(Intent.ACTION_VIEW);
        	Uri data = Uri.parse("mailto:?subject=" + "|Feedback app Sample|" + "&body=" + "" + "&to=" + "feedback@app.example");
        	testIntent.setData(data);
        	startActivity(testIntent);
        	return true;
        case R.id.logout:
			// Logs out and swaps to the logged-out items at once instead of waiting for onResume.
			// menu is set here, because an item can only be selected after onCreateOptionsMenu
			// stored it.
			session.logoutUser();
			menu.clear();
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
        case R.id.about_us:
        	AboutDialog about = new AboutDialog(this);
            about.show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
    //Shows the whois information
	public void whoisClick(int pos){
		// Called from a whois row's button with that row's index. It splits the full name on dots
		// and uses the part after the base as the whoisContent key, joining the next two parts for
		// names like "sample.com.mx" to give "com.mx". Parts past the third are ignored, and an
		// extension missing from the map leaves the message null.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		String[] result = completeDomain.get(pos).split("\\.");
		
		if (result.length > 2){
			result[1] = result[1] + "." + result[2];
		}
		
		// Add the buttons
		builder.setMessage( whoisContent.get(result[1]) )
			.setTitle("Dominio Ocupado")
			.setCancelable(true)
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {                    
			@Override
				public void onClick( DialogInterface dialog, int id ) {
				   dialog.cancel();
				}
            });
		// The message TextView exists only once the dialog is shown, so its text size is changed
		// after show().
		AlertDialog dialog = builder.create();
		
		dialog.show();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
	    message.setTextSize(14);
	}
  		 
  	//Data Adapter
    class MyCustomAdapter extends BaseAdapter
    {
       //Atributes
       int layoutResourceId;
       CharSequence data[] = null;
       /**
        * Quantity per row as text. The constructors start it at "1", and only the stepper buttons
        * change it, within 1 to 5.
        */
       String[] quantityTxt;
       Context context;
       Typeface tf;
       private List<String> completeDomain;
       private List<String> selection;
       /**
        * Per-row state lives in these arrays, indexed like selection, because getView inflates a
        * fresh row on each call and a row view keeps nothing between calls. itemChecked and
        * quantityTxt restore the checkbox and stepper, and itemDisabled remembers rows that may
        * not be checked.
        */
       boolean[] itemChecked;
       boolean[] itemDisabled;
       /**
        * One price entry shared by all rows. getView and every listener reload it from pricesData
        * for their own extension first, because drawing another row may have replaced it.
        */
       private JSONObject tldPrice = null;
       
       /**
        * The arrays are sized by selection, so completeDomain must be at least as long; the
        * activity builds both lists in the same loop.
        */
       public MyCustomAdapter(Context context, List<String> completeDomain, List<String> selection ){    		   
	       this.context = context;
	       this.completeDomain = completeDomain;
	       this. selection = selection;
		   itemChecked = new boolean[selection.size()];
		   itemDisabled = new boolean[selection.size()];
		   quantityTxt = new String[selection.size()];
	
		     for (int i=0; i < quantityTxt.length;i++){
		    	  quantityTxt[i] = "1";
		     }
       } 
       
       /**
        * Same initialization as the three-argument form; the activity uses this one when a session
        * is logged in.
        */
       public MyCustomAdapter(Context context, List<String> completeDomain, List<String> selection, HashMap<String,BigDecimal> normalPrices, HashMap<String,BigDecimal> domainerAndresellerPrices){    		   
	       this.context = context;
	       this.completeDomain = completeDomain;
	       this. selection = selection;
		   itemChecked = new boolean[selection.size()];
		   itemDisabled = new boolean[selection.size()];
		   quantityTxt = new String[selection.size()];
	
		     for (int i=0; i < quantityTxt.length;i++){
		    	  quantityTxt[i] = "1";
		     }
       } 
       public int getCount() {
          // The row count is the size of the selector list.
          return selection.size(); 
       }

       public Object getItem( int position ) {      	
    	  return selection.get( position );
       }

       public long getItemId( int position ) {
          return position;
       }
       
       /**
        * Inflates a new row on every call rather than reusing convertView, so everything visible
        * is set again here from the adapter arrays and the activity fields. The holder, pos and
        * tld are final so the listeners created below stay bound to this row.
        */
       @SuppressLint("ViewHolder")
       public View getView( final int position, View convertView, ViewGroup parent ){
    	   //Initialize resources and values
    	   final ViewHolder holder = new ViewHolder();
    	   View row;
    	   final int pos = position;
   		   LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		   row = inflater.inflate(R.layout.list_item, null);

    	   holder.title = (TextView)row.findViewById(R.id.textView1);
          
    	   holder.button = (Button)row.findViewById( R.id.button1 );
          
    	   holder.checkbox = (CheckBox)row.findViewById( R.id.checkBox1 );
          
    	   holder.price = (TextView)row.findViewById(R.id.price);
           
    	   holder.quantity = (TextView)row.findViewById(R.id.quantity);
    	   
    	   holder.add = (Button)row.findViewById(R.id.add);
    	   
    	   holder.decrease = (Button)row.findViewById(R.id.decrease);
           
    	   row.setTag(holder);
    	   
           //Set fonts
         	Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/Montserrat-Regular.ttf");
         	holder.title.setTypeface(tf);
         	holder.button.setTypeface(tf);
         	holder.price.setTypeface(tf);
          
          // Purchasable rows show the checkbox and stepper and hide the button while keeping its
          // space. Whois rows do the reverse, so only whois rows can reach whoisClick.
          if (selection.get(position).equals("comprar")){  	 	
        	 	holder.button.setBackgroundResource(R.drawable.buy_base);
        	 	holder.button.setVisibility(View.INVISIBLE);
        	 	holder.checkbox.setVisibility(View.VISIBLE);
        	 	holder.add.setVisibility(View.VISIBLE);
        	 	holder.decrease.setVisibility(View.VISIBLE);
        	 	holder.quantity.setVisibility(View.VISIBLE);
             
          }else{            
        	 	holder.button.setBackgroundResource(R.drawable.whois_base);
        	 	holder.button.setVisibility(View.VISIBLE);
        	 	holder.checkbox.setVisibility(View.INVISIBLE);
        	 	holder.add.setVisibility(View.INVISIBLE);
        	 	holder.decrease.setVisibility(View.INVISIBLE);
        	 	holder.quantity.setVisibility(View.INVISIBLE);
          }
          
          holder.button.setTextColor(Color.WHITE);

          // Names longer than 12 characters show "..." and their last 9 characters, so
          // "mydomainname.com" (16) becomes "...nname.com".
          if (completeDomain.get(position).length() > 12){
        	  holder.title.setText("..."+completeDomain.get(position).substring(completeDomain.get(position).length()-9,completeDomain.get(position).length()));
          } else{
        	  holder.title.setText(completeDomain.get(position));
          }
          
          //Set text
          holder.button.setText(selection.get(position));
          
          //Button Whois function
          holder.button.setOnClickListener(new View.OnClickListener() 
          {
        	  public void onClick(View v){
        		  whoisClick(pos);
              }
          });
          
          //Disable the checkbox for .us and .pro domains
          final String[] tld =  completeDomain.get(position).split("\\.");
		
          if (tld.length > 2){
        	  tld[1] = tld[1] + "." + tld[2];
          }
          // "us" and "pro" rows are marked disabled. The flag is never cleared, and the checkbox
          // is enabled or disabled from it on every draw.
          if (tld[1].equals("us") || tld[1].equals("pro")){
        	  itemDisabled[pos] = true;
          }
          
          if (itemDisabled[position]){
        	  holder.checkbox.setEnabled(false);
          } else{
        	  holder.checkbox.setEnabled(true);
          }
          
          // Restores the stored quantity, so a redrawn row keeps its stepper value.
          holder.quantity.setText(quantityTxt[pos]);

          // If the extension is missing from pricesData, the exception is printed and tldPrice
          // keeps whatever entry it last held.
          try{
			tldPrice = (JSONObject)pricesData.get(tld[1]);
          } catch ( JSONException e ){
        	   e.printStackTrace();
          }
          //Check user group
			if ( session.getUserGroupId() == 6 || session.getUserGroupId() == 7  ){
				//Reseller price users
				try{
					if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
						holder.price.setText("$ "+tldPrice.get("newReseller").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
						holder.price.setText("$ "+tldPrice.get("twoReseller").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
						holder.price.setText("$ "+tldPrice.get("threeReseller").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
						holder.price.setText("$ "+tldPrice.get("fourReseller").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
						holder.price.setText("$ "+tldPrice.get("fiveReseller").toString()+" MXN");
					}
					
				} catch ( JSONException e){
				}
			
			//Regular users
			}else{
				try{
					if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
						holder.price.setText("$ "+tldPrice.get("newWithoutHosting").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
						holder.price.setText("$ "+tldPrice.get("twoWithoutHosting").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
						holder.price.setText("$ "+tldPrice.get("threeWithoutHosting").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
						holder.price.setText("$ "+tldPrice.get("fourWithoutHosting").toString()+" MXN");
					}else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
						holder.price.setText("$ "+tldPrice.get("fiveWithoutHosting").toString()+" MXN");
					}

				}catch ( JSONException e ){
					e.printStackTrace();
				}
			}
          // Restored from itemChecked through setChecked, which does not fire the click listener
          // set below, so redrawing a row never changes the subtotal.
          holder.checkbox.setChecked(false);
          
          //Assign last checkbox states before the screen changes
          if (itemChecked[position])
        	  holder.checkbox.setChecked(true);
          else
        	  holder.checkbox.setChecked(false);
          //Check box function + update totals
          holder.checkbox.setOnClickListener(new View.OnClickListener() 
          {
        	 // Runs after the toggle, so isChecked already gives the new state. Checking records
        	 // the row and adds the price for its current quantity, and unchecking removes it and
        	 // subtracts the same price. For example, an ordinary row at quantity 2 with
        	 // twoWithoutHosting "300" adds 300 to the subtotal.
        	 public void onClick(View v){
        		 try {
					tldPrice = (JSONObject)pricesData.get(tld[1]);
        		 } catch (JSONException e) {
					e.printStackTrace();
        		 }
       		 
        		 //If is checked
        		 if (holder.checkbox.isChecked()){
        			 itemChecked[pos] = true;
            
        			 // Keyed by the full name, so each domain appears once; the value is the
        			 // current quantity string.
        			 domainsToBuy.put(completeDomain.get(pos).toString(),quantityTxt[pos]);
            
        			 //Reseller price user or ordinary user?
        			 if ( session.getUserGroupId() != 6 && session.getUserGroupId() != 7  ){
        				 //Ordinary user
        				 try {
        					 if ( Integer.valueOf( holder.quantity.getText().toString() ) == 1  ){
                    		 
        						 subtotal = subtotal.add(new BigDecimal( tldPrice.get("newWithoutHosting").toString() ));
        					 } else if ( Integer.valueOf( holder.quantity.getText().toString() ) == 2  ){
        						 subtotal = subtotal.add(new BigDecimal( tldPrice.get("twoWithoutHosting").toString() ));
        					 } else if ( Integer.valueOf( holder.quantity.getText().toString() ) == 3  ){
        						 subtotal = subtotal.add(new BigDecimal( tldPrice.get("threeWithoutHosting").toString() ));
        					 } else if ( Integer.valueOf( holder.quantity.getText().toString() ) == 4  ){
        						 subtotal = subtotal.add(new BigDecimal( tldPrice.get("fourWithoutHosting").toString() ));
        					 } else if ( Integer.valueOf( holder.quantity.getText().toString() ) == 5  ){
        						 subtotal = subtotal.add(new BigDecimal(tldPrice.get("fiveWithoutHosting").toString()));
        					 }
                	 
                 
        				 } catch ( JSONException e ){
        					 e.printStackTrace();
        				 }     
            
        			 //Reseller price user
        			 } else{
        				 try{
        					 if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
        						 subtotal = subtotal.add(new BigDecimal(tldPrice.get("newReseller").toString()));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
        						 subtotal = subtotal.add(new BigDecimal(tldPrice.get("twoReseller").toString()));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
        						 subtotal = subtotal.add(new BigDecimal(tldPrice.get("threeReseller").toString()));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
        						 subtotal = subtotal.add(new BigDecimal(tldPrice.get("fourReseller").toString()));
        					 }else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
        						 subtotal = subtotal.add(new BigDecimal(tldPrice.get("fiveReseller").toString()));
        					 }
                	 
        				 } catch ( JSONException e ){
        					 e.printStackTrace();
        				 }
        			 }
                
        		 } else{
        			 itemChecked[pos] = false;
                
        			 // Removing a name that is not in the map leaves the map unchanged.
        			 domainsToBuy.remove(completeDomain.get(pos).toString());
                		 
        			 if (session.getUserGroupId() != 6 && session.getUserGroupId() != 7 ){
        				 try{
        					 if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
        						 subtotal = subtotal.subtract( new BigDecimal( tldPrice.get("newWithoutHosting").toString()) );
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
        						 subtotal = subtotal.subtract( new BigDecimal( tldPrice.get("twoWithoutHosting").toString()));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
        						 subtotal = subtotal.subtract( new BigDecimal( tldPrice.get("threeWithoutHosting").toString()));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
        						 subtotal = subtotal.subtract( new BigDecimal( tldPrice.get("fourWithoutHosting").toString()));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
        						 subtotal = subtotal.subtract( new BigDecimal( tldPrice.get("fiveWithoutHosting").toString()));
        					 }
                	 
        				 } catch ( JSONException e ){
                		 
        					 e.printStackTrace();
        				 }
        			 } else{
        				 try{
        					 if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
        						 subtotal = subtotal.subtract(new BigDecimal(tldPrice.get("newReseller").toString() ));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 2 ){
        						 subtotal = subtotal.subtract(new BigDecimal(tldPrice.get("twoReseller").toString() ));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
        						 subtotal = subtotal.subtract(new BigDecimal(tldPrice.get("threeReseller").toString() ));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
        						 subtotal = subtotal.subtract(new BigDecimal(tldPrice.get("fourReseller").toString() ));
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
        						 subtotal = subtotal.subtract(new BigDecimal(tldPrice.get("fiveReseller").toString() ));
        					 }
                	 
        				 } catch ( JSONException e ){
        					 e.printStackTrace();
        				 } 
                
        			 }
                
        		 }        	
        	
        		 //Update all totals on the footer
        		 subtotal = subtotal.setScale(2, RoundingMode.HALF_UP);
        		 // The subtotal is rounded to two places, HALF_UP, before it is shown.
        		 subtotalText.setText("$ "+ String.valueOf( subtotal ) + " MXN");
        	 
        		 // Tax is 16 percent: a subtotal of 250.00 gives 4000.00, which divided by 100 is
        		 // 40.00, and the total is 290.00. Dividing by 100 always yields a terminating
        		 // decimal, so divide without a MathContext cannot throw here.
        		 iva = subtotal.multiply( new BigDecimal( 16.0 ) );
        		 iva = iva.divide( new BigDecimal( 100.0 ) );
        		 iva = iva.setScale(2, RoundingMode.HALF_UP);
        		 ivatext.setText("$ "+ String.valueOf( iva ) + " MXN");
        	 
        		 total = subtotal.add( iva );
        		 total = total.setScale(2, RoundingMode.HALF_UP);
        		 totalText.setText("$ "+ String.valueOf( total ) + " MXN");
        	 
        	 }
          });
   
          // Raises the quantity by one, up to 5. The old price is read back from the label: "$
          // 199.00 MXN" splits on spaces into "$", "199.00" and "MXN", and index 1 is the amount.
          // If the row is checked, that amount is swapped in the subtotal for the price at the new
          // quantity, and domainsToBuy gets the new quantity; the label updates even when the row
          // is unchecked.
          holder.add.setOnClickListener(new View.OnClickListener() 
          {
        	 public void onClick(View v){
				 try {
					tldPrice = (JSONObject) pricesData.get(tld[1]);
				 } catch (JSONException e) {
					e.printStackTrace();
				 }
        	
				 String[] oldPrice = holder.price.getText().toString().split(" ");
		    	 // At 5 nothing changes, but the footer is still rewritten below from the
		    	 // unchanged subtotal.
		    	 if(Integer.valueOf(holder.quantity.getText().toString())<5){
		    		 quantityTxt[pos] = "" + (Integer.valueOf(holder.quantity.getText().toString())+1);
		    		 holder.quantity.setText(quantityTxt[pos]);

                    	// Same group split as in getView: groups 6 and 7 take the Reseller keys.
                    	if (session.getUserGroupId() != 6 && session.getUserGroupId() != 7 ){
                    		try{
        					 if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
        						 if(holder.checkbox.isChecked()){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("newWithoutHosting").toString()));
        						 }
            						 
        						 holder.price.setText("$ "+tldPrice.get("newWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
        						 if ( holder.checkbox.isChecked() ){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("twoWithoutHosting").toString()));
        						 }
                            		
        						 holder.price.setText("$ "+tldPrice.get("twoWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
        						 if ( holder.checkbox.isChecked() ){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("threeWithoutHosting").toString()));
        						 }
                            		
        						 holder.price.setText("$ "+tldPrice.get("threeWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
        						 if(holder.checkbox.isChecked()){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("fourWithoutHosting").toString()));
        						 } 
                            		
        						 holder.price.setText("$ "+tldPrice.get("fourWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
        						 if(holder.checkbox.isChecked()){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("fiveWithoutHosting").toString()));
        						 }
                            		
        						 holder.price.setText("$ "+tldPrice.get("fiveWithoutHosting").toString()+" MXN");
        					 }
        				
        					 // Only checked rows have their checkout quantity updated here; an
        					 // unchecked row enters the map with its quantity when it is next
        					 // checked.
        					 if(holder.checkbox.isChecked()) {
        					 	domainsToBuy.put(completeDomain.get(pos).toString(),quantityTxt[pos]);
        					 }
                    		} catch (JSONException e) {
        				 		e.printStackTrace();
                    		}
                    	} else{
                    		try{
                    			if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
                    				if(holder.checkbox.isChecked()){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("newReseller").toString()));
                            		}
                            		
                    				holder.price.setText("$ "+tldPrice.get("newReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
                    				if ( holder.checkbox.isChecked() ){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("twoReseller").toString()));
                            		}
                            			
                    				holder.price.setText("$ "+tldPrice.get("twoReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
                    				if ( holder.checkbox.isChecked() ){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("threeReseller").toString()));
                    				}
                            		
                    				holder.price.setText("$ "+tldPrice.get("threeReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
                    				if(holder.checkbox.isChecked()){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("fourReseller").toString()));
                            		} 
                            		
                    				holder.price.setText("$ "+tldPrice.get("fourReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
                    				if(holder.checkbox.isChecked()){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("fiveReseller").toString()));
                    				}
                            		
                    				holder.price.setText("$ "+tldPrice.get("fiveReseller").toString()+" MXN");
                    			}
                    			
                    			if(holder.checkbox.isChecked()) {
                    				domainsToBuy.put(completeDomain.get(pos).toString(),quantityTxt[pos]);
                    			}
                    		} catch (JSONException e) {
                    			e.printStackTrace();
                    		}
                    	}
		    	 }

		    	 //Update all totals on the footer
	        	 subtotal = subtotal.setScale(2, RoundingMode.HALF_UP);
	        	 subtotalText.setText("$ "+ String.valueOf( subtotal ) + " MXN");
	        	 
	        	 // Same 16 percent tax and rounding as in the checkbox listener.
	        	 iva = subtotal.multiply( new BigDecimal( 16.0 ) );
	        	 iva = iva.divide( new BigDecimal( 100.0 ) );
	        	 iva = iva.setScale(2, RoundingMode.HALF_UP);
	        	 ivatext.setText("$ "+ String.valueOf( iva ) + " MXN");
	        	 
	        	 total = subtotal.add( iva );
	        	 total = total.setScale(2, RoundingMode.HALF_UP);
	        	 totalText.setText("$ "+ String.valueOf( total ) + " MXN");
        	 
        	 }
          });
        
          // Lowers the quantity by one, down to 1, mirroring the add listener: it parses the label
          // the same way, swaps the price in the subtotal for checked rows and updates the map.
          holder.decrease.setOnClickListener(new View.OnClickListener() 
          {
        	 public void onClick(View v){
				 try {
					tldPrice = (JSONObject) pricesData.get(tld[1]);
				 } catch (JSONException e) {
					e.printStackTrace();
				 }
        	
				 String[] oldPrice = holder.price.getText().toString().split(" ");
		    	 // At 1 nothing changes, but the footer is still rewritten below.
		    	 if(Integer.valueOf(holder.quantity.getText().toString())>1){
		    		 quantityTxt[pos] = "" + (Integer.valueOf(holder.quantity.getText().toString())-1);
		    		 holder.quantity.setText(quantityTxt[pos]);

                    	// Same group split as in getView: groups 6 and 7 take the Reseller keys.
                    	if (session.getUserGroupId() != 6 && session.getUserGroupId() != 7 ){
                    		try{
        					 if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
        						 if(holder.checkbox.isChecked()){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("newWithoutHosting").toString()));
        						 }
            						 
        						 holder.price.setText("$ "+tldPrice.get("newWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
        						 if ( holder.checkbox.isChecked() ){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("twoWithoutHosting").toString()));
        						 }
                            		
        						 holder.price.setText("$ "+tldPrice.get("twoWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
        						 if ( holder.checkbox.isChecked() ){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("threeWithoutHosting").toString()));
        						 }
                            		
        						 holder.price.setText("$ "+tldPrice.get("threeWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
        						 if(holder.checkbox.isChecked()){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("fourWithoutHosting").toString()));
        						 } 
                            		
        						 holder.price.setText("$ "+tldPrice.get("fourWithoutHosting").toString()+" MXN");
        					 } else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
        						 if(holder.checkbox.isChecked()){
        							 subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
        							 subtotal = subtotal.add(new BigDecimal( tldPrice.get("fiveWithoutHosting").toString()));
        						 }
                            		
        						 holder.price.setText("$ "+tldPrice.get("fiveWithoutHosting").toString()+" MXN");
        					 }
        				
        					 if(holder.checkbox.isChecked()) {
        					 	domainsToBuy.put(completeDomain.get(pos).toString(),quantityTxt[pos]);
        					 }
        				 } catch (JSONException e) {
        					 e.printStackTrace();
        				 }
                    	} else{
                    		try{
                    			if ( Integer.valueOf(holder.quantity.getText().toString()) == 1  ){
                    				if(holder.checkbox.isChecked()){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("newReseller").toString()));
                            		}
                            		
                    				holder.price.setText("$ "+tldPrice.get("newReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 2  ){
                    				if ( holder.checkbox.isChecked() ){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("twoReseller").toString()));
                            		}
                            			
                    				holder.price.setText("$ "+tldPrice.get("twoReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 3  ){
                    				if ( holder.checkbox.isChecked() ){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("threeReseller").toString()));
                    				}
                            		
                    				holder.price.setText("$ "+tldPrice.get("threeReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 4  ){
                    				if(holder.checkbox.isChecked()){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("fourReseller").toString()));
                            		} 
                            		
                    				holder.price.setText("$ "+tldPrice.get("fourReseller").toString()+" MXN");
                    			} else if (Integer.valueOf(holder.quantity.getText().toString()) == 5  ){
                    				if(holder.checkbox.isChecked()){
                    					subtotal = subtotal.subtract(new BigDecimal(oldPrice[1]));
                    					subtotal = subtotal.add(new BigDecimal( tldPrice.get("fiveReseller").toString()));
                    				}
                            		
                    				holder.price.setText("$ "+tldPrice.get("fiveReseller").toString()+" MXN");
                    			}
                    			
                    			if(holder.checkbox.isChecked()) {
                    				domainsToBuy.put(completeDomain.get(pos).toString(),quantityTxt[pos]);
                    			}
                    		} catch (JSONException e) {
                    			e.printStackTrace();
                    		}
                    	}
		    	 }

		    	 //Update all totals on the footer
	        	 subtotal = subtotal.setScale(2, RoundingMode.HALF_UP);
	        	 subtotalText.setText("$ "+ String.valueOf( subtotal ) + " MXN");
	        	 
	        	 iva = subtotal.multiply( new BigDecimal( 16.0 ) );
	        	 iva = iva.divide( new BigDecimal( 100.0 ) );
	        	 iva = iva.setScale(2, RoundingMode.HALF_UP);
	        	 ivatext.setText("$ "+ String.valueOf( iva ) + " MXN");
	        	 
	        	 total = subtotal.add( iva );
	        	 total = total.setScale(2, RoundingMode.HALF_UP);
	        	 totalText.setText("$ "+ String.valueOf( total ) + " MXN");
        	 
        	 }
          });
 
          // Returns the fresh row with its listeners bound to this position.
          return row;
       }
             
       //Save Data of the components
       private class ViewHolder {
    	   /**
    	    * Views of one row, gathered so the listeners created in getView can reach them through
    	    * the final holder.
    	    */
    	   TextView quantity;
    	   TextView title;
    	   Button button;
           CheckBox checkbox;
           TextView price;
           Button add;
           Button decrease;
       }
    }
}
