/*
 * Retrofit interface for QR-code conference lookups and for the language and order endpoints, with
 * a factory that builds a ready client. create(isOrder) picks the base URL from string resources,
 * either the orders server or the other one. It attaches a network interceptor that adds device
 * headers to every request. Responses are parsed with Gson into ResponseHeader wrappers, and the
 * returned Call objects deliver their callbacks on the main thread.
 */
package com.zallatra.zallatra.serverrequest

import android.os.Handler
import android.os.Looper

import com.zallatra.zallatra.R
import com.zallatra.zallatra.misc.HelperFactory
import com.zallatra.zallatra.model.ConferenceNew
import com.zallatra.zallatra.model.LangNew
import com.zallatra.zallatra.model.Order
import com.zallatra.zallatra.model.ResponseHeader
import com.zallatra.zallatra.model.SmallConfInfo

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RequestApi {
    @POST("main/qr-info-new")
    fun checkQrCodeConfNew(@Body codes: MutableList<String>): Call<ResponseHeader<MutableList<SmallConfInfo>>>

    @GET("main/code")
    fun getQrCodeConfNew(@Query(value = "qrCode") id: String): Call<ResponseHeader<ConferenceNew>>

    @GET("orders/langs")
    fun getLangList(): Call<ResponseHeader<ArrayList<LangNew>>>

    @GET("orders")
    fun getGetOrders(): Call<ResponseHeader<ArrayList<Order>>>

    @POST("orders/create")
    fun createOrder(@Body codes: Order): Call<ResponseHeader<Order>>

    companion object Factory {
        // Each call builds a new OkHttpClient and Retrofit instance; isOrder fixes both the base
        // URL and whether the order-only headers are sent.
        fun create(isOrder: Boolean): RequestApi {

            val okHttpClient = OkHttpClient().newBuilder()

            // Adds device headers; order requests also carry the FCM token and, if known, the phone
            val myInterceptor = Interceptor { chain ->
                val orgRequest = chain.request()
                val requestBuilder = orgRequest.newBuilder().addHeader(
                    "device-id",
                    HelperFactory.getAndroidID()
                )
                requestBuilder.addHeader("device-type", "Android")
                // Only the language code of the device locale is sent, for example "de" for
                // German.
                requestBuilder.addHeader("user-language", Locale.getDefault().language)

                if (isOrder) {
                    requestBuilder.addHeader(
                        "fcm-token", HelperFactory
                            .getAppSettings(R.string.USER_FCM_TOKEN)
                    )

                    val phone = HelperFactory
                        .getAppSettings(R.string.USER_PHONE)

                    // An empty stored phone means none is known, so the header is left out.
                    if (phone != "")
                        requestBuilder.addHeader("user-phone", phone)

                }

                chain.proceed(requestBuilder.build())
            }

            // Both connecting and reading the response are limited to 30 seconds.
            okHttpClient.connectTimeout(30, TimeUnit.SECONDS)
            okHttpClient.readTimeout(30, TimeUnit.SECONDS)

            // As a network interceptor it runs on each network request, including every redirect
            // hop.
            okHttpClient.networkInterceptors().add(myInterceptor)

            val res = if (isOrder)
                R.string.server_orders_api_url
            else
                R.string.server_agora_api_url

            // Answers are handed to the main thread, which Retrofit does by itself only on Android's
            // own VM.
            return Retrofit.Builder()
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(
                    HelperFactory.getContext()
                        .getString(res)
                )
                .client(okHttpClient.build())
                .build()
                .create(RequestApi::class.java)
        }

        fun create(): RequestApi {
            // Uses the non-order server, so the FCM token and phone headers are not sent.
            return create(false)
        }
    }
}
