/*
 * Retrofit service with one GET call to preferences/files that sends a MAC header and a preference
 * query and returns the raw response body.
 */
package com.pelleren.launcher.network.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface APIInterfaceClientImage
{
	@GET("preferences/files")
	Call<ResponseBody> getResource(@Header("MAC") String mac, @Query("preference") String preference);
}
