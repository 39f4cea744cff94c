/*
 * Declares the REST calls the app makes, and the RestAdapter turns each method into an HTTP
 * request. Every method returns void and takes a Callback last, so calls run asynchronously and
 * deliver the parsed reply to success or failure. @Query arguments become URL parameters, and
 * @Body arguments are sent as the request body by the adapter's converter.
 */
package com.solnotra.superloc;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface MyInterface {
	/**
	 * mode carries the caller's page index, 0 or 1 from the place lists.
	 */
	@GET("/app/get.php")
	void getPlace(@Query("lat") double lat,
				 @Query("lng") double lng, 
				 @Query("radius") int radius,
				 @Query("email") String email,
				 @Query("nickname") String nickname, 
				 @Query("mode") int mode,Callback<ArrayList<Place>> placeList);
	
	@GET("/app/search.php")
	void search(@Query("lat") double lat,
				@Query("lng") double lng, 
				@Query("email") String email,
				@Query("nickname") String nickname, 
				@Query("mode") int mode,
				@Query("s") String keyword,
				@Query("radius") int radius,
				Callback<ArrayList<Place>> placeList);
	
	@GET("/app/get_comments.php")
	void getComments(@Query("id_place") int idPlace,Callback<ArrayList<PlaceComment>> placeComments);
	
	@POST("/app/post_comment.php")
	void postComment(@Query("mode") int mode,@Body PlaceComment placeComment,Callback<JsonObject> response);

	@GET("/app/submit_regid.php")
    void submitRegId(@Query("email") String email, 
    		  @Query("nickname") String nickname, 
    		  @Query("regid") String regId, 			  
    		  Callback<JsonObject> response);
    
	@GET("/app/submit_rating.php")
	void submitRating(@Query("id_place") int idPlace,
				 @Query("email") String email,
				 @Query("my_rating") float myRating,
				 Callback<JsonObject> response);
	@POST("/app/post.php")
	void postPlace(@Query("mode") int mode,@Query("email") String email,@Query("nickname") String nickname,@Body Place place,Callback<PlaceResponse> response);
    
	@POST("/app/get_favorite.php")
	 void getFavorite(@Query("lat") double lat,
			 @Query("lng") double lng, 
			 @Query("email") String email,
			 @Query("nickname") String nickname, 
			 @Body String idPlaces,
			 Callback<ArrayList<Place>> placeList);
	
	/**
	 * Shares its path with search but is a POST. It carries the comma-separated favorite ids as
	 * the body instead of a radius.
	 */
	@POST("/app/search.php")
	void searchFavorite(@Query("lat") double lat,
							@Query("lng") double lng, 
							@Query("email") String email,
							@Query("nickname") String nickname, 
							@Query("mode") int mode,
							@Query("s") String keyword,
							@Body String idPlaces,
							
							Callback<ArrayList<Place>> placeList);
	
	/**
	 * These two return untyped JsonObject replies, so callers read fields by name.
	 */
	@GET("/maps/api/place/nearbysearch/json")
	void poiSearchType(@Query("location") String latLng, 
			 @Query("radius") int radius,
			 @Query("type") String type,
			 @Query("language") String language,
			 @Query("key") String apiKey,
			 Callback<JsonObject> gson);
	
	@GET("/maps/api/directions/json")
	void getRoute(@Query("origin") String origin,
			 @Query("destination") String destination,
			 @Query("key") String apiKey,
			 Callback<JsonObject> gson);
	
}
