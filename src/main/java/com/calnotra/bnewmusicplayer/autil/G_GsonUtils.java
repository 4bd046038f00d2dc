/*
 * Parses JSON into the generic type a TypeToken carries, using a fresh default Gson on each call.
 */
package com.calnotra.bnewmusicplayer.autil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class G_GsonUtils {

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        return new Gson().fromJson(json, typeToken.getType());
    }
}
