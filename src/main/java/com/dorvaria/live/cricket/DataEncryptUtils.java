package com.dorvaria.live.cricket;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DataEncryptUtils {

    // Signs a channel's address so that it expires: base + channel + "?" + tokenName + "=" + md5(secret + channel + expires) + "&expires=" + expires
    public static String getP3gLink(Context context, String base, String channel, String secret, String tokenName, int secondsValid) throws Exception {
        long expires = System.currentTimeMillis() / 1000 + secondsValid;
        byte[] digest = MessageDigest.getInstance("MD5").digest((secret + channel + expires).getBytes(StandardCharsets.UTF_8));
        String token = String.format("%032x", new BigInteger(1, digest));
        return base + channel + "?" + tokenName + "=" + token + "&expires=" + expires;
    }
}
