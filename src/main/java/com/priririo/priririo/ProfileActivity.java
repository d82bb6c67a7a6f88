/*
 * Shows the signed-in client's profile: name, credit balance, service and domain counts, a points
 * value from a second endpoint, and a list of domains where eligible rows can be ticked for
 * renewal. It also lets the user add credit through a Braintree PayPal one-time payment. onCreate
 * binds the views and starts LongOperation and CallnbpAPI, which fill the screen when they finish.
 * Adding funds is a chain: a price dialog sets creditAmount, then CreateInvoice stores invoiceId,
 * then f_consulta_token stores clienToken, then setup opens PayPal, then the nonce listener calls
 * f_hace_cargo_paypal, then paymentSucceeded starts addLongOperation. Those fields carry data
 * between steps, so the order must hold. Renewal choices gathered by MyCustomAdapterProfile in
 * domainsToBuy are passed to CheckOutActivity.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Instantiatable")
public class ProfileActivity extends ActionBarActivity{

    private TextView completeName;
    private TextView creditBalance;
    private TextView numServices;
    private TextView numDomains;
	private TextView textRenew;
	private TextView textYear;
    private TextView creditBalanceTxt;
    private TextView numServicesTxt;
    private TextView numDomainsText;
    private TextView num_puntos;
    private TextView num_total_puntos;
    private Typeface btf, rtf;
    /**
     * Supplies the login state, user id and e-mail that the menus, the renew button and every
     * request rely on.
     */
    private SessionManager session;
    private Context cntx;
    private ListView principalListView;
    private MyCustomAdapterProfile adapter;
    private Menu menu;
    private StringRequest stringRequest;
    private RequestQueue mRequestQueue;
    /**
     * Maps a full domain name to its year count as text, for example "example.com" to "2". The
     * adapter's checkbox and +/- handlers write to it. The renew button reads it and passes it to
     * CheckOutActivity. Being keyed by name, a domain appears at most once, and unticking a row
     * removes its entry.
     */
    private HashMap<String, String> domainsToBuy;
    private SimpleAdapter adapter2;
    private String textYearRenew;
    private String textYearList;
    private String textTitle;
    /**
     * listOfDomains, listOfStatus and ListOfRenew are parallel: the same index describes the same
     * domain, and ListOfRenew holds "renewal" or "noRenewal" for that row.
     */
    private List<String> listOfDomains;
    private List<String> listOfStatus;
    private List<String> ListOfRenew;
    private String dateRenew;
    private String statusRenew;
    private String textDomaintmp;
    private Button btnRenew;
    private Button addFunds;
    /**
     * Created anew by setup for each payment and carries the nonce listener registered there.
     */
    private static BraintreeFragment mBraintreeFragment;
    private static final int REQUEST_PAYPAL_CHECKOUT = 2;
    /**
     * Base64 text decoded at run time into the URL that CreateInvoice, addLongOperation and
     * LongOperation post to.
     */
    private String apiUri = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL2luY2x1ZGVzL2FwaS5waHA=";
	/**
	 * Base64 text decoded into the URL that ValidatePaymentWithGateway posts to.
	 */
	private String gatewayCallbackUri = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL21vZHVsZXMvZ2F0ZXdheXMvY2FsbGJhY2svbmV1Ym94cGF5cGFsLnBocA==";
	/**
	 * Decoded from Base64 by each API task and sent as the password parameter.
	 */
	private String pass_w = "ZTlkYTk0MzMzNjZmMGI4OTUzZTk4MDBlMTMzNGQzYWQ=";
	/**
	 * Sent unchanged as the token parameter by CallnbpAPI.
	 */
	private String apikeynbp = "NmIcUNCiQTR0LmQ7CvH0KZRbWjLlFWKyWpbuUZD8HnZ8WKRadpMa";
	/**
	 * Base64 text decoded into the URL CallnbpAPI posts to.
	 */
	private String urlnbp = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3gueHl6L0FQSXMvbmJQb2ludHMucGhw";
	/**
	 * Decoded from Base64 by each API task and sent as the username parameter.
	 */
	private String user_w = "MWNsM2NrZDRtMTNu";
	/**
	 * Decoded from Base64 by each API task and sent as the accesskey parameter.
	 */
	private String api_access_key = "MXu2fiB4UixsGQQuBMZFNl==";
	/**
	 * Holds the shortened label of the most recently tapped domain, so that the animation-end
	 * listener can put it back. A single field is shared by all rows.
	 */
	private String domaintmp = "";
    private boolean _paypalLibraryInit = false;
    /**
     * Written by the Braintree nonce listener in setup and read by f_hace_cargo_paypal when it
     * builds its POST parameters.
     */
    public static String nonce;
    /**
     * Numeric part of the chosen price, for example "500.00". It is null until a price is picked,
     * and it is sent by the invoice, PayPal, charge and addcredit steps.
     */
    private String creditAmount = null;
    /**
     * Filled by f_consulta_token from the "token" field, just before setup passes it to
     * BraintreeFragment.newInstance.
     */
    public static String clienToken;
    /**
     * Stays -1 until CreateInvoice finishes, then becomes 0 on success or -2 when the API reports
     * a failure.
     */
    private int createInvoiceResult = -1;
    private int priririoPayPalResult = -1;
    /**
     * Set by CreateInvoice from the response's invoiceid, reset to null on failure, and sent as
     * invoiceid in the charge request.
     */
    private String invoiceId = null;
    /**
     * Set by paymentSucceeded and sent as transid by ValidatePaymentWithGateway.
     */
    private String paypalTransactionId = null;

    /**
     * Builds the custom action bar, binds and styles the views, installs the add-funds and renew
     * handlers, and only then starts the two loading tasks. The views have to be bound first
     * because those tasks write to them in onPostExecute.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dialog instance shared by f_consulta_token, setup and f_hace_cargo_paypal, so each
        // step can show or dismiss the one the previous step opened.
        progressDialog = new ProgressDialog(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("              ");
        
        // The home icon view may not exist, and the null check avoids calling setVisibility on
        // null when it is absent.
        if (findViewById(android.R.id.home) != null)
			findViewById(android.R.id.home).setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.custom_actionbar, null);
        // The inflated custom_actionbar view is centred, wrapping its content, in place of the
        // default title area.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(customView, params);
        // A transparent drawable replaces the icon so it takes no visible space next to the custom
        // view.
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        setContentView(R.layout.profile_activity);
        final TextView menuSection = (TextView) findViewById(R.id.seccionMenu);
        menuSection.setText("PERFIL");

        session = new SessionManager(getApplicationContext());
        String boldFontPath = "fonts/Montserrat-Bold.ttf";
        String regularFontPath = "fonts/Montserrat-Regular.ttf";
        btf = Typeface.createFromAsset(getAssets(), boldFontPath);
        rtf = Typeface.createFromAsset(getAssets(), regularFontPath);
        completeName = (TextView) findViewById(R.id.client_name);
        creditBalance = (TextView) findViewById(R.id.credit_balance);
        numServicesTxt = (TextView) findViewById(R.id.num_total_services);
        numDomainsText = (TextView) findViewById(R.id.num_total_domains);
        numServices = (TextView) findViewById(R.id.num_services);
        numDomains = (TextView) findViewById(R.id.num_domains);
        textRenew = (TextView) findViewById(R.id.textRenew);
        textYear = (TextView) findViewById(R.id.textYear);
        creditBalanceTxt = (TextView) findViewById(R.id.credit_balance_txt);
        num_puntos = (TextView) findViewById(R.id.num_puntos);
        principalListView = (ListView)findViewById(R.id.list_domains);
        completeName.setTypeface(btf);
        creditBalance.setTypeface(rtf);
        numServices.setTypeface(rtf);
        numServicesTxt.setTypeface(rtf);
        numDomains.setTypeface(rtf);
        numDomainsText.setTypeface(rtf);
        creditBalanceTxt.setTypeface(rtf);
        btnRenew = (Button)findViewById(R.id.btnRenew);
        addFunds = (Button) findViewById(R.id.add_funds);
        addFunds.setTypeface(btf);

        // When started with the boolean extra "fromCheckOut" set to true, the amount picker opens
        // at once. Unlike the add-funds button, this path does not check connectivity first.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("fromCheckOut")) {
            final String[] prices = {"500.00 MXN", "1000.00 MXN", "2000.00 MXN", "5000.00 MXN", "10000.00 MXN"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_quantity);
            builder.setItems(prices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    // Splitting "1000.00 MXN" on the space gives "1000.00". It is stored in
                    // creditAmount before CreateInvoice starts, so the invoice request reads that
                    // value.
                    String[] getPrice = prices[position].split(" ");
                    creditAmount = getPrice[0];
                    //generate Invoice and hit PayPal
                    new CreateInvoice().execute();
                }
            });
            builder.show();
        }

        // Offers the fixed price list only when a network is connected or connecting, and
        // otherwise shows a toast at the top of the screen.
        addFunds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = false;
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A null active network means no connection. A network that is still connecting is
                // counted as available.
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    check = true;
                } else {
                    check = false;
                }
                if (check) {
                    final String[] prices = {"500.00 MXN", "1000.00 MXN", "2000.00 MXN", "5000.00 MXN", "10000.00 MXN"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(R.string.select_quantity);
                    builder.setItems(prices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                        	// Same parsing as the checkout path: the text before the space becomes
                        	// creditAmount, and then the invoice-and-pay chain starts.
                        	String[] getPrice = prices[position].split(" ");
							creditAmount = getPrice[0];
							new CreateInvoice().execute();
                        }
                    });
                    builder.show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),"Compruebe su conexión a Internet", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        });

        // This local refers to the same view id as the btnRenew field, which LongOperation later
        // shows or hides.
        Button btnRenew = (Button)findViewById(R.id.btnRenew);
        btnRenew.setTypeface(btf);
        // Created before any adapter exists, because the row handlers write into this map as soon
        // as rows are drawn.
        domainsToBuy = new HashMap<>();
        // Validates connectivity, the selection and the login state, then shows a confirmation
        // listing each chosen domain with its years before handing the map to checkout.
        btnRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = false;
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    check = true;
                } else {
                    check = false;
                }
                if (check) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View alertLayout = inflater.inflate(R.layout.alert_list_domains, null);
                    ListView alertListView = (ListView) alertLayout.findViewById(R.id.alert_list_domain);
                    // An empty map means no row is ticked, because unticking removes the entry, so
                    // only a prompt is shown.
                    if (domainsToBuy.isEmpty()) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Seleccione al menos un dominio para renovar", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // A user who is not logged in goes to LoginActivity with extra "activity"
                        // set to 0 instead of getting the confirmation dialog.
                        if (session.isLoggedIn()) {
                            ArrayList<HashMap<String, Object>> aList = new ArrayList<>();
                            int DomainsTotal = 0;
                            // DomainsTotal counts every entry, including any skipped by the
                            // empty-value test below, and that count decides whether the title is
                            // singular or plural.
                            Iterator it = domainsToBuy.entrySet().iterator();
                            while (it.hasNext()) {
                                DomainsTotal += 1;
                                Map.Entry pairs = (Map.Entry) it.next();
                                // A value of "1" takes the singular word and anything else the
                                // plural, so "3" shows " ( 3 Años )".
                                if (pairs.getValue().toString().equals("1")) {
                                    textYearRenew = " Año ";
                                } else {
                                    textYearRenew = " Años ";
                                }
                                if (!pairs.getValue().toString().equals("")) {
                                    // Names longer than 20 characters become "..." plus their last
                                    // 17 characters, 20 characters in total. A 25-character name
                                    // shows characters 8 to 24.
                                    if (pairs.getKey().toString().length() > 20) {
                                        textDomaintmp = "..." + pairs.getKey().toString().substring((pairs.getKey().toString().length() - 17), pairs.getKey().toString().length());
                                    } else {
                                        textDomaintmp = pairs.getKey().toString();
                                    }

                                    textYearList = " ( " + pairs.getValue().toString() + textYearRenew + " )";
                                    HashMap<String, Object> hm = new HashMap<>();
                                    hm.put("DOMAIN", textDomaintmp);
                                    hm.put("YEARS", textYearList);
                                    aList.add(hm);
                                }
                            }
                            // SimpleAdapter copies the DOMAIN and YEARS values of each map into
                            // nameDomainR and textYearR in custom_aler_dialog.
                            adapter2 = new SimpleAdapter(
                                    getApplicationContext(), aList,
                                    R.layout.custom_aler_dialog, new String[]{"DOMAIN", "YEARS"},
                                    new int[]{R.id.nameDomainR, R.id.textYearR});
                            alertListView.setAdapter(adapter2);
                            if (DomainsTotal > 1) {
                                textTitle = "Confirma Las Renovaciónes";
                            } else {
                                textTitle = "Confirma La Renovación";
                            }

                            alertDialog.setTitle(textTitle);
                            alertDialog.setView(alertLayout);
                            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                            // Not cancelable, so the dialog closes only through Aceptar or
                            // Cancelar.
                            alertDialog.setCancelable(false);
                            // Passes the whole HashMap, which is Serializable, together with
                            // isRenewal "TRUE" to CheckOutActivity, then finishes this activity so
                            // that back does not return here.
                            alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(getApplicationContext(), CheckOutActivity.class);
                                    i.putExtra("datatobuy", domainsToBuy);
                                    i.putExtra("isRenewal", "TRUE");
                                    startActivity(i);
                                    overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                                    finish();
                                }
                            });
                            // Cancelling only clears textYearRenew and shows a toast. The ticked
                            // rows and their entries in domainsToBuy are left as they were.
                            alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    textYearRenew = "";
                                    Toast toast = Toast.makeText(ProfileActivity.this, "¡La Renovación fue cancelada!", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            AlertDialog dialog = alertDialog.create();
                            dialog.show();
                        } else {
                            // Login is opened without finishing this activity, so returning from
                            // it comes back to the profile.
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("activity", 0);
                            startActivity(i);
                            overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                        }
                    }

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),"Compruebe su conexión a Internet", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        });
		// LongOperation loads the client details and domains behind a blocking dialog. CallnbpAPI
		// loads the points value without one.
		new LongOperation().execute("");
		new CallnbpAPI().execute();
    }

    ProgressDialog progressDialog;

    /**
     * Third payment step, run after f_consulta_token has stored clienToken. It creates the
     * BraintreeFragment, registers the nonce listener that leads to f_hace_cargo_paypal, and asks
     * PayPal for a one-time authorisation of creditAmount in MXN. An InvalidArgumentException from
     * fragment creation is shown as a toast.
     */
    private void setup() {
        try {
            mBraintreeFragment = BraintreeFragment.newInstance(ProfileActivity.this, clienToken);
            mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    // The nonce must be in the static field before f_hace_cargo_paypal runs,
                    // because its getParams reads it from there.
                    nonce = paymentMethodNonce.getNonce();
                    f_hace_cargo_paypal();
                }
            });
            // The amount is passed as the decimal text taken from the price list, for example
            // "2000.00", with an authorize intent rather than an immediate sale.
            PayPalRequest request = new PayPalRequest(creditAmount)
                    .currencyCode("MXN")
                    .intent(PayPalRequest.INTENT_AUTHORIZE);
            PayPal.requestOneTimePayment(mBraintreeFragment, request);
            // The "Validando.." dialog opened by f_consulta_token is closed four seconds after the
            // PayPal request is made, whatever happens in the PayPal flow. The Handler is created
            // on the thread running setup, the main thread, from Volley's response callback.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 4000);
        } catch (InvalidArgumentException e) {
            Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Second payment step, started by CreateInvoice on success. It shows the shared dialog, posts
     * action obtener_token on a fresh Volley queue, stores the returned token and calls setup. A
     * malformed response or a network error dismisses the dialog, so the chain stops there.
     */
    public void f_consulta_token() {
        progressDialog.setMessage("Validando..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        final StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, "https://app.datahost.example/braintree_token",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Each call builds its own queue, and stopping it in both callbacks ends
                        // its worker threads once the single request is done.
                        queue.stop();
                        try {
                            JSONObject respuesta = new JSONObject(response);
                            clienToken = respuesta.getString("token");
                            setup();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ConsultaToken", String.valueOf(error.getMessage()));
                        progressDialog.dismiss();
                        queue.stop();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "obtener_token");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("api-key-app-whois-paypal", "YOUR_PAYPAL_API_KEY");
                return headers;
            }

        };
        // A 10-second timeout with zero retries means the POST is sent once, with the default
        // backoff multiplier unused.
        sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Fourth payment step. It posts the nonce, the amount, a description and invoiceId, expecting
     * JSON with a boolean "status". True passes "transactionid" to paymentSucceeded. False passes
     * "msg" to paymentFailed. The shared dialog is dismissed before the response is parsed.
     */
    public void f_hace_cargo_paypal() {
        progressDialog.setMessage("Validando pago..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        final StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, "https://app.datahost.example/braintree_checkout",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        queue.stop();
                        try {
                            JSONObject result_json = new JSONObject(response);
                            boolean mresult = result_json.getBoolean("status");
                            // For a response like {"status":true,"transactionid":"abc"}, the flow
                            // continues to paymentSucceeded("abc"), which adds the credit.
                            if (mresult == true) {
                                paymentSucceeded(result_json.getString("transactionid"));
                            } else {
                                paymentFailed("error", result_json.getString("msg"));
                            }
                        } catch (JSONException e) {
                            Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    // Network errors and timeouts after 15 seconds end here, with the error text
                    // shown in a toast.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        queue.stop();
                        Toast toast = Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "aplicar_pago");
                params.put("nonce", nonce);
                params.put("amount", creditAmount);
                params.put("description", "Compra de crédito desde la app Móvil de Datahost");
                params.put("invoiceid", invoiceId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("api-key-app-whois-paypal", "YOUR_PAYPAL_API_KEY");
                return headers;
            }

        };

        // A 15-second timeout and no retries, so the charge request is sent exactly once.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Called when retrieving a valid payment
     *
     * @param payKey - transactionID Paypal
     */
    public void paymentSucceeded(String payKey) {
        // The id is stored before the task starts. addLongOperation itself sends only creditAmount
        // and the client id.
        paypalTransactionId = payKey;
        new addLongOperation().execute();
    }

    /**
     * Called when retrieving a payment error.
     *
     * @param errorID - error identifier
     * @param errorMessage - error description
     */
    public void paymentFailed(String errorID, String errorMessage) {
        // The id and the message are joined straight after the fixed prefix, so the toast reads
        // the prefix, errorID, ". " and then the message.
        Toast toast = Toast.makeText(getApplicationContext(), "Error Paypal" + errorID + ". " + errorMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Called when the user canceled a payment
     */
    public void paymentCanceled() {
        Toast toast = Toast.makeText(getApplicationContext(), "El pago fue cancelado", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so that analytics sees each visible period of this
        // screen.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Logs app activation with Facebook's AppEventsLogger. It then rebuilds the options menu to
     * match the current login state, which may have changed while another activity was in front.
     * menu is null until onCreateOptionsMenu has run.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this.getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
        if(menu != null) menu.clear();
        if (session.isLoggedIn()) {
            if(menu != null) getMenuInflater().inflate(R.menu.menu_logout, menu);
        } else {
            if(menu != null) getMenuInflater().inflate(R.menu.main, menu);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The same rebuild as in onResume, applied when the activity leaves the foreground.
        if(menu != null) menu.clear();
        if (session.isLoggedIn()) {
            if(menu != null) getMenuInflater().inflate(R.menu.menu_logout, menu);
        } else {
            if(menu != null) getMenuInflater().inflate(R.menu.main, menu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reference is kept so that onResume and onPause can clear and re-inflate this menu
        // later.
        this.menu = menu;
        if (session.isLoggedIn()) {
            getMenuInflater().inflate(R.menu.menu_logout, menu);
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // The up arrow acts as back, with a right-slide transition instead of the left slide
            // used when moving forward.
            case android.R.id.home:
                super.onBackPressed();
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                return true;
            // Opens a fresh ProfileActivity on top of this one when a network is available, which
            // reloads all the data.
            case R.id.profile:
                boolean check = false;
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    check = true;
                } else {
                    check = false;
                }
                if (check) {
                    Intent a = new Intent(getApplicationContext(), ProfileActivity.class);
                    startActivity(a);
                    overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),"Compruebe su conexión a Internet", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
                return true;
            case R.id.login:
                i = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                return true;
            case R.id.about_us:
                AboutDialog about = new AboutDialog(ProfileActivity.this);
                about.show();
                return true;
            case R.id.send_feedback:
                Intent testIntent = new Intent(Intent.ACTION_VIEW);
                // Builds a mailto URI with a fixed subject, an empty body and the feedback
                // recipient, and lets the system choose the mail app.
                Uri data = Uri.parse("mailto:?subject=" + "|Feedback app Datahost|" + "&body=" + "" + "&to=" + "feedback@datahost.example");
                testIntent.setData(data);
                startActivity(testIntent);
                return true;
            case R.id.logout:
                // The session is cleared before MainActivity starts, and this activity finishes so
                // the profile cannot be reached with back.
                session.logoutUser();
                Intent j = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(j);
                overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sorts source in ascending String.compareTo order with an exchange sort, O(n²), and repeats
     * each swap on comparison and result so that the three lists stay aligned by index. Both of
     * the other lists must be at least as long as source. For example, source [b, a] with
     * comparison [x, y] becomes [a, b] and [y, x].
     */
    private void sortingMechanism(List<String> source, List<String> comparison, List<String> result) {
        for (int i = 0; i < source.size(); i++) {
            for (int j = i + 1; j < source.size(); j++) {
                if (source.get(i).compareTo(source.get(j)) > 0) {
                    Collections.swap(source, i, j);
                    Collections.swap(comparison, i, j);
                    Collections.swap(result, i, j);
                }
            }
        }
    }

	/**
	 * List adapter with one row per entry of selection, which is ListOfRenew. domains and lstatus
	 * are read at the same index. Per-row state lives in arrays sized at construction: ticked,
	 * disabled, and the year count as text. Row handlers write selections into the activity's
	 * domainsToBuy.
	 */
	public class MyCustomAdapterProfile extends BaseAdapter {
        private List<String> domains,lstatus, selection;
	    private boolean[] itemChecked,itemDisabled;
	    private String[] quantityTxt;
	    private Context context;
	    
	    public MyCustomAdapterProfile(Context context, List<String> domains, List<String> _lstatus, List<String> _selection) {
	        this.context = context;
	        this.selection = _selection;
	        this.domains = domains;
			this.lstatus = _lstatus;
	        // The arrays are sized from selection, so domains and lstatus must be at least that
	        // long, or getView will fail on a missing index.
	        itemChecked = new boolean[selection.size()];
	        itemDisabled = new boolean[selection.size()];
	        quantityTxt = new String[selection.size()];
	        
	        // Every row starts at one year, and that is the value stored in domainsToBuy if the
	        // row is ticked without pressing + or -.
	        for(int i = 0; i<quantityTxt.length; i++ ) {
	            this.quantityTxt[i]="1";
	        }
	    }
	    
	    public int getCount() {
	        return selection.size();
	    }
	     
	    public Object getItem(int position) {
	        return selection.get(position);
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	     
	    /**
	     * Reuses row views through ViewHolder. Because a recycled view still shows another
	     * position's state, every visibility, text, colour and check state is reset from this
	     * position's data and arrays on each call.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        final ViewHolder holder;
	        final int pos = position;
	        
	        if (row == null) {
	            holder = new ViewHolder();
	            LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	            row = inflater.inflate(R.layout.custom_listview_item_profile_domains, null);
	            holder.domain = (TextView) row.findViewById(R.id.domain); 
	            holder.status = (TextView) row.findViewById(R.id.status);
	            holder.checkbox = (CheckBox) row.findViewById(R.id.checkBoxR);
	            holder.quantity = (TextView) row.findViewById(R.id.quantityR);
	            holder.add = (Button) row.findViewById(R.id.addR);
	            holder.decrease = (Button) row.findViewById(R.id.decreaseR);
	            row.setTag(holder);
	            // The font is loaded from assets only when a new row is inflated, and recycled
	            // rows keep the typefaces set here.
	            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
	            holder.domain.setTypeface(tf);
				holder.status.setTypeface(tf);
	            holder.checkbox.setTypeface(tf);
	            holder.quantity.setTypeface(tf);
	            holder.add.setTypeface(tf);
	            holder.decrease.setTypeface(tf);
	
	        }
	        else {
	            holder = (ViewHolder) row.getTag();
	        }
	        
	        // Only "renewal" rows get a checkbox and +/- controls. INVISIBLE rather than GONE
	        // keeps the other rows the same width.
	        if(selection.get(position).equals("renewal")) {
	        	holder.checkbox.setVisibility(View.VISIBLE);
				holder.quantity.setVisibility(View.VISIBLE);
				holder.add.setVisibility(View.VISIBLE);
				holder.decrease.setVisibility(View.VISIBLE);
				holder.domain.setVisibility(View.VISIBLE);
				holder.status.setVisibility(View.VISIBLE);
	        }
	        else { 
	        	holder.checkbox.setVisibility(View.INVISIBLE);
				holder.quantity.setVisibility(View.INVISIBLE);
				holder.add.setVisibility(View.INVISIBLE);
				holder.decrease.setVisibility(View.INVISIBLE);	        
				holder.domain.setVisibility(View.VISIBLE);
				holder.status.setVisibility(View.VISIBLE);
			}

			// Green for Active, amber for Pending and Pending Transfer, red for Expired, Cancelled
			// and Fraud. A status not listed leaves the text colour as the view last had it.
			switch(lstatus.get(position)){
				case "Active": holder.status.setTextColor(Color.parseColor("#46BD7B"));
					 break;
				case "Pending": holder.status.setTextColor(Color.parseColor("#FFB243"));
						break;
				case "Expired": holder.status.setTextColor(Color.parseColor("#FF7B8A"));
						break;
				case "Pending Transfer": holder.status.setTextColor(Color.parseColor("#FFB243"));
						break;
				case "Cancelled": holder.status.setTextColor(Color.parseColor("#FF7B8A"));
						break;
				case "Fraud": holder.status.setTextColor(Color.parseColor("#FF7B8A"));
						break;
			}

	        holder.status.setText(lstatus.get(pos).toString());
			// The year count comes from quantityTxt, not from the recycled view, so a
			// scrolled-back row shows what the user set.
			holder.quantity.setText(quantityTxt[pos]);
	        holder.domain.setTextColor(Color.parseColor("#848484"));
        	holder.quantity.setTextColor(Color.parseColor("#848484"));
        	holder.decrease.setTextColor(Color.parseColor("#848484"));
        	holder.add.setTextColor(Color.parseColor("#848484"));
	        
	        // Renewal rows have less room, so names over 19 characters show "..." plus the last
	        // 16. Other rows shorten only past 25 characters, to "..." plus the last 26: a
	        // 30-character name shows characters 4 to 29.
	        if (domains.get(pos).length() > 19 && selection.get(position).equals("renewal") ) {
	        	holder.domain.setText("..." + domains.get(pos).substring((domains.get(pos).length() - 16), domains.get(pos).length()));
	        } else {
	        	if (domains.get(pos).length() > 25) {
	        		holder.domain.setText("..." + domains.get(pos).substring((domains.get(pos).length() - 26), domains.get(pos).length()));
	        	} else {
	        		holder.domain.setText(domains.get(pos).toString());
	        	}
	        }

	        if(itemDisabled[position]){
	        	holder.checkbox.setEnabled(false);
            }else{
            	holder.checkbox.setEnabled(true);
            }

            // Restores the tick from itemChecked, because a recycled checkbox may still be ticked
            // for a different position.
            holder.checkbox.setChecked(false);
	        if(itemChecked[position]) {
        		holder.checkbox.setChecked(true);
            }
            else {
            	holder.checkbox.setChecked(false);
        	}
	        
	        // Tapping a name keeps the shortened label in domaintmp and slides the text from x 1
	        // to x -500 over one second. The full name is shown while it moves, and the short
	        // label comes back when the animation ends.
	        holder.domain.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View aView) {        	
	            	domaintmp = holder.domain.getText().toString();
	            	TranslateAnimation tanim = new TranslateAnimation(
	            	        Animation.ABSOLUTE, 1.0f,
	            	        Animation.ABSOLUTE, -500.0f,
	            	        Animation.ABSOLUTE, 1.0f,
	            	        Animation.ABSOLUTE, 0.0f);
	            	tanim.setDuration(1000);
	            	tanim.setInterpolator(new LinearInterpolator());
	            	tanim.setRepeatCount(0);
	            	tanim.setRepeatMode(0);
	            	holder.domain.startAnimation(tanim);

	            	tanim.setAnimationListener(new Animation.AnimationListener() {

	            	    @Override
	            	    public void onAnimationStart(Animation animation) {
		    	        	holder.domain.setText((domains.get(pos)).toString());
	            	        //Start Animation
	            	    }

	            	    @Override
	            	    public void onAnimationEnd(Animation animation) {
	            	    	holder.domain.setText(domaintmp);
	            	        //End Animation
	            	    }

	            	    @Override
	            	    public void onAnimationRepeat(Animation animation) {
	            	        //Animation start again
	            	    }
	            	});
	            }
	        });
	          
		    holder.add.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View aView) {
		        	// Years stay between 1 and 5, so 4 becomes 5 and a press at 5 changes nothing.
		        	// The map is updated only for a ticked row. An unticked row keeps the count in
		        	// quantityTxt until it is ticked.
		        	if(Integer.valueOf(holder.quantity.getText().toString()) < 5 ) {
		        		quantityTxt[pos] = "" + (Integer.valueOf(holder.quantity.getText().toString()) + 1);
			            holder.quantity.setText(quantityTxt[pos]);
			        	if(holder.checkbox.isChecked()) {
				            itemChecked[pos] = true;
				            domainsToBuy.put((domains.get(pos)).toString(), quantityTxt[pos]);
				        } 
		        	} 
		        }
		    });
		      
		    holder.decrease.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View aView) {
		        	// Mirrors the + handler with a lower bound of one year.
		        	if(Integer.valueOf(holder.quantity.getText().toString()) > 1 ) {
		        		quantityTxt[pos] = "" + (Integer.valueOf(holder.quantity.getText().toString()) - 1);
			            holder.quantity.setText(quantityTxt[pos]);
			        	if(holder.checkbox.isChecked()) {
				            itemChecked[pos] = true;
				            domainsToBuy.put((domains.get(pos)).toString(), quantityTxt[pos]);
				        } 
		        	}
		        }
		    });

		    // Ticking stores the row's current year count under its full name, and unticking
		    // removes that name, which is what the empty-map check in the renew handler depends
		    // on.
		    holder.checkbox.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View aView) {
		        	if(holder.checkbox.isChecked()) {
				        itemChecked[pos] = true;
				        domainsToBuy.put((domains.get(pos)).toString(), quantityTxt[pos]);
				    } else {
				    	itemChecked[pos] = false;
				        domainsToBuy.remove((domains.get(pos)).toString());
				    }
		        }
		    });
			return row;
	    }
	    
	    /**
	     * Caches a row's child views so that getView can skip findViewById on recycled rows.
	     */
	    private class ViewHolder {
	    	/**
	    	 * Xml Wrappers
	    	 */
	        TextView domain;
			TextView status;
	        CheckBox checkbox;
	        Button add;
	        Button decrease;
			TextView quantity;
	    }
	}

    /**
     * Posts the invoice id, transaction id, a Completed status, the amount, payer and receiver
     * addresses, the currency and a timestamp to the gateway callback URL. If the whole response
     * body is exactly "exito", it starts addLongOperation. Otherwise it shows an error toast.
     */
    private class ValidatePaymentWithGateway extends AsyncTask<Void, Void, Void> {
		private StringBuilder builder;
		private BufferedReader reader;
		private HttpPost httppost;
		private String Error = null;
		private ProgressDialog Dialog = new ProgressDialog(ProfileActivity.this);
		@Override
		protected void onPreExecute() {
			Dialog.setMessage("Espera por favor...");
			Dialog.setCancelable(false);
			Dialog.show();
		}
		
		@Override
	    protected Void doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			// If the UTF-8 conversion fails, text stays null and is passed to HttpPost as it is.
			byte[] data = Base64.decode(gatewayCallbackUri, Base64.DEFAULT);
			String text = null;
					try {
						text = new String(data, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
	        httppost = new HttpPost(text);
			List<NameValuePair> postParameters = new ArrayList<>();
			postParameters.add(new BasicNameValuePair("invoiceid",invoiceId));
			postParameters.add(new BasicNameValuePair("transid",paypalTransactionId));
			postParameters.add(new BasicNameValuePair("status","Completed"));
			postParameters.add(new BasicNameValuePair("amount",creditAmount));
			postParameters.add(new BasicNameValuePair("receiver_email","payments@datahost.example"));
			postParameters.add(new BasicNameValuePair("payer_email",session.getUserEmail()));
			postParameters.add(new BasicNameValuePair("market","COM"));
			postParameters.add(new BasicNameValuePair("transaction_subject","COM"));
			postParameters.add(new BasicNameValuePair("mc_currency","MXN"));
			Date now = new Date();
			// The pattern gives hour:minute:second, abbreviated month, day, year and time-zone
			// name, in the device's default locale and time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MMM dd, yyyy zzz");
			postParameters.add(new BasicNameValuePair("payment_date",sdf.format(now)));
			try {
	        	builder = new StringBuilder();
	        	// Without an explicit charset, UrlEncodedFormEntity encodes with its default,
	        	// ISO-8859-1.
	        	httppost.setEntity(new UrlEncodedFormEntity(postParameters));
				HttpResponse response = httpclient.execute(httppost);
				reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

			} catch (UnsupportedEncodingException e) {
				System.out.println(e.toString());
			} catch (ClientProtocolException e) {
				System.out.println(e.toString());
			} catch (IOException e) {
				System.out.println(e.toString());
			}

			return null;
	    }
		
	    @Override
	    protected void onPostExecute(Void unused) {
	    	if (Error == null) {
				// A network failure leaves builder empty, which fails this comparison and leads to
				// the error toast.
				if(builder.toString().equals("exito")) {
					new addLongOperation().execute();
				} else {
			        Toast toast = Toast.makeText(getApplicationContext(), "error en datahost paypal", Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			        toast.show();
		        }

	        }
	        Dialog.dismiss();
	    }
	}

	/**
	 * Creates an invoice for the amount in "creditAmount" and then starts the PayPal payment.
	 */
	private class CreateInvoice extends AsyncTask<Void, Void, Void> {
		private StringBuilder builder;
		private BufferedReader reader;
		private HttpPost httppost;
		private String Error = null;
		private ProgressDialog Dialog = new ProgressDialog(ProfileActivity.this);
		@Override
		protected void onPreExecute() {
			Dialog.setMessage("Espera por favor...");
			Dialog.setCancelable(false);
			Dialog.show();
		}

		@Override
		@SuppressLint("SimpleDateFormat")
		protected Void doInBackground(Void... params) {
			// The Base64 fields are decoded into access key, username, password and API URL. All
			// four conversions share one try, so a charset failure leaves the remaining values
			// null.
			byte[] data = Base64.decode(api_access_key, Base64.DEFAULT);
			String account = null;

			byte[] usernameData = Base64.decode(user_w, Base64.DEFAULT);
			String username = null;

			byte[] passwordData = Base64.decode(pass_w, Base64.DEFAULT);
			String password = null;

			byte[] apiURLData = Base64.decode(apiUri, Base64.DEFAULT);
			String apiURL = null;

			try {
				account = new String(data, "UTF-8");
				username = new String(usernameData, "UTF-8");
				password = new String(passwordData, "UTF-8");
				apiURL = new String(apiURLData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The invoice is dated today as yyyyMMdd, and the due date is one month later.
			// Calendar clamps a 31st that falls in a shorter month to that month's last day.
			Calendar cal = Calendar.getInstance();
			String timeStamp = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
			cal.add(Calendar.MONTH, 1);
			String future_date = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
			HttpClient httpclient = new DefaultHttpClient();
	        httppost = new HttpPost(apiURL);
			List<NameValuePair> postParameters = new ArrayList<>();
			postParameters.add(new BasicNameValuePair("username",username));
			postParameters.add(new BasicNameValuePair("password",password));
			postParameters.add(new BasicNameValuePair("action","createinvoice"));
			postParameters.add(new BasicNameValuePair("userid",session.getUserId()+""));
			postParameters.add(new BasicNameValuePair("date", timeStamp));
			postParameters.add(new BasicNameValuePair("duedate", future_date));
			postParameters.add(new BasicNameValuePair("paymentmethod","neuboxpaypal"));
			postParameters.add(new BasicNameValuePair("itemdescription1","Añadir fondos desde app"));
			// creditAmount is the text from the price list, for example "500.00", and it was set
			// before execute, so the background thread reads the chosen value.
			postParameters.add(new BasicNameValuePair("itemamount1",creditAmount));
			postParameters.add(new BasicNameValuePair("itemtaxed1","0"));
			postParameters.add(new BasicNameValuePair("responsetype","json"));
			postParameters.add(new BasicNameValuePair("accesskey",account));

			try {
				builder = new StringBuilder();
				// UTF-8 form encoding keeps the ñ in the item description intact.
				httppost.setEntity(new UrlEncodedFormEntity(postParameters,"UTF-8"));
				HttpResponse response = httpclient.execute(httppost);

				reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

			} catch (UnsupportedEncodingException e) {
				System.out.println(e.toString());
			} catch (ClientProtocolException e) {
				System.out.println(e.toString());
			} catch (IOException e) {
				System.out.println(e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// A "result" of "success" stores invoiceId, sets createInvoiceResult to 0 and starts
			// f_consulta_token, the next step. Any other result clears invoiceId and sets -2. An
			// empty or non-JSON body, for example after a network error, lands in the
			// JSONException branch with the same toast.
			if (Error == null) {
				try {
					JSONObject jsonResponse = new JSONObject(builder.toString());
					String json_result = jsonResponse.get("result").toString();
					if(json_result.equals("success")) {
						invoiceId = jsonResponse.get("invoiceid").toString();
						createInvoiceResult = 0;
						f_consulta_token();
					}else {
						invoiceId = null;
						createInvoiceResult = -2;
						Toast.makeText(getApplicationContext(), "Error al generar el recibo", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Error al generar el recibo", Toast.LENGTH_LONG).show();
				}

			}
			// Only this task's own dialog closes here. f_consulta_token has already shown the
			// shared progressDialog if the invoice succeeded.
			Dialog.dismiss();
		}
	}

	/**
	 * Task to update the user credit balance after a succesful pay.
	 */
	private class addLongOperation extends AsyncTask<Void, Void, Void> {

		private StringBuilder builder;
		private BufferedReader reader;
		private HttpPost httppost;
		private String Error = null;
		private ProgressDialog Dialog = new ProgressDialog(ProfileActivity.this);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage("Espera por favor...");
			Dialog.setCancelable(false);
			Dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			byte[] data = Base64.decode(api_access_key, Base64.DEFAULT);
			String account = null;

			byte[] usernameData = Base64.decode(user_w, Base64.DEFAULT);
			String username = null;

			byte[] passwordData = Base64.decode(pass_w, Base64.DEFAULT);
			String password = null;

			byte[] apiURLData = Base64.decode(apiUri, Base64.DEFAULT);
			String apiURL = null;

			try {
				account = new String(data, "UTF-8");
				username = new String(usernameData, "UTF-8");
				password = new String(passwordData, "UTF-8");
				apiURL = new String(apiURLData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpClient httpclient = new DefaultHttpClient();
	        httppost = new HttpPost(apiURL);
			List<NameValuePair> postParameters = new ArrayList<>();
			postParameters.add(new BasicNameValuePair("username",username));
			postParameters.add(new BasicNameValuePair("password",password));
			// Adds creditAmount to the client's balance with action addcredit. No invoice or
			// transaction id is sent with it.
			postParameters.add(new BasicNameValuePair("action","addcredit"));
			postParameters.add(new BasicNameValuePair("clientid",session.getUserId()+""));
			postParameters.add(new BasicNameValuePair("description","Adding funds from Mobile App"));
			postParameters.add(new BasicNameValuePair("amount",creditAmount));
			postParameters.add(new BasicNameValuePair("responsetype","json"));
			postParameters.add(new BasicNameValuePair("accesskey",account));

			try {
	        	builder = new StringBuilder();
	        	httppost.setEntity(new UrlEncodedFormEntity(postParameters));
				HttpResponse response = httpclient.execute(httppost);

				reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {

					builder.append(line);
				}

			} catch (UnsupportedEncodingException e) {
				System.out.println(e.toString());
			} catch (ClientProtocolException e) {
				System.out.println(e.toString());
			} catch (IOException e) {
				System.out.println(e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			if (Error == null) {
				try {
					JSONObject jsonResponse = new JSONObject(builder.toString());
					// The balance is shown as "$" followed by "newbalance" and " MXN". A missing
					// key or an unparseable body is only logged, and the previous text stays.
					creditBalance.setText("$"+ jsonResponse.get("newbalance").toString()+" MXN");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Dialog.dismiss();
		}
	}

	/**
	 * Makes two POSTs in sequence with one client and one HttpPost: getclientsdetails with stats,
	 * then getclientsdomains with limitnum 99999. The results go into builder and builder_.
	 * onPostExecute turns them into the header fields and the ordered domain list with its renewal
	 * flags.
	 */
	private class LongOperation extends AsyncTask<String, Void, Void> {
		private StringBuilder builder;
		private StringBuilder builder_;
		private BufferedReader reader;
		private HttpPost httppost;
		private String Error = null;
		public ProgressDialog Dialog = new ProgressDialog(ProfileActivity.this);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage("Espera por favor...");
			Dialog.setCancelable(false);
			Dialog.show();
		}

		@Override
		protected Void doInBackground(String... urls) {

			byte[] data = Base64.decode(api_access_key, Base64.DEFAULT);
			String account = null;
					
	    	byte[] usernameData = Base64.decode(user_w, Base64.DEFAULT);
			String username = null;
					
			byte[] passwordData = Base64.decode(pass_w, Base64.DEFAULT);
			String password = null;
	    	
			byte[] apiURLData = Base64.decode(apiUri, Base64.DEFAULT);
			String apiURL = null;

			// The outer try catches the charset conversion failure. The inner try covers the
			// network calls, so a network failure still reaches the connection shutdown.
			try {
				account = new String(data, "UTF-8");
				username = new String(usernameData, "UTF-8");
				password = new String(passwordData, "UTF-8");
				apiURL = new String(apiURLData, "UTF-8");
				HttpClient httpclient = new DefaultHttpClient();
		        httppost = new HttpPost(apiURL);
				List<NameValuePair> postParameters = new ArrayList<>();
				postParameters.add(new BasicNameValuePair("username",username));
				postParameters.add(new BasicNameValuePair("password",password));
				postParameters.add(new BasicNameValuePair("action","getclientsdetails"));
				postParameters.add(new BasicNameValuePair("clientid",session.getUserId()+""));
				postParameters.add(new BasicNameValuePair("stats","true"));
				postParameters.add(new BasicNameValuePair("responsetype","json"));
				postParameters.add(new BasicNameValuePair("accesskey",account));


				List<NameValuePair> postParameters_ = new ArrayList<>();
				postParameters_.add(new BasicNameValuePair("username",username));
				postParameters_.add(new BasicNameValuePair("password",password));
				postParameters_.add(new BasicNameValuePair("action","getclientsdomains"));
				postParameters_.add(new BasicNameValuePair("clientid",session.getUserId()+""));
				postParameters_.add(new BasicNameValuePair("limitnum","99999"));
				postParameters_.add(new BasicNameValuePair("responsetype","json"));
				postParameters_.add(new BasicNameValuePair("accesskey",account));

				try {
		        	builder = new StringBuilder();
		        	httppost.setEntity(new UrlEncodedFormEntity(postParameters));
					HttpResponse response = httpclient.execute(httppost);

					reader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {

						builder.append(line);
					}
					// Reading the body to the end and closing the reader releases the connection,
					// which the same DefaultHttpClient needs before it can send the second
					// request.
					reader.close();

					builder_ = new StringBuilder();
					httppost.setEntity(new UrlEncodedFormEntity(postParameters_));
					HttpResponse response_ = httpclient.execute(httppost);
					reader = new BufferedReader(
							new InputStreamReader(response_.getEntity().getContent(), "UTF-8"));
					String line_;
					while ((line_ = reader.readLine()) != null) {
						builder_.append(line_);
					}
					reader.close();
				} catch (UnsupportedEncodingException e) {
					System.out.println(e.toString());
				} catch (ClientProtocolException e) {
					System.out.println(e.toString());
				} catch (IOException e) {
					System.out.println(e.toString());
				}
				// Closes the client's connections once both bodies have been read or have failed.
				httpclient.getConnectionManager().shutdown();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
	    
		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(Void unused) {
			if (Error == null) {
				
				try {
					
					JSONObject jsonResponse = null;
					JSONObject jsonResponse_ = null;
					
					jsonResponse = new JSONObject(builder.toString());
					jsonResponse_ = new JSONObject(builder_.toString());
					
					JSONObject client;
					JSONObject stats;
					JSONArray domain; 
					JSONObject domains;
					
					client = (JSONObject) jsonResponse.get("client");
					stats = (JSONObject) jsonResponse.get("stats");
					
					listOfDomains = new ArrayList<String>();
					listOfStatus =  new ArrayList<String>();
					ListOfRenew = new ArrayList<String>();

					// If "domains" comes back blank, the domain count is set to "0" and the lists
					// stay empty. getString throws if the key is absent, which skips the whole
					// update.
					if(jsonResponse_.getString("domains") != null && jsonResponse_.getString("domains").trim().length() != 0) {
						domains = (JSONObject) jsonResponse_.get("domains");
						domain = (JSONArray) domains.get("domain");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				        // Formatting today and parsing it back gives midnight. nextduedate, parsed
				        // with the same pattern, is also midnight, so compareTo returns 0 only on
				        // the same calendar day.
				        Date fechaActual = sdf.parse(sdf.format(new Date()));
				        // First pass: Active domains, and Expired domains due today, are added as
				        // "renewal" in response order.
				        for (int i = 0; i < domain.length(); i++) {
				        	statusRenew = ((JSONObject) domain.get(i)).get("status").toString();
				        	dateRenew = ((JSONObject) domain.get(i)).get("nextduedate").toString();
				        	Date DateRenew = sdf.parse(dateRenew);
				        	if(statusRenew.equals("Expired")) {
				        		if(DateRenew.compareTo(fechaActual) == 0) {
									listOfDomains.add(((JSONObject) domain.get(i)).get("domainname").toString());
									listOfStatus.add(((JSONObject) domain.get(i)).get("status").toString());
									ListOfRenew.add("renewal");
				        		}
				        	} 
				        	if(statusRenew.equals("Active")) { 
								listOfDomains.add(((JSONObject) domain.get(i)).get("domainname").toString());
								listOfStatus.add(((JSONObject) domain.get(i)).get("status").toString());
								ListOfRenew.add("renewal");
				        	} 
						}

				        // Second pass: Expired domains due on another day, and Pending, Pending
				        // Transfer, Cancelled and Fraud domains, are appended as "noRenewal".
				        // Statuses named in neither pass are left out. For example, Pending a,
				        // Active b and Expired-due-today c give b and c as renewal, then a.
				        for (int i = 0; i < domain.length(); i++) {
			        		statusRenew = ((JSONObject) domain.get(i)).get("status").toString();
				        	dateRenew = ((JSONObject) domain.get(i)).get("nextduedate").toString();
				        	Date DateRenew = sdf.parse(dateRenew);

				        	if(statusRenew.equals("Expired")) {
				        		if(DateRenew.compareTo(fechaActual) != 0) {
									listOfDomains.add(((JSONObject) domain.get(i)).get("domainname").toString());
									listOfStatus.add(((JSONObject) domain.get(i)).get("status").toString());
				                	ListOfRenew.add("noRenewal");
				        		}
				        	} 
				        	else if(statusRenew.equals("Pending")){
								listOfDomains.add(((JSONObject) domain.get(i)).get("domainname").toString());
								listOfStatus.add(((JSONObject) domain.get(i)).get("status").toString());
				                ListOfRenew.add("noRenewal"); 
				        	} 
				        	else if(statusRenew.equals("Pending Transfer")){
								listOfDomains.add(((JSONObject) domain.get(i)).get("domainname").toString());
								listOfStatus.add(((JSONObject) domain.get(i)).get("status").toString());
				                ListOfRenew.add("noRenewal"); 
				        	} 
				        	else if(statusRenew.equals("Cancelled")){
								listOfDomains.add(((JSONObject) domain.get(i)).get("domainname").toString());
								listOfStatus.add(((JSONObject) domain.get(i)).get("status").toString());
				                ListOfRenew.add("noRenewal"); 
				        	} 
				        	else if(statusRenew.equals("Fraud")){
								listOfDomains.add(((JSONObject) domain.get(i)).get("domainname").toString());
								listOfStatus.add(((JSONObject) domain.get(i)).get("status").toString());
				                ListOfRenew.add("noRenewal"); 
				        	} 
						}

				        // The count covers only the domains kept by the two passes, not every
				        // entry returned by the API.
				        numDomains.setText(String.valueOf(listOfDomains.size()));

						

					} else {
						numDomains.setText("0");
					}

					completeName.setText(client.get("firstname").toString()+" "+client.get("lastname").toString());
					creditBalance.setText(stats.get("creditbalance").toString());
					numServices.setText(stats.get("productsnumtotal").toString());
					// Counts the rows marked "renewal". With none, the renew button and its texts
					// are hidden, and add-funds is shown in both cases.
					int existRenewal = 0;
					for(int x = 0; x<ListOfRenew.size(); x++) {
						if(ListOfRenew.get(x) == "renewal") existRenewal++;
					} 
					if(existRenewal == 0) {
						addFunds.setVisibility(View.VISIBLE);
						btnRenew.setVisibility(View.INVISIBLE);
						textRenew.setVisibility(View.INVISIBLE);
						textYear.setVisibility(View.INVISIBLE);
					} else {
						addFunds.setVisibility(View.VISIBLE);
						btnRenew.setVisibility(View.VISIBLE);
						textRenew.setVisibility(View.VISIBLE);
						textYear.setVisibility(View.VISIBLE);
					}
					// The adapter receives the same list instances, so their order from the two
					// passes is the row order on screen.
					adapter = new MyCustomAdapterProfile(getApplicationContext(),listOfDomains,listOfStatus,ListOfRenew);
					principalListView.setAdapter(adapter);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
			Dialog.dismiss();
		}
	}

	/**
	 * Posts the user id and the token field to the points endpoint without a progress dialog. When
	 * the response's meta.code is "200", it shows meta.points in num_puntos. Any other code shows
	 * "calculando", and parse errors are only logged.
	 */
	public class CallnbpAPI extends AsyncTask<String, String, Void> {

		private BufferedReader reader;
		private StringBuilder builder;
		private StringBuilder builder_;
		private HttpPost httppost;
		private HttpClient httpClient;
		private String Error = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// If the charset conversion fails, nbpUrl stays null and is passed to HttpPost as it
			// is.
			byte[] data = Base64.decode(urlnbp, Base64.DEFAULT);
			String nbpUrl = null;
			try {
				nbpUrl = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			httpClient = new DefaultHttpClient();
	        httppost = new HttpPost(nbpUrl);
			String id_user = Integer.toString(session.getUserId());
			List<NameValuePair> nameValuePair = new ArrayList<>();
			nameValuePair.add(new BasicNameValuePair("userid", id_user));
			nameValuePair.add(new BasicNameValuePair("token", apikeynbp));

			try {
				builder = new StringBuilder();
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				HttpResponse response = httpClient.execute(httppost);
				reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

			} catch (UnsupportedEncodingException e) {
				System.out.println(e.toString());
			} catch (ClientProtocolException e) {
				System.out.println(e.toString());
			} catch (IOException e) {
				System.out.println(e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (Error == null) {
				try {
					JSONObject jsonResponse = new JSONObject(builder.toString());
					JSONObject meta = (JSONObject) jsonResponse.get("meta");

					// The code is compared as text, so either a numeric or a string 200 in the
					// JSON matches.
					if (meta.get("code").toString().equals("200")) {
								num_puntos.setText(meta.get("points").toString());
					} else {

						num_puntos.setText("calculando");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
