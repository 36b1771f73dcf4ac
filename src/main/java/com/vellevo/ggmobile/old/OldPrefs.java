/*
 * Stores a Login as a JSON string under the "LoginResponse" key. The key lives in a private
 * SharedPreferences file named after the app's package. getLoginResponse parses the stored JSON
 * back through GSONUtils, setLoginResponse replaces it, and clearLoginResponse removes the key.
 */
package com.vellevo.ggmobile.old;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellevo.ggmobile.api.GSONUtils;
import com.vellevo.ggmobile.module.Login;

public class OldPrefs {

	private final SharedPreferences settings;
	private final Context context;

	public OldPrefs(Context context) {
		this.context = context;
		this.settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public Login getLoginResponse() {
		Login login = null;
		// If the key is absent, the empty-string default is returned rather than null.
		String response = getSettings().getString("LoginResponse", "");
		if (response != null){
			login = GSONUtils.fromJson(response, Login.class);
		}
		return login;
	}

	public void setLoginResponse(Login login) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString("LoginResponse", GSONUtils.toJson(login));
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	public void clearLoginResponse() {
		SharedPreferences.Editor editor = getEditor();
		editor.remove("LoginResponse");
		// Removes only this key. Other entries in the same preferences file stay.
		editor.commit();
	}
	
	protected SharedPreferences.Editor getEditor() {
		return settings.edit();
	}

	protected SharedPreferences getSettings() {
		return settings;
	}

	protected Context getContext() {
		return context;
	}
}
