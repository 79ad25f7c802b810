/*
 * Fetches current weather for a city query from OpenWeatherMap on a background thread, parses the
 * JSON into WeatherData and hands it to a callback on the UI thread. fetchWeather stores the city
 * in a field that parseWeather copies into the result, and onPostExecute passes the result, or
 * null on any failure, to deliverResult. setCallback must be called before execute, because
 * deliverResult calls the callback without a null check.
 */
package com.pelleren.launcher.network.service;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherTask extends AsyncTask<String, Void, WeatherData>
{
	private WeatherData result;
	private ResultCallback<WeatherData> callback;
	private String city;

	@Override
	protected WeatherData doInBackground(String... params)
	{
		return fetchWeather(params);
	}

	@Override
	protected void onPostExecute(WeatherData weatherData)
	{
		deliverResult(weatherData);
	}

	protected WeatherData fetchWeather(String... params)
	{
		// A null city skips the request, so null is delivered.
		if (params[0] == null)
		{
			return null;
		}
		city = params[0];
		try
		{
			// Encoding keeps spaces and commas in names such as Brazil, BR intact in the query,
			// and units=metric asks for Celsius temperatures.
			return parseWeather(HttpUtil.get("http://api.openweathermap.org/data/2.5/weather?q=" + URLEncoder.encode(city) + "&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	protected void deliverResult(WeatherData weatherData)
	{
		super.onPostExecute(weatherData);
		callback.onResult(weatherData);
	}

	public void setCallback(ResultCallback<WeatherData> callback)
	{
		this.callback = callback;
	}

	/**
	 * Every key read here is required: if any object or field is missing, JSONException is thrown,
	 * logged and rethrown, and fetchWeather then returns null.
	 */
	private WeatherData parseWeather(String response) throws Exception
	{
		try
		{
			WeatherData data = new WeatherData();
			data.setCity(city);
			Log.d("Weather", "Json: " + response);
			JSONObject json = new JSONObject(response);
			JSONObject coordJson = json.getJSONObject("coord");
			data.setLon(coordJson.getDouble("lon"));
			data.setLat(coordJson.getDouble("lat"));
			JSONObject sysJson = json.getJSONObject("sys");
			data.setCountry(sysJson.getString("country"));
			data.setSunrise(sysJson.getLong("sunrise"));
			data.setSunset(sysJson.getLong("sunset"));
			JSONArray weatherJson = json.getJSONArray("weather");
			int n = weatherJson.length();

			// Keeps the conditions in the order the response lists them.
			ArrayList<WeatherData.WeatherCondition> weathers = new ArrayList<WeatherData.WeatherCondition>(n);
			for (int i = 0; i < n; i++)
			{
				JSONObject wjson = weatherJson.getJSONObject(i);
				WeatherData.WeatherCondition weather = new WeatherData.WeatherCondition();
				weather.setConditionId(wjson.getInt("id"));
				weather.setMain(wjson.getString("main"));
				weather.setDescription(wjson.getString("description"));
				weather.setIcon(wjson.getString("icon"));
				weathers.add(weather);
			}
			data.setWeathers(weathers);
			JSONObject mainJson = json.getJSONObject("main");
			data.setTemp(mainJson.getDouble("temp"));
			data.setPressure(mainJson.getInt("pressure"));
			data.setHumidity(mainJson.getInt("humidity"));
			data.setTempMin(mainJson.getDouble("temp_min"));
			data.setTempMax(mainJson.getDouble("temp_max"));
			JSONObject windJson = json.getJSONObject("wind");
			data.setWindSpeed(windJson.getDouble("speed"));
			JSONObject cloudsJson = json.getJSONObject("clouds");
			data.setCloudiness(cloudsJson.getInt("all"));
			data.setDt(json.getLong("dt"));
			data.setId(json.getLong("id"));
			data.setName(json.getString("name"));
			// Stored in the result field, and that field is what the method returns.
			result = data;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw e;
		}
		return result;
	}

}
