package com.priririo.priririo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

// SECURITY CLASS TO ADD OR VALIDATE USER LOGINS
public class SessionManager {
	// NICK NAMES FOR SHARED PREFERENCES
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "pass";
	public static final String ID_CLIENT = "id";
	public static final String GROUP = "group";
	// PREFERENCE FILE NAME
	private static final String PREF_NAME = "PriririoPref";
	private static final String IS_LOGIN = "IsLoggedIn";
	// PRIVATE MODE
	int PRIVATE_MODE = Context.MODE_PRIVATE;
	// OBJECT'S ATTRIBUTES
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	Context context;
	
	// CONSTRUCTOR
	public SessionManager(Context context){
		this.context = context;
		this.pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		this.editor = pref.edit();
	}
	
	// CREATE LOGIN SESSION
	public void createLoginSession(String email, int id, String pass){
		// STORE LOGIN VALUE AS TRUE
		editor.putBoolean(IS_LOGIN, true);
		editor.putString(KEY_EMAIL, email);
		editor.putInt(ID_CLIENT, id);
		editor.putString(KEY_PASSWORD, pass);
		editor.putInt(GROUP, -1);
		// COMMIT CHANGES IN EDITOR
		editor.commit();
	}
	
	public void setUserGroupId(int id){
		editor.putInt(GROUP, id);
		editor.commit();
	}

	// GET USER STORED DATA
	public HashMap<String, String> getUserDetails(){
		HashMap<String, String> user = new HashMap<String, String>();
		// USER EMAIL
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
		// USER ID (STORED AS INT)
		user.put(ID_CLIENT, pref.contains(ID_CLIENT) ? String.valueOf(pref.getInt(ID_CLIENT, -1)) : null);
		// RETURN USER DATA STORED IN A HASHMAP
		return user;
	}
	
	// MANAGE LOGIN SESSION
	public void checkLogin(){
		// CHECK LOGIN STATUS
		if(!this.isLoggedIn()){
			// USER IS NOT LOGGED IN, GO TO LOGIN SCREEN.
			Intent i = new Intent(context, LoginActivity.class);
			// CLOSE ALL THE ACTIVITIES
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(i);
		}
		
	}
	
	public boolean isLoggedIn(){
		return pref.getBoolean(IS_LOGIN, false);
	}

	// CLEAR SESSION PREFERENCES
	public void logoutUser(){
		this.editor.clear();
		this.editor.commit();
	}
	
	public int getUserId(){
		return this.pref.getInt(ID_CLIENT, -1);
	}

	public String getUserEmail() {
	    return this.pref.getString(KEY_EMAIL,null);
	}	
	
	public String getUserPass(){
		return this.pref.getString(KEY_PASSWORD, null);
	}
	
	public int getUserGroupId(){
		return this.pref.getInt(GROUP, -1);
	}
}
