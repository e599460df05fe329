package com.teltatec.adapters.iddataweb.util;

import com.teltatec.adapters.iddataweb.api.client.IdwTokenClient;
import com.teltatec.adapters.iddataweb.api.model.TokenResponse;
import com.teltatec.adapters.iddataweb.exception.ApiException;
import com.teltatec.adapters.iddataweb.exception.MissingJsonPropertyException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out access tokens per client ID, reusing each until the expires_in seconds it came with
 * have passed.
 */
public final class TokenUtil {
    private static final Map<String, CachedToken> TOKENS = new ConcurrentHashMap<>();

    private TokenUtil() {
    }

    public static String getToken(String clientId, IdwTokenClient idwTokenClient)
        throws ApiException, MissingJsonPropertyException {
        long now = System.currentTimeMillis();
        CachedToken cachedToken = TOKENS.get(clientId);

        if (cachedToken != null && now < cachedToken.expiresAt) {
            return cachedToken.token;
        }

        TokenResponse tokenResponse = idwTokenClient.getToken();
        String token = tokenResponse.getAccessToken();
        TOKENS.put(clientId, new CachedToken(token, now + tokenResponse.getExpiresIn() * 1000));
        return token;
    }

    private record CachedToken(String token, long expiresAt) {
    }
}
