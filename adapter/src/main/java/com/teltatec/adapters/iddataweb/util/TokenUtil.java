package com.teltatec.adapters.iddataweb.util;

import com.teltatec.adapters.iddataweb.api.client.IdwTokenClient;
import com.teltatec.adapters.iddataweb.api.model.TokenResponse;
import com.teltatec.adapters.iddataweb.exception.ApiException;
import com.teltatec.adapters.iddataweb.exception.MissingJsonPropertyException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out access tokens per client ID, reusing each until the expires_in seconds it came with
 * have passed. A token is reused only for the token client that got it, so other credentials under
 * the same client ID, as a connection test with an edited secret has, get their own.
 */
public final class TokenUtil {
    private static final Map<String, CachedToken> TOKENS = new ConcurrentHashMap<>();

    private TokenUtil() {
    }

    public static String getToken(String clientId, IdwTokenClient idwTokenClient)
        throws ApiException, MissingJsonPropertyException {
        long now = System.currentTimeMillis();
        CachedToken cachedToken = TOKENS.get(clientId);

        if (cachedToken != null && cachedToken.idwTokenClient == idwTokenClient && now < cachedToken.expiresAt) {
            return cachedToken.token;
        }

        TokenResponse tokenResponse = idwTokenClient.getToken();
        String token = tokenResponse.getAccessToken();
        TOKENS.put(clientId, new CachedToken(idwTokenClient, token, now + tokenResponse.getExpiresIn() * 1000));
        return token;
    }

    private record CachedToken(IdwTokenClient idwTokenClient, String token, long expiresAt) {
    }
}
