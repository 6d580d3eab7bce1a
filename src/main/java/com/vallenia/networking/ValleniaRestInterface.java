/*
 * Declares the Retrofit endpoints the app calls on the Vallenia server: OAuth tokens, account
 * management, listeners, connections, user objects with their aliases, favorites, groups and time
 * zones. Retrofit builds an implementation from these annotations. Each method returns an
 * unexecuted Call<ResponseBody>, which the caller must execute or enqueue and whose raw body it
 * must parse. The token, forgot-password, sign-up and resend-verification calls take no
 * Authorization header. All other calls take the full header value as their first argument. Paths
 * are relative and are resolved against the Retrofit instance's base URL.
 */
package com.vallenia.networking;

import com.vallenia.models.CommandRequest;
import com.vallenia.util.ValleniaUploadMessage;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * This is the rest interface to communicate with the Vallenia API
 */

public interface ValleniaRestInterface {

    // values to use for type of call
    String GET = "GET";
    /**
     * Constants in an interface are implicitly public, static and final, so callers read these as
     * ValleniaRestInterface.POST and so on.
     */
    String POST = "POST";
    String DELETE = "DELETE";
    String PUT = "PUT";
    /**
     * Being a compile-time constant, this can be concatenated into the annotation path of
     * getAllListenersForUser, giving "api/users/listeners?agent=ANDROID".
     */
    String VALLENIA_AGENT = "ANDROID";

    // oauth 2.0 authentication methods
    @FormUrlEncoded
    @POST("oauth/token")
    @Headers("Accept: application/json")
    Call<ResponseBody> authenticate(@Field("grant_type") String grant_type, @Field("username") String username, @Field("password") String password, @Field("client_secret") String client_secret, @Field("client_id") String client_id);

    /**
     * Uses the same token path as authenticate, but sends only the grant type and refresh token as
     * form fields, with no client id or secret, and accepts any response type.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    @Headers("Accept: */*")
    Call<ResponseBody> refreshToken(@Field("grant_type") String grant_type, @Field("refresh_token") String refresh_token);

    /**
     * Takes no Authorization header. The caller builds the whole body, including its media type.
     */
    @POST("api/users/forgotpassword")
    Call<ResponseBody> forgotPassword(@Body RequestBody forgotPasswordRequestBody);

    /**
     * Sends a PATCH to the current user's record with the caller-built body. The authorization
     * argument must be the complete header value, not just the token.
     */
    @PATCH("api/users/me")
    Call<ResponseBody> resetPassword(@Header("Authorization") String authorization, @Body RequestBody resetPasswordObject);

    // user signup/registration
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("api/users")
    Call<ResponseBody> createUser(@Body RequestBody userCreateForm);

    // resend the email verification email
    @POST("api/users/resendverificationemail")
    Call<ResponseBody> resendVerificationEmail(@Query("email") String email);


    // post a command to the server
    @Headers({
            "Accept: */*",
            "Content-Type: application/json"
    })
    @POST("api/request")
    Call<ResponseBody> request(@Header("Authorization") String authorization, @Body CommandRequest commandRequest);

    /**
     *
     * standard calls for retrofit and okhttp
     */
    // add a default user listener
    @Headers("Accept: */*")
    @POST("api/users/listeners")
    Call<ResponseBody> addDefaultUserListener(@Header("Authorization") String authorization, @Body RequestBody token);


    @GET("api/users/listeners?agent=" + VALLENIA_AGENT)
    @Headers("Accept: */*")
    Call<ResponseBody> getAllListenersForUser(@Header("Authorization") String authorization);

    /**
     * Same method and path as addDefaultUserListener; only the caller-supplied body differs.
     */
    @POST("api/users/listeners")
    @Headers("Accept: */*")
    Call<ResponseBody> postUserListener(@Header("Authorization") String authorization, @Body RequestBody jsonObject);

    /**
     * Retrofit substitutes listenerId into the path as its decimal string, URL-encoded.
     */
    @GET("api/users/listeners/{listenerId}")
    @Headers("Accept: */*")
    Call<ResponseBody> getListenerIdForUser(@Header("Authorization") String authorization, @Path("listenerId") long listenerId);

    /**
     * Uses the same path as getListenerIdForUser, differing only in the HTTP method.
     */
    @DELETE("api/users/listeners/{listenerId}")
    @Headers("Accept: */*")
    Call<ResponseBody> deleteListenerIdForUser(@Header("Authorization") String authorization, @Path("listenerId") long listenerId);

    /**
     * Targets api/listeners rather than the user's listeners, with the agent fixed to NONE in the
     * path.
     */
    @GET("api/listeners?agent=NONE")
    @Headers("Accept: */*")
    Call<ResponseBody> getAllListeners(@Header("Authorization") String authorization);

    /**
     * Retrofit URL-encodes uniqueName and omits the query parameter entirely when it is null.
     */
    @GET("api/users/listeners/find")
    @Headers("Accept: */*")
    Call<ResponseBody> getDeviceListener(@Header("Authorization") String authorization, @Query("uniquename") String uniqueName);

    /**
     * Takes an int id where the user-listener calls take a long. Both are written into the path as
     * plain decimal.
     */
    @GET("api/listeners/{id}")
    @Headers("Accept: */*")
    Call<ResponseBody> getListenerWithId(@Header("Authorization") String authorization, @Path("id") int id);

    /**
     * Same path as getAllListenersForUser, but without the agent filter.
     */
    @GET("api/users/listeners")
    @Headers("Accept: */*")
    Call<ResponseBody> getListenersForUser(@Header("Authorization") String authorization);


    /**
     * Overloads request. Retrofit serializes the body with its converter, so the argument type
     * chooses between CommandRequest and ValleniaUploadMessage, and both post to the same path.
     */
    @POST("api/request")
    @Headers({
            "Accept: */*",
            "Content-Type: application/json"
    })
    Call<ResponseBody> request(@Header("Authorization") String authorization, @Body ValleniaUploadMessage message);

    /**
     * Lists under api/users/connections, whereas getConnectionWithId and getAllConnections use the
     * api/connections prefix.
     */
    @GET("api/users/connections")
    @Headers("Accept: */*")
    Call<ResponseBody> getAllConnectionsForUser(@Header("Authorization") String authorization);

    @GET("api/connections/{id}")
    @Headers("Accept: */*")
    Call<ResponseBody> getConnectionWithId(@Header("Authorization") String authorization, @Path("id") int id);

    @GET("api/connections")
    @Headers("Accept: */*")
    Call<ResponseBody> getAllConnections(@Header("Authorization") String authorization);

    @GET("api/connections/{id}/authentication/url")
    @Headers("Accept: */*")
    Call<ResponseBody> getAuthenticationUrlForConnectionId(@Header("Authorization") String authorization, @Path("id") int id);

    /**
     * The bytes argument is a ready-made RequestBody, so its content and media type pass through
     * without a converter. postConnectionApiKey posts to the same path with a long id.
     */
    @Headers("Accept: */*")
    @POST("api/connections/{id}/authentication/callback")
    Call<ResponseBody> postAuthenticationCallbackBytes(@Header("Authorization") String authorization, @Path("id") int id, @Body RequestBody bytes);

    /**
     *
     * USER INFORMATION
     */
    @GET("api/users/me")
    @Headers("Accept: */*")
    Call<ResponseBody> getMyUserInfo(@Header("Authorization") String authorization);

    /**
     * Uses PUT with the numeric user id in the path and sends the caller-built body unchanged.
     */
    @PUT("api/users/{id}")
    @Headers("Accept: */*")
    Call<ResponseBody> updateUser(@Header("Authorization") String authorization, @Path("id") int userId, @Body RequestBody modifiedUser);

    /**
     *
     *
     * CONNECTIONS
     */
    @PUT("api/users/connections/{id}")
    @Headers("Accept: */*")
    Call<ResponseBody> updateConnectionForUser(@Header("Authorization") String authorization, @Path("id") int connectionId, @Body RequestBody jsonObject);

    /**
     * Shares its path with updateConnectionForUser. Only the method differs, and no body is sent.
     */
    @DELETE("api/users/connections/{id}")
    @Headers("Accept: */*")
    Call<ResponseBody> deleteConnectionForUser(@Header("Authorization") String authorization, @Path("id") int connectionId);

    @Headers("Accept: */*")
    @POST("api/users/connections/{id}/synchronize")
    Call<ResponseBody> synchronizeConnection(@Header("Authorization") String authorization, @Path("id") int connectionId);

    /**
     * Same request line as postAuthenticationCallbackBytes apart from the id type, which makes no
     * difference once written into the path.
     */
    @Headers("Accept: */*")
    @POST("api/connections/{connectionId}/authentication/callback")
    Call<ResponseBody> postConnectionApiKey(@Header("Authorization") String authorization, @Path("connectionId") long connectionId, @Body RequestBody connectionAuthBody);

    // get vallenia objects for all agents
    @GET("api/userobjects")
    @Headers("Accept: */*")
    Call<ResponseBody> getRecentItems(@Header("Authorization") String authorization, @Query("view") String view, @Query("count") int count);


    /**
     *
     * vallenia objects
     */

    @Headers("Accept: */*")
    @PUT("api/userobjects/{objectId}")
    Call<ResponseBody> updateUserObject(@Header("Authorization") String authorization, @Path("objectId") long objectId, @Body RequestBody jsonObject);

    /**
     * Fetches a single user object by id from the same path that updateUserObject writes to.
     */
    @GET("api/userobjects/{objectId}")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserConnectionObjectForId(@Header("Authorization") String authorization, @Path("objectId") long objectId);

    /**
     * Takes a long id, while getUserObjectLocation below takes an int.
     */
    @GET("api/userobjects/{userObjectId}/groups")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserObjectGroups(@Header("Authorization") String authorization, @Path("userObjectId") long userObjectId);

    @GET("api/userobjects/{userObjectId}/location")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserObjectLocation(@Header("Authorization") String authorization, @Path("userObjectId") int userObjectId);

    /**
     * createAlias, getUserObjectAliases, deleteAlias and updateAlias all share the alias path
     * under a user object. Delete and update also need the alias id.
     */
    @Headers("Accept: */*")
    @POST("api/userobjects/{userObjectId}/alias")
    Call<ResponseBody> createAlias(@Header("Authorization") String authorization, @Path("userObjectId") long userObjectId, @Body RequestBody serverSearchForm);

    @GET("api/userobjects/{userObjectId}/alias")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserObjectAliases(@Header("Authorization") String authorization, @Path("userObjectId") long userObjectId);

    @DELETE("api/userobjects/{userObjectId}/alias/{aliasId}")
    @Headers("Accept: */*")
    Call<ResponseBody> deleteAlias(@Header("Authorization") String authorization, @Path("userObjectId") long userObjectId, @Path("aliasId") long aliasId);

    @Headers("Accept: */*")
    @PUT("api/userobjects/{userObjectId}/alias/{aliasId}")
    Call<ResponseBody> updateAlias(@Header("Authorization") String authorization, @Path("userObjectId") long userObjectId, @Path("aliasId") long aliasId, @Body RequestBody serverSearchForm);

    /**
     * Reads from the api/system prefix but still takes the Authorization header.
     */
    @GET("api/system/timezones")
    @Headers("Accept: */*")
    Call<ResponseBody> getAllTimeZones(@Header("Authorization") String authorization);

    /**
     *
     * Favorites
     */
    @GET("api/userobjects")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserObjects(@Header("Authorization") String authorization);

    /**
     * The favorite calls below all sit under api/users/connections/objects/favorites. Those that
     * act on one favorite address it by favoriteId.
     */
    @GET("api/users/connections/objects/favorites")
    @Headers("Accept: */*")
    Call<ResponseBody> getAllUserFavoritesResources(@Header("Authorization") String authorization);

    @GET("api/users/connections/objects/favorites/{favoriteId}")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserConnectionFavoriteForId(@Header("Authorization") String authorization, @Path("favoriteId") long favoriteId);

    /**
     * Posts to the collection path with no favoriteId, unlike postObjectsToFavorite.
     */
    @Headers("Accept: */*")
    @POST("api/users/connections/objects/favorites")
    Call<ResponseBody> postNewFavorite(@Header("Authorization") String authorization, @Body RequestBody favorite);

    @Headers("Accept: */*")
    @PUT("api/users/connections/objects/favorites/{favoriteId}")
    Call<ResponseBody> updateFavorite(@Header("Authorization") String authorization, @Path("favoriteId") long favoriteId, @Body RequestBody favoriteObj);

    /**
     * Adds objects to an existing favorite by posting to its objects sub-path.
     */
    @Headers("Accept: */*")
    @POST("api/users/connections/objects/favorites/{favoriteId}/objects")
    Call<ResponseBody> postObjectsToFavorite(@Header("Authorization") String authorization, @Path("favoriteId") long favoriteId, @Body RequestBody favorite);

    @DELETE("api/users/connections/objects/favorites/{favoriteId}")
    @Headers("Accept: */*")
    Call<ResponseBody> deleteFavoriteWithId(@Header("Authorization") String authorization, @Path("favoriteId") long favoriteId);

    @GET("api/users/connections/objects/favorites/{favoriteId}/objects")
    @Headers("Accept: */*")
    Call<ResponseBody> getConnectionObjectsForUserFavoriteId(@Header("Authorization") String authorization, @Path("favoriteId") long favoriteId);

    @DELETE("api/users/connections/objects/favorites/{favoriteID}/favorites/{objectId}")
    @Headers("Accept: */*")
    Call<ResponseBody> deleteObjectFavorite(@Header("Authorization") String authorization, @Path("favoriteID") long favoriteID, @Path("objectId") long objectId);

    /**
     *
     * Groups
     */
    @GET("api/users/connections/objects/groups")
    @Headers("Accept: */*")
    Call<ResponseBody> getAllUserGroupResources(@Header("Authorization") String authorization);

    /**
     * Group calls follow the same pattern as the favorite calls, with groupId in place of
     * favoriteId.
     */
    @GET("api/users/connections/objects/groups/{groupId}")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserConnectionGroupForId(@Header("Authorization") String authorization, @Path("groupId") long groupId);

    @Headers("Accept: */*")
    @POST("api/users/connections/objects/groups")
    Call<ResponseBody> postNewGroup(@Header("Authorization") String authorization, @Body RequestBody group);

    @Headers("Accept: */*")
    @PUT("api/users/connections/objects/groups/{groupId}")
    Call<ResponseBody> updateGroup(@Header("Authorization") String authorization, @Path("groupId") long groupId, @Body RequestBody group);

    @Headers("Accept: */*")
    @POST("api/users/connections/objects/groups/{groupId}/objects")
    Call<ResponseBody> postObjectsToGroup(@Header("Authorization") String authorization, @Path("groupId") long groupId, @Body RequestBody group);

    @DELETE("api/users/connections/objects/groups/{groupId}")
    @Headers("Accept: */*")
    Call<ResponseBody> deleteGroupWithId(@Header("Authorization") String authorization, @Path("groupId") long groupId);

    /**
     * This method, getObjectsForGroupId and getGroupObjects build the identical GET request, so
     * any of them returns the same data.
     */
    @GET("api/users/connections/objects/groups/{groupId}/objects")
    @Headers("Accept: */*")
    Call<ResponseBody> getConnectionObjectsForUserGroupId(@Header("Authorization") String authorization, @Path("groupId") long groupId);

    @GET("api/users/connections/objects/groups/{groupId}/objects")
    @Headers("Accept: */*")
    Call<ResponseBody> getObjectsForGroupId(@Header("Authorization") String authorization, @Path("groupId") long groupId);

    @GET("api/users/connections/objects/groups/{groupId}/objects")
    @Headers("Accept: */*")
    Call<ResponseBody> getGroupObjects(@Header("Authorization") String authorization, @Path("groupId") long groupId);

    /**
     * Removes one object from a group, with both ids placed in the path and no body.
     */
    @DELETE("api/users/connections/objects/groups/{groupId}/objects/{objectId}")
    @Headers("Accept: */*")
    Call<ResponseBody> deleteObjectGroup(@Header("Authorization") String authorization, @Path("groupId") long groupId, @Path("objectId") long objectId);

    /**
     *
     * connections
     */
    @GET("api/users/connections/{userConnectionId}/children")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserConnectionChildren(@Header("Authorization") String authorization, @Path("userConnectionId") int userConnectionId);

    /**
     * getUserConnectionObjects and getObjectsForUserConnection send the same request; their path
     * variables differ only in name.
     */
    @GET("api/users/connections/{userConnectionId}/objects")
    @Headers("Accept: */*")
    Call<ResponseBody> getUserConnectionObjects(@Header("Authorization") String authorization, @Path("userConnectionId") int userConnectionId);

    @GET("api/users/connections/{connectionId}/objects")
    @Headers("Accept: */*")
    Call<ResponseBody> getObjectsForUserConnection(@Header("Authorization") String authorization, @Path("connectionId") int id);


}
