/*
 * Persists a list as one semicolon-joined string under the key mac, with a leading true or false
 * flag; loading splits it back, so element 0 is the flag.
 */
package com.pelleren.launcher.network.service;

import android.content.SharedPreferences;

import java.util.List;

public class MacPreferences
{
	public static String[] loadMacs(SharedPreferences prefs)
	{
		String mac = prefs.getString("mac", "true;02:00:00:00:00:00");
		return mac.split(";");
	}

	public static void saveMacs(SharedPreferences prefs, Boolean isDefault, List list)
	{
		String macNew = isDefault ? "true;" : "false;";
		for(int i = 0; i < list.size(); i++)
		{
			// Each element ends with a semicolon, so true;aa;bb; splits to [true, aa, bb] because
			// split drops trailing empty strings.
			macNew += list.get(i).toString() + ";";
		}
		prefs.edit().putString("mac", macNew).apply();
	}
}
