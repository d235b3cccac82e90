/*
 * Builds Retrofit StodApi instances and Coil image loaders whose OkHttp clients add credentials to
 * every request. One path reads Basic auth from a SessionManager on each request. The other stamps
 * a caller-chosen header and can report 401 replies. The image loaders reuse the matching client
 * builders, so images carry the same credentials as API calls. Nothing is cached, and each call
 * builds a new client.
 */
package com.nordetro.stodcloud.network

import android.content.Context
import coil.ImageLoader
import com.nordetro.stodcloud.data.SessionManager
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
	// Adds Basic auth from the session when logged in.
	private fun buildHttpClient(session: SessionManager): OkHttpClient {
		return OkHttpClient.Builder()
			.connectTimeout(20, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(60, TimeUnit.SECONDS)
			.addInterceptor(object : Interceptor {
				override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
					// Login state is read per request rather than when the client is built; while
					// logged out the request passes through unchanged.
					val req = if (session.isLoggedIn) {
						chain.request().newBuilder()
							.header("Authorization", Credentials.basic(session.username, session.appPassword))
							.build()
					} else {
						chain.request()
					}
					return chain.proceed(req)
				}
			})
			.build()
	}

	fun create(session: SessionManager): StodApi {
		val okHttp = buildHttpClient(session)
		val retrofit = Retrofit.Builder()
			.baseUrl(session.serverUrl)
			.client(okHttp)
			.addConverterFactory(GsonConverterFactory.create())
			.build()
		return retrofit.create(StodApi::class.java)
	}

	fun createWithHeader(
		baseUrl: String,
		headerName: String,
		headerValue: String,
		onUnauthorized: (() -> Unit)? = null
	): StodApi {
		val okHttp = OkHttpClient.Builder()
			.connectTimeout(20, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(60, TimeUnit.SECONDS)
			.addInterceptor(object : Interceptor {
				override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
					// header() replaces any existing value under that name instead of adding a
					// second one.
					val req = chain.request().newBuilder()
						.header(headerName, headerValue)
						.build()

					val res = chain.proceed(req)

					// Notify the caller when the server rejects the credentials.
					if (res.code == 401) {
						onUnauthorized?.invoke()
					}

					return res
				}
			})
			.build()

		val retrofit = Retrofit.Builder()
			.baseUrl(baseUrl)
			.client(okHttp)
			.addConverterFactory(GsonConverterFactory.create())
			.build()

		return retrofit.create(StodApi::class.java)
	}

	fun imageLoader(context: Context, session: SessionManager): ImageLoader {
		// Coil receives a lambda, so the client is built only when the loader first needs it.
		return ImageLoader.Builder(context)
			.okHttpClient { buildHttpClient(session) }
			.build()
	}

	/**
	 * No write timeout is set, so writes use OkHttp's default.
	 */
	fun httpClientWithHeader(headerName: String, headerValue: String): OkHttpClient {
		return OkHttpClient.Builder()
			.connectTimeout(20, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.addInterceptor(object : Interceptor {
				override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
					val req = chain.request().newBuilder()
						.header(headerName, headerValue)
						.build()
					return chain.proceed(req)
				}
			})
			.build()
	}

	/**
	 * Unlike createWithHeader, this loader has no 401 callback.
	 */
	fun imageLoaderWithHeader(context: Context, headerName: String, headerValue: String): ImageLoader {
		return ImageLoader.Builder(context)
			.okHttpClient { httpClientWithHeader(headerName, headerValue) }
			.build()
	}
}
