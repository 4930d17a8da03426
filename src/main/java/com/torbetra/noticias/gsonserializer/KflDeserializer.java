/*
 * Gson deserializer that builds a Kfloch from a JSON object by reading its "categories" array as a
 * List<Kfl>. Each array element is handed back to the Gson context, so Kfl uses whatever mapping
 * that Gson instance has for it. The three fields only hold values for the current call and are
 * overwritten on every call.
 */
package com.torbetra.noticias.gsonserializer;

import com.torbetra.noticias.model.Kfl;
import com.torbetra.noticias.model.Kfloch;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.socks.library.KLog;

import java.lang.reflect.Type;
import java.util.List;

public class KflDeserializer implements JsonDeserializer<Kfloch> {

    private Kfloch kfloch;
    private JsonObject parentJson;
    private Type kflochListType;

    @Override
    public Kfloch deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        parentJson = jsonElement.getAsJsonObject();
        kflochListType = new TypeToken<List<Kfl>>() {
        }.getType();
        kfloch = new Kfloch();
        KLog.d("ZZ", "deserialize: Kfl");

        // A missing "categories" key makes get return null and throws a NullPointerException here.
        // A value that is not an array makes getAsJsonArray throw an IllegalStateException.
        kfloch.setKfloch(jsonDeserializationContext.deserialize(parentJson.get("categories").getAsJsonArray(), kflochListType));

        return kfloch;
    }
}
