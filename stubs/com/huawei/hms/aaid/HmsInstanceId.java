// Stand-in for HMS Push Kit's HmsInstanceId (only the members this app calls).
package com.huawei.hms.aaid;

import android.content.Context;
import com.huawei.hms.common.ApiException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** getToken hands out a token made here: random, stable per appId for the process. */
public class HmsInstanceId {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private HmsInstanceId() { }

    public static HmsInstanceId getInstance(Context context) { return new HmsInstanceId(); }

    public String getToken(String appId, String scope) throws ApiException {
        if (appId == null || appId.isBlank() || scope == null || scope.isBlank()) {
            throw new ApiException("appId and scope must not be blank");
        }
        return TOKENS.computeIfAbsent(appId, id -> {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        });
    }
}
