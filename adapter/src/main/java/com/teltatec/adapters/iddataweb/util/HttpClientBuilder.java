/*
 * Setters store each value and return the same builder, and nothing is read until build() turns
 * them into one pooled Apache HttpClient 5 classic client. The connect and socket timeouts go into
 * the connection manager's default ConnectionConfig. The read timeout is used a second time as the
 * response timeout of every request by default. The TLS strategy pairs the JVM's default SSL
 * context with either the standard host name verifier or one that accepts any name. A setter
 * called after build() does not change a client already built.
 */
package com.teltatec.adapters.iddataweb.util;

import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ProxySettingsRadioGroupField;

import java.net.ProxySelector;

import org.shaded.iddataweb.apache.hc.client5.http.config.ConnectionConfig;
import org.shaded.iddataweb.apache.hc.client5.http.config.RequestConfig;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.shaded.iddataweb.apache.hc.client5.http.impl.classic.HttpClients;
import org.shaded.iddataweb.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.shaded.iddataweb.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.shaded.iddataweb.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.shaded.iddataweb.apache.hc.client5.http.ssl.HttpsSupport;
import org.shaded.iddataweb.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.shaded.iddataweb.apache.hc.core5.http.HttpHost;
import org.shaded.iddataweb.apache.hc.core5.ssl.SSLContexts;
import org.shaded.iddataweb.apache.hc.core5.util.Timeout;

/**
 * Builds the HTTP client for the ID DataWeb API from the adapter configuration: timeouts in
 * milliseconds, the proxy choice, and whether HTTPS host names are checked.
 */
public class HttpClientBuilder {
    /**
     * Used twice in build(): as the socket timeout of each pooled connection and as the default
     * response timeout of each request.
     */
    private int readTimeout;
    private int connectionTimeout;
    private String proxySettings;
    private String proxyHost;
    /**
     * Read only when proxySettings selects the custom proxy; with any other choice it is ignored.
     */
    private int proxyPort;
    /**
     * Left unset it is false, so a builder that never calls setVerifyHttpsHostname gets the
     * verifier that accepts any host name.
     */
    private boolean verifyHttpsHostname;

    public HttpClientBuilder setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpClientBuilder setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public HttpClientBuilder setProxySettings(String proxySettings) {
        this.proxySettings = proxySettings;
        return this;
    }

    public HttpClientBuilder setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public HttpClientBuilder setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public HttpClientBuilder setVerifyHttpsHostname(boolean verifyHttpsHostname) {
        this.verifyHttpsHostname = verifyHttpsHostname;
        return this;
    }

    public CloseableHttpClient build() {
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
            .setConnectTimeout(Timeout.ofMilliseconds(connectionTimeout))
            .setSocketTimeout(Timeout.ofMilliseconds(readTimeout))
            .build();
        // The verifier choice is fixed here for every HTTPS connection the pool opens.
        DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(
            SSLContexts.createDefault(),
            verifyHttpsHostname ? HttpsSupport.getDefaultHostnameVerifier() : NoopHostnameVerifier.INSTANCE);
        // The connection manager is built here and handed to the client, so closing the returned
        // client also shuts down this pool and its connections.
        var clientBuilder = HttpClients.custom()
            .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                                      .setDefaultConnectionConfig(connectionConfig)
                                      .setTlsSocketStrategy(tlsStrategy)
                                      .build())
            .setDefaultRequestConfig(RequestConfig.custom()
                                         .setResponseTimeout(Timeout.ofMilliseconds(readTimeout))
                                         .build());

        // A null or unrecognised proxySettings matches neither branch, so the client adds no proxy
        // and connects directly.
        if (ProxySettingsRadioGroupField.CUSTOM_PROXY.equals(proxySettings)) {
            clientBuilder.setProxy(new HttpHost(proxyHost, proxyPort));
        } else if (ProxySettingsRadioGroupField.SYSTEM_PROXY.equals(proxySettings)) {
            // The JVM's default ProxySelector is asked for each route, so proxy system properties
            // set at runtime are seen by later requests.
            clientBuilder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        }

        return clientBuilder.build();
    }
}
