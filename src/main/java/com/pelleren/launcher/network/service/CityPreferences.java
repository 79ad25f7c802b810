/*
 * Stores one city string under the key city in the activity's private preferences, and returns a
 * fixed default when nothing has been saved yet.
 */
package com.pelleren.launcher.network.service;

import android.app.Activity;
import android.content.SharedPreferences;

public class CityPreferences
{

	SharedPreferences prefs;

	public CityPreferences(Activity activity)
	{
		prefs = activity.getPreferences(Activity.MODE_PRIVATE);
	}

	public String getCity()
	{
		return prefs.getString("city", "Brazil, BR");
	}

	public void setCity(String city)
	{
		prefs.edit().putString("city", city).apply();
	}
}
