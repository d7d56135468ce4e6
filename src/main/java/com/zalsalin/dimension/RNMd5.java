/*
 * Gives JavaScript the MD5 of Base64-encoded bytes, resolved through a promise as 32 lowercase hex
 * characters.
 */
package com.zalsalin.dimension;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.MessageDigest;

public class RNMd5 extends ReactContextBaseJavaModule {

    public RNMd5(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNMd5";
    }

    @ReactMethod
    public void md5(String data, Promise promise) {
        try {
            byte[] dataDecoded = Base64.decode(data, Base64.DEFAULT);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(dataDecoded);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // OR-ing with 0x100 forces three hex digits, so dropping the first one keeps a
                // leading zero: byte 0x0A gives 10a, then 0a.
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }

            promise.resolve(sb.toString());
        } catch (Exception e) {
            // Any failure, such as malformed Base64, rejects the promise instead of resolving it.
            promise.reject(e);
        }
    }
}
