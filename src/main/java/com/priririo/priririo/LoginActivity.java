/*
 * Reads an email and password from the form and checks that both are filled and a network is up.
 * It then runs an AsyncTask that makes two form posts on a background thread. Back on the main
 * thread, the task either toasts the error text or saves the session and closes the screen. The
 * task's fields carry the email, password and the two ids from doInBackground to onPostExecute,
 * and they are only used after both posts succeed. Every post adds the same fixed credential
 * fields, which post() decodes from this class's Base64 strings.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// Logs the client in against the backend (validatelogin, then getclientsdetails for the group),
// stores the session and returns to the screen that opened it
@SuppressLint("InflateParams")
public class LoginActivity extends ActionBarActivity {
	/**
	 * Base64-encoded values that post() decodes as UTF-8 text on every request; apiUri gives the
	 * address it posts to.
	 */
	private String api_access_key = "MXu2fiB4UixsGQQuBMZFNl==";
	private String apiUri = "aHR0cHM6Ly9jbGllbnRlcy5uZXVib3guY29tL2luY2x1ZGVzL2FwaS5waHA=";
	private String pass_w = "ZTlkYTk0MzMzNjZmMGI4OTUzZTk4MDBlMTMzNGQzYWQ=";
	private String user_w = "MWNsM2NrZDRtMTNu";
	private SessionManager session;
	private EditText email;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stock title is hidden and replaced by a custom view centred in the bar, whose
		// seccionMenu text names this screen; the transparent icon keeps the bar's left side
		// empty.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_actionbar, null);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		setContentView(R.layout.login_activity);
		((TextView) findViewById(R.id.seccionMenu)).setText("INICIAR SESIÓN");

		// Holds the store that onPostExecute writes the login into.
		session = new SessionManager(getApplicationContext());
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// The email is trimmed but the password is not, so spaces in a password are sent
				// as typed.
				String mail = email.getText().toString().trim();
				String pass = password.getText().toString();
				// Empty fields are checked before the network, so with both problems only the
				// field message shows; a null active network also counts as offline.
				if (mail.isEmpty() || pass.isEmpty()) {
					showToast("Escribe tu correo y tu contraseña");
				} else if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
					showToast("Compruebe su conexión a Internet");
				} else {
					// Runs the posts off the main thread; each click starts a new task, and the
					// non-cancelable dialog from onPreExecute blocks further clicks until the task
					// ends.
					new LongOperation().execute(mail, pass);
				}
			}
		});
	}

	/**
	 * Long toast pinned to the top centre; every message this screen shows to the user goes
	 * through it.
	 */
	private void showToast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	/**
	 * Takes the email and password as its two parameters and returns null on success or the text
	 * to toast.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		/**
		 * Built with the activity as context because a dialog needs a window; it is created
		 * together with the task.
		 */
		private ProgressDialog Dialog = new ProgressDialog(LoginActivity.this);
		private String mail, pass;
		/**
		 * Set in doInBackground and read in onPostExecute, which the framework runs after it on
		 * the main thread.
		 */
		private int userId, groupId;

		@Override
		protected void onPreExecute() {
			Dialog.setMessage("Espera por favor...");
			// Not cancelable, so back cannot dismiss it while the request runs; only onPostExecute
			// closes it.
			Dialog.setCancelable(false);
			Dialog.show();
		}

		// Posts one API action with the credentials the backend expects and returns its JSON answer
		private JSONObject post(String action, String... params) throws IOException, JSONException {
			// Fixed fields come first, then the action, then the caller's pairs; e.g. post("a",
			// "k", "v") sends username, password, accesskey, responsetype=json, action=a, k=v.
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("username", new String(Base64.decode(user_w, Base64.DEFAULT), "UTF-8")));
			postParameters.add(new BasicNameValuePair("password", new String(Base64.decode(pass_w, Base64.DEFAULT), "UTF-8")));
			postParameters.add(new BasicNameValuePair("accesskey", new String(Base64.decode(api_access_key, Base64.DEFAULT), "UTF-8")));
			postParameters.add(new BasicNameValuePair("responsetype", "json"));
			postParameters.add(new BasicNameValuePair("action", action));
			// params is read as name, value pairs, so it must have an even length; an odd length
			// throws ArrayIndexOutOfBoundsException on the last name.
			for (int i = 0; i < params.length; i += 2) {
				postParameters.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
			// A fresh client per call, so the two posts share no connection or cookies.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(new String(Base64.decode(apiUri, Base64.DEFAULT), "UTF-8"));
			httppost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			// Lines are joined without separators, which is harmless for JSON because newlines
			// there are only whitespace between tokens.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			// Throws JSONException when the body is not a JSON object, e.g. an HTML error page,
			// and doInBackground turns that into the invalid-response message.
			return new JSONObject(builder.toString());
		}

		// Returns null on success, else the message to show
		@Override
		protected String doInBackground(String... credentials) {
			mail = credentials[0];
			pass = credentials[1];
			try {
				// The user's own password goes as password2, apart from the fixed password field
				// that post() adds.
				JSONObject login = post("validatelogin", "email", mail, "password2", pass);
				// getString throws JSONException when result is missing, so such a reply gives the
				// invalid-response message rather than the wrong-credentials one.
				if (!login.getString("result").equals("success")) {
					return "El usuario o la contraseña son incorrectos";
				}
				userId = login.getInt("userid");
				// The user id from the first answer is sent as decimal text.
				JSONObject details = post("getclientsdetails", "clientid", "" + userId, "stats", "true");
				if (!details.getString("result").equals("success")) {
					return "Detalles del perfil innacesibles";
				}
				// getJSONObject throws if client is absent, but a missing or non-numeric groupid
				// only yields -1, which is then stored as the group.
				groupId = details.getJSONObject("client").optInt("groupid", -1);
				return null;
			} catch (IOException e) {
				// Network and HTTP protocol failures both land here, so a connection dropped
				// mid-request shows the same text as being offline.
				return "Compruebe su conexión a Internet";
			} catch (JSONException e) {
				return "Respuesta inválida del servidor";
			}
		}

		@Override
		protected void onPostExecute(String error) {
			// Dismissed first so the dialog never outlives the task, whichever branch follows.
			Dialog.dismiss();
			if (error != null) {
				showToast(error);
			} else {
				// Stores the typed password with the email and user id, then the group; this
				// happens before finish() so the screen returned to can read the session when it
				// resumes.
				session.createLoginSession(mail, userId, pass);
				session.setUserGroupId(groupId);
				finish();
				// Called right after finish() so the closing uses the slide animation instead of
				// the default one.
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		}
	}
}
