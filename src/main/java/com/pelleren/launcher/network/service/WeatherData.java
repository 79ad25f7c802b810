/*
 * Holds one parsed weather report that is filled in through setters, and maps icon codes to
 * drawable resources. ICON_CODES and ICON_RES[0] are parallel, so the code at index i pairs with
 * the drawable at index i, and both must keep the same order and length.
 * WeatherCondition.getIconRes looks up a condition's code in that order and records the match in
 * the shared static currentIconRes.
 */
package com.pelleren.launcher.network.service;

import com.pelleren.launcher.R;

import java.util.ArrayList;

public class WeatherData
{
	/**
	 * A single row; every lookup reads row 0 only.
	 */
	public static final int[][] ICON_RES = new int[][]{
			{R.drawable.ad, R.drawable.an, R.drawable.bd, R.drawable.bn, R.drawable.cd, R.drawable.cn, R.drawable.dd, R.drawable.dn, R.drawable.ed, R.drawable.en, R.drawable.fd, R.drawable.fn, R.drawable.gd, R.drawable.gn, R.drawable.hd, R.drawable.hn, R.drawable.jd, R.drawable.jn}
	};

	/**
	 * Day and night variants alternate, so an even index is a d code and the odd index after it is
	 * its n partner.
	 */
	public static final String[] ICON_CODES = new String[]
		{"01d", "01n", "02d", "02n", "03d", "03n", "04d", "04n", "09d", "09n", "10d", "10n", "11d", "11n", "13d", "13n", "50d", "50n"};
	/**
	 * With the tables as they stand, both counts equal 18.
	 */
	public static final int ICON_CODE_COUNT = ICON_CODES.length;
	public static final int ICON_RES_COUNT = ICON_RES[0].length;
	private String name;
	private String country;
	private ArrayList<WeatherCondition> weathers;
	private double temp;
	private double tempMax;
	private double tempMin;
	private int humidity;
	private int pressure;
	private double windSpeed;
	private int cloudiness;
	private String city;
	private long dt;
	private String countryShort;
	private int deg;
	private double lat;
	private double lon;
	private long sunrise;
	private long sunset;
	private long id;
	/**
	 * Static, so every instance shares it; it holds the last drawable found by any getIconRes call
	 * and is left unchanged when no code matches.
	 */
	public static int currentIconRes;

	/**
	 * One entry of the report's condition list; toString prints all four of its fields.
	 */
	public static class WeatherCondition
	{

		private int condition;
		private String main;
		private String description;
		private String icon;

		/**
		 * Linear search: icon 10n sits at index 11, so this returns ICON_RES[0][11]. It returns 0
		 * when no code matches, and icon must be set first, or equals throws NullPointerException.
		 */
		public int getIconRes()
		{
			int index = 0;
			for (String code : ICON_CODES)
			{
				if (icon.equals(code))
				{
					currentIconRes = ICON_RES[0][index];
					return ICON_RES[0][index];
				}
				index++;
			}
			return 0;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public void setIcon(String icon)
		{
			this.icon = icon;
		}

		public void setConditionId(int conditionId)
		{
			this.condition = conditionId;
		}

		public void setMain(String main)
		{
			this.main = main;
		}

		@Override
		public String toString()
		{
			return " id." + condition + " main." + main + " description." + description + " icon." + icon;
		}

	}

	public String getName()
	{
		return name;
	}

	public double getTemp()
	{
		return temp;
	}

	public ArrayList<WeatherCondition> getWeathers()
	{
		return weathers;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setCloudiness(int cloudiness)
	{
		this.cloudiness = cloudiness;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setDt(long dt)
	{
		this.dt = dt;
	}

	public void setHumidity(int humidity)
	{
		this.humidity = humidity;
	}

	public void setPressure(int pressure)
	{
		this.pressure = pressure;
	}

	public void setSunrise(long sunrise)
	{
		this.sunrise = sunrise;
	}

	public void setSunset(long sunset)
	{
		this.sunset = sunset;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setTemp(double temp)
	{
		this.temp = temp;
	}

	public void setTempMax(double tempMax)
	{
		this.tempMax = tempMax;
	}

	public void setTempMin(double tempMin)
	{
		this.tempMin = tempMin;
	}

	public void setWeathers(ArrayList<WeatherCondition> weathers)
	{
		this.weathers = weathers;
	}

	public void setWindSpeed(double windSpeed)
	{
		this.windSpeed = windSpeed;
	}

	@Override
	public String toString()
	{
		// weathers must have been set, or the final toString call throws NullPointerException.
		return " qCity." + city + " qCountry." + countryShort + " id." + id + " dt." + dt + " lat." + lat + " lon." + lon + " name." + name + " temp." + temp
			 + " temp_min." + tempMin + " temp_max." + tempMax + " humidity." + humidity + " pressure." + pressure + " speed." + windSpeed + " deg." + deg
			 + " all." + cloudiness + " country." + country + " sunrise." + sunrise + " sunset." + sunset + " weathers." + weathers.toString();
	}


}
