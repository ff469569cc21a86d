/*
 * Hands out Retrofit API service proxies from one shared instance. Every proxy comes from a single
 * Retrofit that is rebuilt only when the stored base URL changes. An interceptor sets the
 * Authorization and language headers as each request is sent, so a new token or locale takes
 * effect without a rebuild. Response bodies try the scalars converter before Gson, and calls may
 * return RxJava 2 types.
 */
package com.zennomex.baselibrary.net;

import com.zennomex.baselibrary.config.Constants;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.config.SPConfig;
import com.zennomex.baselibrary.utils.Utils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the API services against the server that SPConfig "base_url" names, sending the access
 * token and the language with every request.
 */
public class RetrofitClient {
    private static final RetrofitClient INSTANCE = new RetrofitClient();
    private Retrofit retrofit;

    public static RetrofitClient getInstance() {
        return INSTANCE;
    }

    public synchronized <T> T getService(Class<T> service) {
        String baseUrl = SPConfig.getString("base_url", Constants.BASE_URL);
        // Because the method is synchronized, two callers never build at once. A changed base_url
        // makes the next call rebuild, while services created earlier keep pointing at the old
        // server.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "bearer " + Hippius.getAccessToken())
                            .header("Accept-hips-Language", Utils.getLanguageForHeader())
                            .build()))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit.create(service);
    }
}
