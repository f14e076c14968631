/*
 * Builds the Retrofit ApiService, with header logging and 60-second connect, read and write
 * timeouts. It is rebuilt each time apiService is read, so no client or Retrofit instance is
 * shared between reads.
 */
package es.jalbelor.monumai.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetroClient {
    private const val ROOT_URL = "https://service.example/"

    val apiService: ApiService
        get() {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.HEADERS
            val client = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            // When the monumai.server.url system property is set, it replaces ROOT_URL as the
            // base. Retrofit requires that base URL to end with a slash.
            val retrofit = Retrofit.Builder().baseUrl(System.getProperty("monumai.server.url", ROOT_URL)!!).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build()
            return retrofit.create(ApiService::class.java)
        }
}
