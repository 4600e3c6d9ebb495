/*
 * Declares the Retrofit endpoints the library calls, each returning the raw String body, or a
 * ResponseBody for downloads, so callers parse results themselves. Most methods take a full @Url,
 * which overrides the client's base URL, and pass either an Authorization header or a query map on
 * each call. allEvent is the one relative path, resolved against whatever base URL the Retrofit
 * instance was built with. downloadFile is streaming, so its body is read from the network as it
 * is consumed rather than buffered in memory.
 */
package com.app.devlib.util.retrofit

import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @GET
    fun getCall(@Url url: String, @Header("Authorization") auth: String): Call<String>

    @GET
    fun getCall(@Url url: String, @QueryMap pairs: Map<String, String>): Call<String>

    /**
     * Returns an RxJava Observable, so the Retrofit instance needs an RxJava call adapter before
     * this method can be used.
     */
    @GET
    fun getCallObservable(@Url url: String): Observable<String>

    @POST
    @FormUrlEncoded
    fun postCall(@Url url: String, @FieldMap value: Map<String, String>, @Header("Authorization") auth: String): Call<String>

    @POST
    fun postJsonCall(@Url url: String, @Body body: RequestBody, @Header("Authorization") auth: String): Call<String>

    // upload
    @Multipart
    @POST
    fun upload(@Url url: String, @Part photo: MultipartBody.Part, @Header("Authorization") auth: String): Call<String>

    /**
     * The map goes out as URL query parameters, and the file part is the only multipart body.
     */
    @Multipart
    @POST()
    fun upload(@Url url: String, @QueryMap pairs: Map<String, String>, @Part photo: MultipartBody.Part): Call<String>

    @POST("allEvent.do")
    @FormUrlEncoded
    fun allEvent(@Field("type") type: Int,
                 @Field("page") page: Int,
                 @Field("pageSize") pageSize: Int): Call<String>

    //download
    @Streaming
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
