package com.ixleza.app.member;

import android.os.Bundle;

import com.ixleza.app.member.constants.Constants;

import org.apache.cordova.CordovaActivity;

/**
 * The app's activity: Cordova reads res/xml/config.xml and creates the plugins that it names.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pages tell the app by this tag at the end of the web view's user agent.
		preferences.set("AppendUserAgent", Constants.WEBVERSION);
		// Keep this after the preference is set: loadUrl builds the web view, which reads
		// AppendUserAgent only then.
		loadUrl(launchUrl);
	}
}
