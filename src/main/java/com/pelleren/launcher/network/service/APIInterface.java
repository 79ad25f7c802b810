/*
 * Retrofit service declaring one POST call that sends a string body and returns a Boolean.
 */
package com.pelleren.launcher.network.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APIInterface {

	@POST("/services/api/devices/validate")
	Call<Boolean> validate(@Body String mac);

}
