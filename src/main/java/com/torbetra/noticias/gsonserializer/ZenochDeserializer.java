/*
 * Gson deserializer that builds a Zenoch from a JSON object by reading its "articles" array as a
 * List<Zena>. The array elements are parsed through the Gson context, so Zena uses that Gson
 * instance's mapping. ZenochFragment registers this class for Zenoch.
 */
package com.torbetra.noticias.gsonserializer;

import com.torbetra.noticias.model.Zena;
import com.torbetra.noticias.model.Zenoch;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.socks.library.KLog;

import java.lang.reflect.Type;
import java.util.List;

public class ZenochDeserializer implements JsonDeserializer<Zenoch> {
    @Override
    public Zenoch deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        JsonObject parentJson = jsonElement.getAsJsonObject();

        Zenoch zenoch = new Zenoch();
        Type zenaListType = new TypeToken<List<Zena>>() {
        }.getType();
        KLog.d("ZZ", "deserialize: ZenochDeseliazer called");

        // If "articles" is missing or is not an array, this line throws and the caller's parse
        // fails.
        zenoch.setZenaList(jsonDeserializationContext.deserialize(parentJson.get("articles").getAsJsonArray(), zenaListType));

        return zenoch;
    }
}
