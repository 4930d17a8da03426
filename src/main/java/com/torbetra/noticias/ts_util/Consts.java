/*
 * Holds app-wide constants, two JSON parsers and a tab-styling helper. getKflochFromJsonString and
 * getMetatfochFromJsonString each build a Gson with a hand-written deserializer. The deserializer
 * reads the array stored under a key defined in WApi and wraps it in a holder object, so raw JSON
 * strings fetched by WApi can become model objects later. changeTabsFont walks the child views of
 * a TabLayout and restyles each tab label. Apart from ABYS_FONT, the static fields are not final,
 * so any code in the process can read or reassign them.
 */
package com.torbetra.noticias.ts_util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbetra.noticias.model.Kfl;
import com.torbetra.noticias.model.Kfloch;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.model.Metatfoch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Consts {
    public static final String ABYS_FONT = "fonts/abyssinicasil.ttf";
    /**
     * Static and mutable, so every caller in the process shares one map, and HashMap does no
     * synchronization of its own.
     */
    public static Map<String, String> kflNamesVSApiKey = new HashMap<>();
    public static String KFLOCH_FILE_NAME = "kfloch";
    public static String DEFAULT_NOTIFICATION_TITLE = "\u12a0\u12f2\u1235 \u12dc\u1293";
    public static String DEFAULT_MXN_TITLE = "\u121d\u1325\u1295";

    public static String DEFAULT_FULL_TITLE = "ሙሉ";

    /**
     * The root object is built by hand, so only the array under WApi.JKEY_KFLOCH is read and any
     * other top-level keys are ignored. If that key is absent, getAsJsonArray yields null and the
     * list set on the result is null. If the root is not a JSON object, getAsJsonObject throws.
     */
    public static Kfloch getKflochFromJsonString(String kflochStr){
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .registerTypeAdapter(Kfloch.class, new JsonDeserializer<Kfloch>() {
                    @Override
                    public Kfloch deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                            throws JsonParseException {
                        final JsonObject jsonObj = json.getAsJsonObject();
                        Kfloch kfloch = new Kfloch();
                        // The anonymous TypeToken subclass keeps the generic List<Kfl> type at
                        // runtime, so context.deserialize builds Kfl elements, using the
                        // registered date format for their Date fields.
                        Type listType = new TypeToken<List<Kfl>>() {}.getType();
                        List<Kfl> list = context.deserialize(jsonObj.getAsJsonArray(WApi.JKEY_KFLOCH), listType);
                        kfloch.setKfloch(list);
                        return kfloch;
                    }
                }).create();

        return gson.fromJson(kflochStr, Kfloch.class);
    }
    /**
     * Works like getKflochFromJsonString, but it also copies the optional JKEY_QEXAYU string onto
     * the result. When that key is missing the setter is never called.
     */
    public static Metatfoch getMetatfochFromJsonString(String metatfochStr){
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .registerTypeAdapter(Metatfoch.class, new JsonDeserializer<Metatfoch>() {
                    @Override
                    public Metatfoch deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                            throws JsonParseException {
                        final JsonObject jsonObj = json.getAsJsonObject();
                        Metatfoch metatfoch = new Metatfoch();
                        // get returns null only for an absent key. An explicit JSON null gives
                        // JsonNull instead, and getAsString on that throws.
                        if(jsonObj.get(WApi.JKEY_QEXAYU) !=null) {
                            metatfoch.setQexayunXequami(jsonObj.get(WApi.JKEY_QEXAYU).getAsString());
                        }
                        Type listType = new TypeToken<List<Metatf>>() {}.getType();
                        List<Metatf> list = context.deserialize(jsonObj.getAsJsonArray(WApi.JKEY_METATFOCH), listType);
                        metatfoch.setMetatfoch(list);
                        return metatfoch;
                    }
                }).create();

        return gson.fromJson(metatfochStr, Metatfoch.class);
    }
    /**
     * Assumes the TabLayout's first child is a ViewGroup holding one ViewGroup per tab; any other
     * layout fails with ClassCastException. Only the direct children of each tab are scanned.
     * Every TextView found gets the typeface in bold, a size of 38sp, and textcolor, or white when
     * textcolor is -1.
     */
    public static void changeTabsFont(TabLayout tabLayout,Typeface typeface, int textcolor) {

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface, Typeface.BOLD);
                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_SP,38);
                    // -1 means no color given, fall back to white
                    if(textcolor != -1) {
                        ((TextView) tabViewChild).setTextColor(textcolor);
                    }else{
                        ((TextView) tabViewChild).setTextColor(Color.WHITE);
                    }

                }
            }
        }
    }

    public static String MELEYO_RC = "meleyo";
    public static String MECHERESHA_RC = "mecheresha";
}
