package app.net

import com.elvozo.baselibrary.base.BaseApplication
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import util.SpHelper

/**
 * The one Retrofit factory of the app. The server address is read from the "grs.api.url" setting
 * on each use; every request carries the stored login token in the "token" header.
 */
object ApiClient {
    val baseUrl: String
        get() = System.getProperty("grs.api.url", "http://localhost:8080/")!!.let {
            if (it.endsWith("/")) it else "$it/"
        }
    val apiVersion: String = "v1"

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = SpHelper.getString(BaseApplication.context, "token")
            val request = if (token.isNullOrEmpty()) chain.request()
            else chain.request().newBuilder().header("token", token).build()
            chain.proceed(request)
        }
        .build()

    fun <T> createService(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}
