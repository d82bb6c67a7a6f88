/*
 * Runs a domain order or renewal checkout for a logged-in user against a billing API, falling back
 * to a Braintree PayPal charge when account credit does not cover the invoice. When the "checkout"
 * preference is true, onCreate starts LongOperation, which validates the login, loads client
 * details, creates the order, refreshes the total for renewals and applies credit, leaving an
 * outcome code in answer. Its onPostExecute renders that code, copies the shown texts into
 * oldState and starts GetCreditBalance, which clears "checkout" so onResume restores from
 * oldState. The PayPal path runs f_consulta_token, setup, f_hace_cargo_paypal, paymentSucceeded,
 * then addLongOperation to record the payment on the invoice.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that drives the whole checkout. The static fields carry the invoice, amount, outcome code
 * and Braintree values between the background tasks, the Volley callbacks and the Braintree
 * listener, and being static they outlive any single instance of the activity within the process.
 */
@SuppressLint("InflateParams") public class CheckOutActivity extends ActionBarActivity {

    // Codigo Global
    private HashMap<String, String>       dataToBuy;
    /**
     * Set by LongOperation from the addorder reply, then read by the GetInvoice, applycredit,
     * PayPal charge and addinvoicepayment requests and by the on-screen result messages.
     */
    public static String invoiceid;
    /**
     * Amount as text: the "total" extra for new orders, or null for renewals until LongOperation
     * replaces it with the invoice total from GetInvoice. The same value is sent to applycredit,
     * PayPalRequest, the server charge and addinvoicepayment.
     */
    public static String total;
    /**
     * Outcome code written by LongOperation: -1 at start and whenever a reply cannot be parsed, -2
     * login rejected, -3 client details rejected, -6 order rejected, -4 order created but credit
     * not applied, 1 order created and credit applied. onPostExecute picks the screen from it.
     */
    public static int answer = -1;
    /**
     * Copied from the "isRenewal" extra; only the exact text "TRUE" selects renewal mode, which
     * means a null starting total, domainrenewals order parameters and the extra GetInvoice call.
     */
    public static String isRenewal;
    /**
     * Base64 text that addLongOperation decodes into the API address; every other request decodes
     * apiUri instead, which holds the same encoded text.
     */
    private static String url = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL2luY2x1ZGVzL2FwaS5waHA=";
    /**
     * Base64 text decoded as UTF-8 before each request and sent as the accesskey parameter of
     * every API call.
     */
    private String api_access_key = "MXu2fiB4UixsGQQuBMZFNl==";
    /**
     * Base64 text decoded as UTF-8 into the address that GetCreditBalance and every stage of
     * LongOperation post to; the stages differ only in their action parameter.
     */
    private String apiUri = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL2luY2x1ZGVzL2FwaS5waHA=";
    /**
     * This and user_w are Base64 texts decoded per request and sent as the password and username
     * parameters accompanying every API call.
     */
    private String pass_w = "ZTlkYTk0MzMzNjZmMGI4OTUzZTk4MDBlMTMzNGQzYWQ=";
    private String user_w = "MWNsM2NrZDRtMTNu";
    /**
     * Name of the private preference file holding the "checkout" flag. True means onCreate should
     * run the checkout calls; false means the calls finished and onResume should restore the saved
     * texts.
     */
    final String PREFS_NAME = "MyPrefsFile";
    private SharedPreferences settings;
    /**
     * Supplies the login state, user id, email and stored password used by the login check and the
     * API requests.
     */
    private SessionManager session;
    /**
     * Created fresh by LongOperation.onPreExecute, so it is null until that task has started; each
     * result renderer writes the shown button, title, description and credit texts into it under
     * the key constants below.
     */
    private Bundle oldState;
    private TextView description;
    private TextView title;
    private TextView credit;
    private TextView textResponse;
    private Button button;
    private com.android.volley.toolbox.StringRequest stringRequest;
    // ----------------------------------------------------------------------------
    static final String descriptionText        = "descriptionText";
    /**
     * These five constants are keys into oldState, written by every result renderer and read back
     * by onResume.
     */
    static final String titleText              = "titleText";
    static final String buttonBackgroundState  = "buttonBackgroundState";
    static final String buttonState            = "buttonState";
    static final String creditBalanceText      = "creditBalanceText";

    // Transaction id set after a successful PayPal charge
    private String              paypalTransactionId = null;
    /**
     * Unused by the code shown here; each Volley call builds its own local queue.
     */
    private com.android.volley.RequestQueue    mRequestQueue;

    /**
     * Options menu captured by onCreateOptionsMenu so onResume and onPause can rebuild it; null
     * until the system has created the menu, which is why every rebuild checks it.
     */
    private Menu menu;

    /**
     * Braintree client token parsed from the f_consulta_token reply; setup needs it to create the
     * fragment.
     */
    public static String  clienToken;
    /**
     * One-time payment nonce delivered by the Braintree listener and posted by
     * f_hace_cargo_paypal.
     */
    public static String  nonce;
    /**
     * Replaced on every setup call, each new instance getting its own nonce listener.
     */
    private static BraintreeFragment mBraintreeFragment;
    public boolean suses = false;
    /**
     * Shared by the PayPal path: f_consulta_token and f_hace_cargo_paypal show it non-cancelable,
     * and it is dismissed by their callbacks or by the delayed Runnable in setup.
     */
    ProgressDialog progressDialog;

    /**
     * Builds the custom action bar, ends at once without a logged-in session, reads the order
     * extras, wires the navigation buttons and starts LongOperation when the "checkout" preference
     * allows it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        // The up arrow is enabled here; selecting it arrives in onOptionsItemSelected as
        // android.R.id.home and acts like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("              ");
        // Hides the home icon view if present
        if (findViewById(android.R.id.home) != null) {
            findViewById(android.R.id.home).setVisibility(View.GONE);
        }
        // Links custom actionbar to activity
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, which is why the class suppresses the InflateParams lint
        // warning; the LayoutParams below supply wrap-content size and centred gravity instead.
        View v = inflator.inflate(R.layout.custom_actionbar, null);
        // Add item layout
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams
                .WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(v, params);
        // A transparent drawable replaces the icon so only the centred custom view is visible.
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color
                .transparent)));

        // Controladores de Sesion
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Session Manager
        session  = new SessionManager(getApplicationContext());

        // Without a session the activity ends before setContentView, so no view lookups or network
        // calls happen; the flag is set to true so a later visit runs the checkout.
        if (!session.isLoggedIn()) {
            Toast toast = Toast.makeText(getApplicationContext(), "No has Iniciado Sesión", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();

            finish();
            settings.edit().putBoolean("checkout", true).commit();
            return;
        }
        // Every findViewById below depends on this layout having been set.
        setContentView(R.layout.checkout_activity);

        // Sets the section name shown in the layout
        TextView seccionMenu = (TextView) findViewById(R.id.seccionMenu);
        seccionMenu.setText("REVISAR");
        // Get values passed by calling activity through the bundle
        final Bundle data = getIntent().getExtras();
        // Keys are domain names and values their periods in years, as sent in regperiod; a missing
        // extra leaves dataToBuy null, and LongOperation iterates it when building the order.
        dataToBuy = (HashMap<String, String>) getIntent().getSerializableExtra("datatobuy");
        // The launching Intent must carry extras with an "isRenewal" string, because the
        // comparison below calls toString on it.
        isRenewal = data.getString("isRenewal");
        // Renewals start with no amount; LongOperation fetches the invoice created by addorder and
        // takes its total from there.
        if(isRenewal.toString().equals("TRUE")){
            total = null;
        }else{
            total = data.getString("total");
        }

        // These views are rewritten by every result path: title, description, textResponse and the
        // round status button show the outcome, and credit shows the balance from
        // GetCreditBalance.
        button = (Button) findViewById(R.id.button);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        textResponse = (TextView) findViewById(R.id.textResponse);
        credit = (TextView) findViewById(R.id.new_wage);

        // Adds the Custom with Style a Font to Button,Title and Description
        String boldFontPath = "fonts/Montserrat-Bold.ttf";
        // Bold Montserrat goes on the button, title and addFunds; regular goes on the description
        // and response texts.
        String regularFontPath = "fonts/Montserrat-Regular.ttf";
        Typeface btf = Typeface.createFromAsset(getAssets(), boldFontPath);
        Typeface rtf = Typeface.createFromAsset(getAssets(), regularFontPath);
        button.setTypeface(btf);
        title.setTypeface(btf);
        description.setTypeface(rtf);
        textResponse.setTypeface(rtf);

        // Navigation buttons; each one, when it leaves, finishes this activity and writes
        // "checkout" true so the next visit runs the checkout again.
        Button promotions= (Button) findViewById(R.id.promotions);
        Button profile= (Button) findViewById(R.id.profile);
        Button prices= (Button) findViewById(R.id.prices);
        Button home= (Button) findViewById(R.id.home);
        Button addFunds= (Button) findViewById(R.id.add);

        // Adds a Custom Font for the addFunds Button
        addFunds.setTypeface(btf);

        // Opens the profile with "fromCheckOut" set, so that screen can tell it was reached from
        // checkout, and ends this one.
        addFunds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent next = new Intent(getApplicationContext(),
                        ProfileActivity.class);
                next.putExtra("fromCheckOut", true);
                startActivity(next);
                overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                finish();
                settings.edit().putBoolean("checkout", true).commit();

            }
        });

        // Promotions, profile and prices each check for an active or connecting network before
        // leaving; with none they only show a toast and stay on this screen.
        promotions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActiveNetworkInfo returns null with no network at all, hence the null check
                // before isConnectedOrConnecting.
                ConnectivityManager cm =
                        (ConnectivityManager) getApplicationContext().getSystemService(Context
                                .CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null
                        && activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    Intent next = new Intent(getApplicationContext(), NewsActivity.class);
                    startActivity(next);
                    overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                    finish();
                    settings.edit().putBoolean("checkout", true).commit();

                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), "El usuario o la contraseña son incorrectos", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        });

        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager cm =
                        (ConnectivityManager) getApplicationContext().getSystemService(Context
                                .CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null
                        && activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    Intent next = new Intent(getApplicationContext(), ProfileActivity.class);
                    startActivity(next);
                    overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                    finish();
                    settings.edit().putBoolean("checkout", true).commit();

                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), "El usuario o la contraseña son incorrectos", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        });

        prices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager cm =
                        (ConnectivityManager) getApplicationContext().getSystemService(Context
                                .CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null
                        && activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    Intent next = new Intent(getApplicationContext(), ShowPricesActivity.class);
                    startActivity(next);
                    overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                    finish();
                    settings.edit().putBoolean("checkout", true).commit();

                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), "El usuario o la contraseña son incorrectos", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        });

        // ACCION DEL BOTON HOME
        home.setOnClickListener(new View.OnClickListener() {
            // Home leaves without the connectivity check that the other three buttons do.
            public void onClick(View v) {
                Intent next = new Intent(getApplicationContext(),
                        MainActivity.class);
                startActivity(next);
                overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                finish();
                settings.edit().putBoolean("checkout", true).commit();
            }
        });

        // Defaults to true, so a first visit runs the checkout. It is false only between
        // GetCreditBalance finishing and the next onStop, onDestroy or navigation away, each of
        // which sets it back to true.
        if (settings.getBoolean("checkout", true)) {
            new LongOperation().execute("");
        }
    }
    // Google Analytics tracking
    public void onStart() {
        // Paired with activityStop in onStop so EasyTracker records this screen's visible period.
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    // Google Analytics tracking
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Resetting here means that once the activity has been stopped, a fresh onCreate runs the
        // whole checkout again instead of relying on oldState.
        settings.edit().putBoolean("checkout", true).commit();
    }

    /**
     * Same reset as onStop, so a destroyed instance never leaves the flag false behind it.
     */
    public void onDestroy() {
        super.onDestroy();
        settings.edit().putBoolean("checkout", true).commit();
    }
    /**
     * Activates Facebook app event logging, restores the rendered result when the checkout has
     * finished, and rebuilds the menu for the current login state.
     */
    public void onResume() {
        super.onResume();
        // Facebook app events activation
        AppEventsLogger.activateApp( getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
        // The flag is false only after GetCreditBalance ran, and by then LongOperation has created
        // oldState and one of its renderers has filled the button, title and description keys.
        if (!settings.getBoolean("checkout", true)) {
            // Restore the saved state of the inputs once the checkout has its answer
            button.setText(oldState.getString(buttonState));
            button.setBackgroundResource(oldState.getInt(buttonBackgroundState));
            title.setText(oldState.getString(titleText));
            description.setText(oldState.getString(descriptionText));
            credit.setText(oldState.getString(creditBalanceText));
        }

        // ActionBar Menu management
        if (menu != null) {
            // The menu is cleared and reinflated on every resume so its items match the current
            // login state: menu_logout when logged in, main otherwise.
            menu.clear();
        }
        // menu may still be null on the first resume because the system creates the options menu
        // after it; onCreateOptionsMenu then inflates it itself.
        if (session.isLoggedIn()) {
            if (menu != null) {
                getMenuInflater().inflate(R.menu.menu_logout, menu);
            }
        }
        else {
            if (menu != null) {
                getMenuInflater().inflate(R.menu.main, menu);
            }
        }

    }

    /**
     * Performs the same menu rebuild as onResume before the screen loses focus.
     */
    public void onPause() {
        super.onPause();

        if (menu != null) {
            menu.clear();
        }
        if (session.isLoggedIn()) {
            if (menu != null) {
                getMenuInflater().inflate(R.menu.menu_logout, menu);
            }
        }
        else {
            if (menu != null) {
                getMenuInflater().inflate(R.menu.main, menu);
            }
        }

    }

    /**
     * Keeps the menu reference for later rebuilds and chooses the logout or main menu from the
     * session state.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        if (session.isLoggedIn()) {
            getMenuInflater().inflate(R.menu.menu_logout, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    /**
     * Handles the action bar items; every branch that leaves this screen finishes it, and all
     * except profile also write "checkout" true directly.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.login:
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                finish();
                settings.edit().putBoolean("checkout", true).commit();

                return true;
            case R.id.about_us:
                AboutDialog about = new AboutDialog(this);
                about.show();
                return true;
            case R.id.send_feedback:
                Intent testIntent1 = new Intent(Intent.ACTION_VIEW);
                // Builds a mailto URI with a fixed subject, an empty body and a fixed recipient,
                // then hands it to whatever app handles ACTION_VIEW for it.
                Uri data = Uri.parse("mailto:?subject=" + "|Feedback app AcmeHost|"
                        + "&body=" + "" + "&to=" + "devteam_leader@acmehost.example");
                testIntent1.setData(data);
                startActivity(testIntent1);
                finish();
                settings.edit().putBoolean("checkout", true).commit();

                return true;
            case R.id.logout:
                // Clears the session before going to MainActivity, so the next onCreateOptionsMenu
                // there sees a logged-out state.
                session.logoutUser();
                Intent next = new Intent(getApplicationContext(),
                        MainActivity.class);
                startActivity(next);
                overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                finish();
                settings.edit().putBoolean("checkout", true).commit();

                return true;
            case android.R.id.home:
                // Up behaves like back, but with the right-slide animation instead of the
                // left-slide used when moving forward.
                super.onBackPressed();
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                finish();
                settings.edit().putBoolean("checkout", true).commit();

                return true;
            case R.id.profile:
                // Same connectivity check as the profile button; this branch does not write the
                // flag itself, leaving the reset to onStop and onDestroy.
                ConnectivityManager cm1 =
                        (ConnectivityManager) getApplicationContext().getSystemService
                                (Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork1 = cm1.getActiveNetworkInfo();
                boolean isConnected1 = activeNetwork1 != null &&
                        activeNetwork1.isConnectedOrConnecting();

                // Display check internet connection message only if it's needed
                if (isConnected1) {
                    Intent nex = new Intent(getApplicationContext(), ProfileActivity.class);
                    startActivity(nex);
                    overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                    finish();
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Compruebe su conexión a" +
                            " Internet", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // --- launch PayPal checkout with the BT client token -----------------
    private void setup(){
        // Needs clienToken from f_consulta_token and a non-null total. It creates the Braintree
        // fragment, registers the nonce listener that triggers the server charge, and opens PayPal
        // for a one-time authorization of total in MXN.
        try {
            mBraintreeFragment = BraintreeFragment.newInstance(this, clienToken);
            mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    // Send nonce to your server
                    nonce = paymentMethodNonce.getNonce();
                    // The nonce alone moves no money; the charge is made by the server request
                    // that f_hace_cargo_paypal sends with it.
                    f_hace_cargo_paypal();
                }
            });

            // total here is either the "total" extra or, for renewals, the invoice total fetched
            // by LongOperation.
            PayPalRequest request = new PayPalRequest(total)
                    .currencyCode("MXN")
                    .intent(PayPalRequest.INTENT_AUTHORIZE);
            PayPal.requestOneTimePayment(mBraintreeFragment, request);

            // The Handler binds to the calling thread, the main thread here because setup runs
            // from a Volley response listener; the dialog closes after a fixed 4000 ms rather than
            // on any PayPal event.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            }, 4000);

        } catch (InvalidArgumentException e) {
            // Shows the message of the InvalidArgumentException thrown by
            // BraintreeFragment.newInstance, for example when the token is not accepted.
            Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }

    /**
     * Shows the non-cancelable progress dialog, posts action obtener_token with the API key header
     * and expects a JSON reply such as {"token": "..."}. A parsed token goes to clienToken and
     * setup; a parse or network error only dismisses the dialog.
     */
    public void f_consulta_token() {
        progressDialog.setMessage("Validando..");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A new queue is built for each call and stopped inside both callbacks once its single
        // request has answered.
        final RequestQueue queque =  com.android.volley.toolbox.Volley.newRequestQueue
                (getApplicationContext());
        StringRequest strRequest = new StringRequest(Request.Method.POST, "https://app.acmehost.example/braintree_token",
                new Response.Listener<String> () {
                    @Override
                    public void onResponse(String json) {
                        queque.stop();
                        try {
                            JSONObject response = new JSONObject(json);
                            // getString throws JSONException if the reply has no "token" key,
                            // which lands in the catch below and skips setup.
                            clienToken = response.getString("token");
                            setup();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf keeps the log call from receiving null when the
                        // VolleyError has no message.
                        Log.d("ConsultaToken", String.valueOf(error.getMessage()));
                        progressDialog.dismiss();
                        queque.stop();
                    }
                }
        ) {
            //Pass the URL Parameters
            @Override
            protected Map<String,String>  getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String> ();
                // Volley form-encodes this map as the POST body.
                params.put("action",       "obtener_token");
                return params;
            }
            @Override
            public Map<String,String>getHeaders()throws AuthFailureError{
                HashMap<String,String>headers=new HashMap<String,String>();
                // Header sent with the token request; f_hace_cargo_paypal sends the same header
                // and value.
                headers.put("api-key-app-whois-paypal","API_KEY_PLACEHOLDER");
                return headers;

            }
        };
        // Ten-second timeout and zero retries, so Volley sends the request once and reports a
        // timeout as an error.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queque.add(strRequest);
    }


    // --- hacer el cobro a paypal ------------------------------------------
    public void f_hace_cargo_paypal() {
        // Posts the nonce, amount, description and invoice id to the server charge endpoint. A
        // reply of {"status": true, "transactionid": "..."} goes to paymentSucceeded, {"status":
        // false, "msg": "..."} to paymentFailed, and a reply missing those keys shows the
        // JSONException message.
        progressDialog.setMessage("Validando pago..");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This local queue, not the mRequestQueue field of the same name, is the one both
        // callbacks stop.
        final RequestQueue mRequestQueue =  com.android.volley.toolbox.Volley.newRequestQueue
                (getApplicationContext());
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, "https://app.acmehost.example/braintree_checkout",
                new Response.Listener<String> () {
                    @Override
                    public void onResponse(String json) {
                        progressDialog.dismiss();
                        mRequestQueue.stop();
                        try {
                            JSONObject response = new JSONObject(json);

                            // Parsed before anything else; getBoolean throws when "status" is
                            // absent, skipping both outcome methods.
                            boolean status = response.getBoolean("status");
                            if (status) {
                                paymentSucceeded(response.getString("transactionid"));
                            }
                            else {
                                paymentFailed("error",response.getString("msg"));
                            }
                        }
                        catch (JSONException e)
                        {
                            // Covers both an unparseable reply and a missing "transactionid" or
                            // "msg" key.
                            Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        mRequestQueue.stop();
                        Toast toast = Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
        ) {
            //Pass the URL Parameters
            @Override
            protected Map<String,String> getParams() {
                HashMap<String, String> params = new HashMap<String, String> ();
                params.put("action",   "aplicar_pago");
                params.put("nonce",    nonce);
                // The amount charged must match the invoice, and addLongOperation later records
                // this same total against invoiceid.
                params.put("amount",   total);
                params.put("description", "Compra de dominio desde la app Móvil de AcmeHost");
                params.put("invoiceid",    invoiceid);

                return params;
            }
            @Override
            public Map<String,String>getHeaders(){
                HashMap<String,String>headers=new HashMap<String,String>();
                headers.put("api-key-app-whois-paypal","API_KEY_PLACEHOLDER");
                return headers;

            }
        };
        // Fifteen-second timeout and zero retries, so the charge request is sent exactly once by
        // Volley.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Shows the successful payment and records it on the invoice.
     * @param paypalTransactionId - The id in paypal for the transaction
     */
    // Last answer, seems like everything went well
    public void paymentSucceeded(String paypalTransactionId) {
        // Shows the paid state, saves it into oldState, hides the PayPal button and logo, and
        // starts addLongOperation to mark the invoice as paid.
        Toast toast = Toast.makeText(this, "¡El pago fue exitoso!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Set the message to a user-friendly status message
        title.setText("¡Éxito!");
        description.setText("El recibo " + invoiceid + " ha sido pagado y su orden ha sido procesada.");
        button.setText("\u2713");
        button.setBackgroundResource(R.drawable.success_style_button);
        // Store button's current state
        oldState.putInt(buttonBackgroundState, R.drawable.success_style_button);
        // oldState is non-null here because LongOperation created it before the PayPal button
        // could be shown.
        oldState.putString(buttonState, button.getText().toString());
        oldState.putString(titleText, title.getText().toString());
        oldState.putString(descriptionText, description.getText().toString());

        // Disable paypal embedded button
        Button addPaypal = (Button) findViewById(R.id.add_paypal);
        // An invisible view receives no clicks, so the PayPal charge cannot be started again from
        // this screen.
        addPaypal.setVisibility(View.INVISIBLE);
        ImageView paypalog = (ImageView) findViewById(R.id.imagepp);
        paypalog.setVisibility(View.INVISIBLE);

        // Operation to add Paypal payment to invoice
        this.paypalTransactionId = paypalTransactionId;
        // The field is assigned just above because addLongOperation's doInBackground reads it as
        // transid.
        new addLongOperation().execute();
    }

    // Last answer, seems like there were some errors
    public void paymentFailed(String errorID, String errorMessage) {
        // errorID is joined to "Error Paypal" without a space; paymentFailed("error", "declined")
        // shows "Error Paypalerror. declined".
        Toast toast = Toast.makeText(getApplicationContext(), "Error Paypal" + errorID + ". " + errorMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    // Shows that the payment was cancelled
    public void paymentCanceled() {
        Toast toast = Toast.makeText(this, "El pago fue cancelado", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reads the client's account statistics after LongOperation has rendered its result, shows the
     * credit balance line, and clears the "checkout" flag once it finishes, whatever the reply.
     */
    private class GetCreditBalance extends AsyncTask<String, Void, Void> {
        // Instance Variables
        private String              Error = null;
        /**
         * Created at construction, so the task must be built on the main thread, as the call in
         * LongOperation.onPostExecute does.
         */
        private ProgressDialog      Dialog = new ProgressDialog(CheckOutActivity.this);
        private StringBuilder       builder;
        private HttpPost            httppost;
        private BufferedReader      reader;

        /**
         * The non-cancelable dialog blocks input until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            //Start Progress Dialog (Message)
            Dialog.setMessage("Espera por favor...");
            Dialog.setCancelable(false);
            Dialog.show();
        }

        /**
         * Runs off the main thread; it only fills builder with the raw reply, leaving parsing to
         * onPostExecute on the main thread.
         */
        protected Void doInBackground(String... urls) {
            // Get String from base64 segment
            byte[] data = Base64.decode(api_access_key, Base64.DEFAULT);
            // Each field is Base64-decoded and turned into a UTF-8 string before use.
            byte[] usernameData = Base64.decode(user_w, Base64.DEFAULT);
            byte[] passwordData = Base64.decode(pass_w, Base64.DEFAULT);
            byte[] apiURLData = Base64.decode(apiUri, Base64.DEFAULT);
            String account = null;
            String username = null;
            String password = null;
            String apiURL = null;
            try {
                apiURL = new String(apiURLData, "UTF-8");
                account = new String(data, "UTF-8");
                username = new String(usernameData, "UTF-8");
                password = new String(passwordData, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
//**************************************************************************************************
            // Connection and building query parameters
            HttpClient httpclient = new DefaultHttpClient();
            // Posts to the decoded apiUri address.
            httppost = new HttpPost(apiURL);

            // Building query parameters
            ArrayList<NameValuePair> postParameters = new ArrayList<>();

            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("password", password));


            postParameters.add(new BasicNameValuePair("action", "getclientsdetails"));

            // The session's numeric user id becomes text through concatenation with the empty
            // string.
            postParameters.add(new BasicNameValuePair("clientid", "" + session.getUserId()));


            postParameters.add(new BasicNameValuePair("stats", "true"));
            postParameters.add(new BasicNameValuePair("responsetype", "json"));

            postParameters.add(new BasicNameValuePair("accesskey", account));
            try {
                builder = new StringBuilder();
                // UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded
                // body.
                httppost.setEntity(new UrlEncodedFormEntity(postParameters));

                // Processing the response from the server (JSON)
                HttpResponse response = httpclient.execute(httppost);

                // Lines are joined without separators; a JSON reply still parses that way.
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                        "UTF-8"));
                String l;
                while ((l = reader.readLine()) != null) {
                    builder.append(l);
                }
            }catch (UnsupportedEncodingException e) {
                System.out.println(e.toString());
            }catch (ClientProtocolException e) {
                System.out.println(e.toString());
            }catch (IOException e) {
                System.out.println(e.toString());
            }
            // On any network error builder stays empty or partial, and onPostExecute's parse then
            // fails into its JSONException catch.
            return null;
        }

        /**
         * Expects {"result": "success", "stats": {"creditbalance": ...}}. A creditbalance of
         * 150.00 is inserted between the fixed Spanish phrases and saved under creditBalanceText;
         * any other result hides the credit view; a parse error leaves it unchanged.
         */
        protected void onPostExecute(Void unused) {
            if(Error==null){
                // Perform parsing on JSONResponse
                try {
                    // Result from the query in JSONObject
                    JSONObject jObj = new JSONObject(builder.toString());
                    // Get the result from the data string
                    String result = jObj.getString("result");
                    // Comparing resulting strings with expected server answers
                    if (result.equals("success")) {
                        // get credit balance
                        JSONObject clientstats = (JSONObject) jObj.get("stats");
                        // clientstats.get returns the raw value, and toString prints it whether
                        // the server sent a number or a string.
                        credit.setText("Su nuevo saldo es" + " " + clientstats.get
                                ("creditbalance").toString() + " " + "en créditos con AcmeHost");
                        oldState.putString(creditBalanceText, credit.getText().toString());
                    }else {
                        credit.setVisibility(View.INVISIBLE);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Updating shared preferences so onResume doesn't refresh unnecessarily
            settings.edit().putBoolean("checkout", false).commit();
            Dialog.dismiss();
        }
    }

    /**
     * Records the PayPal transaction against the invoice with the addinvoicepayment action; it
     * stays silent on success and renders the failure screen otherwise.
     */
    private class addLongOperation extends AsyncTask<Void, Void, Void> {
        // Instance variables
        private String              Error = null;
        /**
         * Unlike the other tasks, this one shows no progress dialog.
         */
        private ProgressDialog      Dialog = new ProgressDialog(CheckOutActivity.this);        private StringBuilder       builder;
        private HttpPost            httppost;
        private BufferedReader      reader;

        /**
         * Builds the request from the decoded credentials, invoiceid, paypalTransactionId and
         * total, and buffers the raw reply in builder for onPostExecute.
         */
        protected Void doInBackground(Void... params) {
            // Get String from base64 segment
            byte[] data = Base64.decode(api_access_key, Base64.DEFAULT);
            byte[] usernameData = Base64.decode(user_w, Base64.DEFAULT);
            byte[] passwordData = Base64.decode(pass_w, Base64.DEFAULT);
            // Decodes the static url field here, while the other tasks decode apiUri; both hold
            // the same encoded text.
            byte[] apiURLData = Base64.decode(url, Base64.DEFAULT);
            String account =null;
            String username = null;
            String password = null;
            String apiURL =null;
            try {
                account = new String(data, "UTF-8");
                username = new String(usernameData, "UTF-8");
                password = new String(passwordData, "UTF-8");
                apiURL = new String(apiURLData, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
//**************************************************************************************************

            // Connection and building query parameters
            HttpClient httpclient = new DefaultHttpClient();
            httppost = new HttpPost(apiURL);

            // Building query parameters
            ArrayList<NameValuePair> postParameters = new ArrayList<> ();


            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("password", password));
            postParameters.add(new BasicNameValuePair("action", "addinvoicepayment"));
            postParameters.add(new BasicNameValuePair("invoiceid", invoiceid));
            // Set by paymentSucceeded just before this task was started.
            postParameters.add(new BasicNameValuePair("transid", paypalTransactionId));
            postParameters.add(new BasicNameValuePair("amount", total));
            // Fixed gateway name; LongOperation sends the same name as the order's paymentmethod.
            postParameters.add(new BasicNameValuePair("gateway", "neuboxpaypal"));
            postParameters.add(new BasicNameValuePair("responsetype", "json"));
            postParameters.add(new BasicNameValuePair("accesskey", account));

            try {
                builder = new StringBuilder();
                httppost.setEntity(new UrlEncodedFormEntity(postParameters));

                // Processing the response from the server (JSON)
                HttpResponse response = httpclient.execute(httppost);

                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                        "UTF-8"));
                String l;
                while ((l = reader.readLine()) != null) {
                    builder.append(l);
                }

            }catch (UnsupportedEncodingException e) {
                System.out.println(e.toString());
            }catch (ClientProtocolException e) {
                System.out.println(e.toString());
            }catch (IOException e) {
                System.out.println(e.toString());
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            try {
                // A "success" result returns at once, keeping the success screen paymentSucceeded
                // already drew.
                if (new JSONObject(builder.toString()).getString("result").equals("success")) {
                    return;
                }
            }catch (JSONException e) {
                // An unparseable reply, such as the empty one left after a network error, is only
                // logged and then falls through to the failure screen below.
                Log.d("error json add payment", e.toString());
            }
            // The charge went through but the invoice was not marked paid
            title.setText("La compra no ha podido realizarse");
            // The PayPal charge has already gone through at this point; only the invoice update
            // reported failure, shown as error -7.
            description.setText("Número de error -7. Error al pagar la orden. Pongase en contacto en soporte@acmehost.example");
            button.setText("X");
            button.setBackgroundResource(R.drawable.failure_style_button);
            // Store button's current state
            oldState.putInt(buttonBackgroundState, R.drawable.failure_style_button);
            // Overwrites the success state that paymentSucceeded saved, so onResume restores this
            // failure screen instead.
            oldState.putString(buttonState, button.getText().toString());
            oldState.putString(titleText, title.getText().toString());
            oldState.putString(descriptionText, description.getText().toString());
        }
    }

    // Instance Methods
    private class LongOperation extends AsyncTask<String, Integer, Void> {

        /**
         * Never assigned in the code shown, so onPostExecute's null check always passes here.
         */
        private String         Error  = null;
        private ProgressDialog Dialog = new ProgressDialog(CheckOutActivity.this);
        private StringBuilder  builder;
        private HttpPost       httppost;
        private BufferedReader reader;
        private String         result = null;

        /**
         * Shows the non-cancelable dialog, creates a new oldState Bundle that drops any texts a
         * previous run saved, and resets answer to -1 so an earlier run's code cannot decide this
         * result.
         */
        protected void onPreExecute() {
            // Start Progress Dialog (Message)

            Dialog.setMessage("Comprobando datos...");
            Dialog.setCancelable(false);
            Dialog.show();
            // Store state of button for future use
            oldState = new Bundle();
            answer = -1;
        }

        /**
         * Forwards the first progress value to the dialog.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            Dialog.setProgress(progress[0]);
        }

        /**
         * Runs the API stages in order; each later stage runs only when the previous reply's
         * result is "success". A non-success reply stores its code and returns at once; an
         * unparseable one leaves answer at -1.
         */
        protected Void doInBackground(String... urls) {

            //Connect to API -----------------------------------------------------------------------
            // Connection for validating user
            byte[] data = Base64.decode(api_access_key, Base64.DEFAULT);
            // Same decoding as in the other tasks: each Base64 field becomes a UTF-8 string before
            // use.
            byte[] usernameData = Base64.decode(user_w, Base64.DEFAULT);
            byte[] passwordData = Base64.decode(pass_w, Base64.DEFAULT);
            byte[] apiURLData = Base64.decode(apiUri, Base64.DEFAULT);
            String account = null;
            String username = null;
            String password = null;
            String apiURL = null;
            try {
                account = new String(data, "UTF-8");
                username = new String(usernameData, "UTF-8");
                password = new String(passwordData, "UTF-8");
                apiURL = new String(apiURLData, "UTF-8");
            }catch (UnsupportedEncodingException e) {
                Log.e("error encoding UTF8", e.toString());
            }
//*****************************************************************************************
            // Connection and building query parameters
            HttpClient httpclient = new DefaultHttpClient();
            // Posts to the decoded apiUri address, as every later stage of this task does.
            httppost = new HttpPost(apiURL);

            // Building query parameters
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> ();

            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("password", password));

            postParameters.add(new BasicNameValuePair("responsetype", "json"));

            postParameters.add(new BasicNameValuePair("action", "validatelogin"));

            // The email and password stored by the session are checked by the validatelogin
            // action, next to the fixed credentials and access key sent with every call here.
            postParameters.add(new BasicNameValuePair("email", session.getUserEmail()));

            postParameters.add(new BasicNameValuePair("password2", session.getUserPass()));

            postParameters.add(new BasicNameValuePair("accesskey", account));

            try {
                builder = new StringBuilder();
                httppost.setEntity(new UrlEncodedFormEntity(postParameters));

                // Processing the response from the server (JSON)
                HttpResponse response = httpclient.execute(httppost);

                reader = new BufferedReader(new InputStreamReader(response.getEntity()
                        .getContent(), "UTF-8"));
                String l;
                while ((l = reader.readLine()) != null) {
                    // Only this loop keeps line breaks; JSONObject skips whitespace between
                    // tokens, so parsing is unaffected.
                    builder.append(l).append("\n");
                }

            }catch (UnsupportedEncodingException e) {
                Log.e("error encoding validate", e.toString());
            }catch (ClientProtocolException e) {
                Log.e("error protocol validate", e.toString());
            }catch (IOException e) {
                Log.e("error io validate", e.toString());
            }
            // An empty builder after a network failure makes the JSONObject constructor throw,
            // which goes to the outermost catch with answer still -1.
            try {
                // Result from first query in JSONObject
                JSONObject jObj = new JSONObject(builder.toString());
                // Get the result from the data string
                result = jObj.getString("result");

                // Every stage decodes apiUri afresh; all of them post to one address and differ
                // only by their action parameter.
                byte[] data2 = Base64.decode(apiUri, Base64.DEFAULT);
                String apiURL2 = null;

                try {
                    apiURL2 = new String(data2, "UTF-8");
                }catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Comparing resulting strings with expected server answers
                if (result.equals("success")) {
                    // Connection to query customer info.

                    HttpClient secondhttpclient = new DefaultHttpClient();
                    // Uses a new client for this second request but reuses the httppost and
                    // builder fields.
                    httppost = new HttpPost(apiURL2);

                    // Building query parameters
                    ArrayList<NameValuePair> secondPostParameters = new ArrayList<> ();

                    secondPostParameters.add(new BasicNameValuePair("username", username));
                    secondPostParameters.add(new BasicNameValuePair("password", password));

                    // Client details must come back with "success" before the order is placed;
                    // otherwise answer becomes -3.
                    secondPostParameters.add(new BasicNameValuePair("action", "getclientsdetails"));


                    secondPostParameters.add(new BasicNameValuePair("clientid", "" + session.getUserId
                            ()));



                    secondPostParameters.add(new BasicNameValuePair("stats", "true"));
                    secondPostParameters.add(new BasicNameValuePair("responsetype", "json"));

                    secondPostParameters.add(new BasicNameValuePair("accesskey", account));

                    // Network errors in this stage are swallowed; the empty reply then fails to
                    // parse and answer stays -1.
                    try {
                        builder = new StringBuilder();
                        httppost.setEntity(new UrlEncodedFormEntity(secondPostParameters));

                        // Processing the response from the server (JSON)
                        HttpResponse response = secondhttpclient.execute(httppost);

                        reader = new BufferedReader(new InputStreamReader(response.getEntity()
                                .getContent(), "UTF-8"));
                        String l;
                        while ((l = reader.readLine()) != null) {
                            builder.append(l);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Request errors are ignored here
                    } catch (ClientProtocolException e) {
                        // Request errors are ignored here
                    } catch (IOException e) {
                        // Request errors are ignored here
                    }
                    // Stage 2 completed

                    try {
                        // Result from the client details query in JSONObject
                        jObj = new JSONObject(builder.toString());
                        //Get the result from the data string

                        result = jObj.getString("result");
                        // Comparing result from second query to expected string
                        if (result.equals("success")) {
                            // Connection to make order
                            byte[] data7 = Base64.decode(apiUri, Base64.DEFAULT);
                            // Third stage: the order itself, with one indexed group of parameters
                            // per item in dataToBuy.
                            String apiURL4 = null;
                            try {
                                apiURL4 = new String(data7, "UTF-8");
                            }catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // A separate client for the order request, again reusing the shared
                            // httppost field.
                            HttpClient orderHttpClient = new DefaultHttpClient();
                            httppost = new HttpPost(apiURL4);

                            // Building query parameters
                            ArrayList<NameValuePair> orderPostParams
                                    = new ArrayList<NameValuePair> ();

                            orderPostParams.add(new BasicNameValuePair("username", username));
                            orderPostParams.add(new BasicNameValuePair("password", password));

                            // The addorder action returns the new invoice id that every later step
                            // uses.
                            orderPostParams.add(new BasicNameValuePair("action", "addorder"));

                            orderPostParams.add(new BasicNameValuePair("clientid", "" + session.getUserId()));

                            // counter gives each item its index. For a new order with
                            // {"example.com": "2"} this produces pid[0]=0, billingcycle[0],
                            // domain[0]=example.com, domaintype[0]=register, regperiod[0]=2,
                            // dnsmanagement[0]=0, idprotection[0]=0, emailforwarding[0]=0 and
                            // contactid[0]=1.
                            int counter = 0;
                            // HashMap iteration order is unspecified, so which domain gets index 0
                            // can vary, but every field for one item shares the same index.
                            for (Map.Entry pairs : dataToBuy.entrySet()) {
                                orderPostParams.add(new BasicNameValuePair("pid[" + counter + "]", "0"));


                                orderPostParams.add(new BasicNameValuePair("billingcycle[" + counter
                                        + "]", "anually"));
                                // Renewal items are keyed by domain name rather than index:
                                // {"example.com": "2"} becomes domainrenewals[example.com]=2,
                                // while regperiod below still uses the numeric index.
                                if (isRenewal.equals("TRUE")) {


                                    orderPostParams.add(new BasicNameValuePair("domainrenewals[" + pairs
                                            .getKey().toString() + "]", "" + pairs.getValue()
                                            .toString()));
                                }
                                else {


                                    orderPostParams.add(new BasicNameValuePair("domain[" + counter + "]",
                                            pairs.getKey().toString()));

                                    orderPostParams.add(new BasicNameValuePair("domaintype[" + counter + "]",
                                            "register"));
                                }
                                // The map value is the period sent for both new registrations and
                                // renewals.
                                orderPostParams.add(new BasicNameValuePair("regperiod[" + counter
                                        + "]", pairs.getValue().toString()));

                                orderPostParams.add(new BasicNameValuePair("dnsmanagement[" + counter
                                        + "]", "0"));
                                orderPostParams.add(new BasicNameValuePair("idprotection[" + counter
                                        + "]", "0"));
                                orderPostParams.add(new BasicNameValuePair("emailforwarding[" +
                                        counter + "]", "0"));



                                orderPostParams.add(new BasicNameValuePair("contactid[" + counter + "]",
                                        "1"));
                                counter = counter + 1;
                            }
                            // Fixed nameservers and payment method, sent once for the whole order
                            // after the per-item groups.
                            orderPostParams.add(new BasicNameValuePair("nameserver1", "ns33.acmehost.example"));
                            orderPostParams.add(new BasicNameValuePair("nameserver2", "ns34.acmehost.example"));
                            orderPostParams.add(new BasicNameValuePair("paymentmethod", "neuboxpaypal"));

                            orderPostParams.add(new BasicNameValuePair("responsetype", "json"));

                            orderPostParams.add(new BasicNameValuePair("accesskey", account));

                            try {
                                builder = new StringBuilder();
                                httppost.setEntity(new UrlEncodedFormEntity(orderPostParams));

                                // Processing the response from the server (JSON)
                                HttpResponse response = orderHttpClient.execute(httppost);

                                reader = new BufferedReader(new InputStreamReader(response.getEntity()
                                        .getContent(), "UTF-8"));
                                String l;
                                while ((l = reader.readLine()) != null) {
                                    builder.append(l);
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e("error", e.toString());
                            } catch (ClientProtocolException e) {
                                Log.e("error", e.toString());
                            } catch (IOException e) {
                                Log.e("error", e.toString());
                            }
                            // Stage 3 complete

                            try {
                                // Result from the order query in JSONObject
                                jObj = new JSONObject(builder.toString());
                                //Get Invoice ID and store it in invoiceid variable
                                if (jObj.get("result").toString().equals("success")) {
                                    // Stored in the static field so applycredit, the PayPal calls
                                    // and the result texts all use this invoice.
                                    invoiceid = jObj.getString("invoiceid");
                                }
                                else {
                                    // The order was rejected, so no invoice exists and no further
                                    // stage runs.
                                    answer = -6;
                                    return null;
                                }
                                // Make request to get invoice new amount in case renewal was included
                                if(isRenewal.equals("TRUE")){
                                    // Renewal orders start with a null total, so the invoice's own
                                    // total is fetched before applying credit.
                                    byte[] invoiceData = Base64.decode(apiUri, Base64.DEFAULT);
                                    String invoiceURL = null;
                                    try {
                                        invoiceURL = new String(invoiceData, "UTF-8");
                                    }catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    HttpClient getInvoiceClient = new DefaultHttpClient();
                                    httppost = new HttpPost(invoiceURL);

                                    ArrayList<NameValuePair> getInvoicePostParams = new ArrayList<NameValuePair> ();
                                    getInvoicePostParams.add(new BasicNameValuePair("username", username));
                                    getInvoicePostParams.add(new BasicNameValuePair("password", password));
                                    // GetInvoice takes the invoice id from addorder and returns
                                    // its amount in the "total" key.
                                    getInvoicePostParams.add(new BasicNameValuePair("action", "GetInvoice"));
                                    getInvoicePostParams.add(new BasicNameValuePair("invoiceid", invoiceid));
                                    getInvoicePostParams.add(new BasicNameValuePair("responsetype", "json"));
                                    getInvoicePostParams.add(new BasicNameValuePair("accesskey", account));

                                    try {
                                        builder = new StringBuilder();
                                        httppost.setEntity(new UrlEncodedFormEntity(getInvoicePostParams));

                                        // Processing the response from the server (JSON)
                                        HttpResponse response = getInvoiceClient.execute(httppost);

                                        reader = new BufferedReader(new InputStreamReader(response.getEntity()
                                                .getContent(), "UTF-8"));
                                        String l;
                                        while ((l = reader.readLine()) != null) {
                                            builder.append(l);
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        Log.e("error", e.toString());
                                    } catch (ClientProtocolException e) {
                                        Log.e("error", e.toString());
                                    } catch (IOException e) {
                                        Log.e("error", e.toString());
                                    }
                                    // Processing result
                                    try{
                                        JSONObject json_get_invoice = new JSONObject(builder.toString());
                                        if(json_get_invoice.get("result").toString().equals("success")){
                                            // On a failed or unparseable reply total keeps its
                                            // previous value, which is null in renewal mode, and
                                            // the credit stage still runs.
                                            total = json_get_invoice.get("total").toString();
                                        }
                                    }catch (JSONException e) {
                                        Log.d("error json get invoice",e.toString());
                                    }

                                }

                                // Stages of apply Credit Balance
                                byte[] creditData = Base64.decode(apiUri, Base64.DEFAULT);
                                // Final stage: applycredit asks the API to pay invoiceid for the
                                // amount in total from the client's credit balance.
                                String creditURL = null;

                                try {
                                    creditURL = new String(creditData, "UTF-8");
                                }catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                HttpClient creditHttpClient = new DefaultHttpClient();
                                httppost = new HttpPost(creditURL);

                                // Building query parameters
                                ArrayList<NameValuePair> creditPostParameters =
                                        new ArrayList<NameValuePair> ();

                                creditPostParameters.add(new BasicNameValuePair("username", username));
                                creditPostParameters.add(new BasicNameValuePair("password", password));

                                creditPostParameters.add(new BasicNameValuePair("action",
                                        "applycredit"));


                                creditPostParameters.add(new BasicNameValuePair("invoiceid",
                                        invoiceid));

                                // The amount requested equals the order total, so full payment
                                // from credit is asked for.
                                creditPostParameters.add(new BasicNameValuePair("amount",
                                        total));

                                creditPostParameters.add(new BasicNameValuePair("responsetype",
                                        "json"));

                                creditPostParameters.add(new BasicNameValuePair("accesskey", account));

                                try {
                                    builder = new StringBuilder();
                                    httppost.setEntity(new UrlEncodedFormEntity(creditPostParameters));

                                    // Processing the response from the server (JSON)
                                    HttpResponse response = creditHttpClient.execute(httppost);

                                    reader = new BufferedReader(new InputStreamReader(response
                                            .getEntity().getContent(), "UTF-8"));
                                    String l;
                                    while ((l = reader.readLine()) != null) {
                                        builder.append(l);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Log.e("error", e.toString());
                                } catch (ClientProtocolException e) {
                                    Log.e("error", e.toString());
                                } catch (IOException e) {
                                    Log.e("error", e.toString());
                                }
                                try{
                                    JSONObject json_get_result = new JSONObject(builder.toString());
                                    // "success" means the invoice was covered by credit and gives
                                    // answer 1; any other result gives -4, the case that offers
                                    // PayPal.
                                    if (json_get_result.get("result").toString().equals("success")) {
                                        // If order was successfully created and was able to apply
                                        // credit balance
                                        answer = 1;
                                    }
                                    else {
                                        // The order and invoice already exist here; only the
                                        // credit payment was refused.
                                        answer = -4;
                                        return null;
                                    }
                                }catch (JSONException e) {
                                    // A parse failure here leaves answer at -1, which
                                    // onPostExecute renders as the unknown-error screen.
                                    Log.d("error json apply credit",e.toString());
                                }
                            }catch (JSONException e) {
                                // Reached when the order reply cannot be parsed; answer stays -1.
                                e.printStackTrace();
                            }
                        }else {
                            // Client details were refused, so no order is placed.
                            answer = -3;
                            return null;
                        }
                    }catch (JSONException e) {
                        // Parse failure of the client details reply; answer stays -1.
                        Log.e("error json show prices", e.toString());
                    }
                }else {
                    // validatelogin did not return "success", so the account is treated as
                    // unknown.
                    answer = -2;
                    return null;
                }
            }catch (JSONException e) {
                // Unparseable validation response; answer stays -1
            }
            // Reached after answer 1, or after a caught parse failure that left answer at -1.
            return null;
        }

        //Runs in the UI thread
        protected void onPostExecute(Void unused) {
            // Maps answer to a title, description and button look, copies those into oldState,
            // then starts GetCreditBalance for every outcome, which refreshes the balance and
            // clears the "checkout" flag, before dismissing the dialog.
            if(Error==null){
                // The invoice message goes into textResponse here, so the descriptionText saved
                // below is whatever the description already showed.
                if (answer == 1) { // If the order was successfully created and credit balance
                    // applied.
                    title.setText("¡ÉXITO!");
                    textResponse.setText("El recibo " + invoiceid + " ha sido pagado y su orden ha sido procesada.");
                    button.setBackgroundResource(R.drawable.exito);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.exito);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                }else if (answer == -2) { // If user trying to make the order doesn't exist
                    // Centred title and error -2: the login validation did not succeed.
                    title.setText("La compra no ha podido realizarse");
                    // Center alignment of text in case error occurs
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    description.setText("Número de error " + answer + ". El usuario no existe. Pongase en contacto en soporte@acmehost.example");
                    button.setText("X");
                    button.setBackgroundResource(R.drawable.failure_style_button);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.failure_style_button);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                }else if (answer == -3) { // If client details couldn't be accessed
                    title.setText("La compra no ha podido realizarse");
                    description.setText("Número de error " + answer + ". Detalles del perfil innacesibles. Pongase en contacto en soporte@acmehost.example");
                    button.setText("X");
                    button.setBackgroundResource(R.drawable.failure_style_button);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.failure_style_button);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                }else if (answer == -4) { // If order was created but not credit balance applied
                    // Order created but credit not applied: the invoice number is shown and the
                    // PayPal button becomes available.
                    title.setText("¡ÉXITO!");
                    textResponse.setText("Se ha creado la orden con el número #" + invoiceid + ".");
                    description.setText("Crédito insuficiente, puede agregar más crédito en el siguiente botón, ó bien generar el pago con Paypal. Sí esta información es incorrecta pongase en contacto en ventas@acmehost.example");
                    button.setBackgroundResource(R.drawable.exito);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.exito);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                    // If invoice was created show button to add paypal payment option
                    Button addPaypal = (Button) findViewById(R.id.add_paypal);
                    // Until this point the PayPal button stays as the layout defines it; only
                    // answer -4 makes it visible and clickable.
                    addPaypal.setVisibility(View.VISIBLE);
                    addPaypal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Starts the PayPal path: token request, then setup, the server charge
                            // and finally the invoice update.
                            f_consulta_token();
                        }
                    });
                }else if (answer == -6) {
                    title.setText("La compra no ha podido realizarse");
                    description.setText("Número de error " + answer + ". Error al generar la orden. Pongase en contacto en soporte@acmehost.example");
                    button.setText("X");
                    button.setBackgroundResource(R.drawable.failure_style_button);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.failure_style_button);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                }else if (answer == -7) {
                    title.setText("La compra no ha podido realizarse");
                    description.setText("Número de error " + answer + ". Error al pagar la orden. Pongase en contacto en soporte@acmehost.example");
                    button.setText("X");
                    button.setBackgroundResource(R.drawable.failure_style_button);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.failure_style_button);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                }else if (answer == -1) { // If order couldn't be completed
                    title.setText("La compra no ha podido realizarse");
                    // Center alignment of text in case error occurs
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    description.setText("Número de error " + answer + ". Error desconocido -1. Pongase en contacto en soporte@acmehost.example");
                    button.setText("X");
                    button.setBackgroundResource(R.drawable.failure_style_button);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.failure_style_button);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                }else { //Case when last exit point is being used
                    // Any code without its own branch above lands here and is shown with the same
                    // failure layout.
                    title.setText("La compra no ha podido realizarse");
                    description.setText("Número de error " + answer + ". Error desconocido 0. Pongase en contacto en soporte@acmehost.example");
                    button.setText("X");
                    button.setBackgroundResource(R.drawable.failure_style_button);
                    // Store button's current state
                    oldState.putInt(buttonBackgroundState, R.drawable.failure_style_button);
                    oldState.putString(buttonState, button.getText().toString());
                    oldState.putString(titleText, title.getText().toString());
                    oldState.putString(descriptionText, description.getText().toString());
                }
                // Updates current credit balance on screen
                new GetCreditBalance().execute("");
            }
            // Dismissed after the result is drawn, so the user never sees the screen before its
            // outcome.
            Dialog.dismiss();
        }
    }
}
