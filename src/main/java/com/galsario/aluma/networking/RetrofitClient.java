/*
 * Lazily builds one Retrofit instance and returns RetrofitApiInterface proxies that send requests
 * through it. The first getClient call fixes the base URL, a 25-second read and connect timeout,
 * the Gson and scalar converters and the RxJava2 call adapter. Later calls reuse that instance and
 * only create a new proxy.
 */
package com.galsario.aluma.networking;

import android.content.Context;

import com.galsario.aluma.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitClient {

    /**
     * Null until the first getClient call and never reset afterwards, so settings read then, such
     * as the base URL property, stay fixed for the process.
     */
    private static Retrofit retrofitInstance = null;

    private static OkHttpClient getSafeOkHttpClient(Context context) throws Exception {

        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getResources().openRawResource(R.raw.alert_aluma_life);
        Certificate ca;
        ca = cf.generateCertificate(caInput);

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLSocketFactory that uses our TrustManager
        TrustManager[] trustManagers = tmf.getTrustManagers();
        X509TrustManager foundTm = null;
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                foundTm = (X509TrustManager) trustManager;
                break;
            }
        }
        if (foundTm == null) {
            throw new Exception("Null TrustManager");
        }
        final X509TrustManager defaultTm = foundTm;

        X509TrustManager tm = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTm.getAcceptedIssuers();
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                defaultTm.checkServerTrusted(chain, authType);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                defaultTm.checkClientTrusted(chain, authType);
            }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{tm}, null);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(sslSocketFactory, defaultTm);
        return builder.build();
    }

    private static OkHttpClient.Builder getUnsafeOkHttpBuilder() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[]{};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static RetrofitApiInterface getClient() {

        if (retrofitInstance == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Each timeout is 25 seconds; a connect or read that stalls longer fails the call,
            // which then reaches the callback's onFailure.
            builder.readTimeout(25, TimeUnit.SECONDS);
            builder.connectTimeout(25, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = builder.build();
            // The base URL comes from the aluma.backend.url system property, with a built-in
            // fallback when it is unset. Retrofit asks converter factories in the order they were
            // added, so Gson is tried first.
            retrofitInstance = new Retrofit.Builder()
                    .baseUrl(System.getProperty("aluma.backend.url", "https://backend.example"))
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
        }
        // create builds a fresh proxy on every call; all proxies share the cached Retrofit and its
        // OkHttp client.
        return retrofitInstance.create(RetrofitApiInterface.class);
    }
}
