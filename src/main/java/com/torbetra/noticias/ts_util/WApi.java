/*
 * Makes blocking HTTP calls to the app's backend. Each method builds a new OkHttpClient and sends
 * one GET or POST to a path under WULO_BASE_URL. It then returns the raw Response, the body text,
 * or a model parsed with Gson. execute() blocks the calling thread and throws IOException on
 * network failure, so on Android these calls must run off the main thread. Methods that return a
 * Response leave reading and closing its body to the caller. The JKEY constants are also used by
 * the parsers in Consts.
 */
package com.torbetra.noticias.ts_util;

import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.model.Kfloch;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.model.Metatfoch;
import com.torbetra.noticias.model.Zenoch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.socks.library.KLog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WApi {
    // server address is stored encoded in the app
    public static String W_ST = QulfHelper.decode(WApp.getMecheresha(),WApp.cHash);
    /**
     * Fixed once at class load. Each endpoint is this string plus a path, for example getKfloch
     * requests W_ST + "/_ah/api/wulo/v2/kfl".
     */
    private static final String WULO_BASE_URL = W_ST + "/_ah/api/wulo/v2";
    private static String WANA_URI = "/wanaz";
    private static String KFL_URI = "/kfl";

    public static String JKEY_KFLOCH = "kfloch";
    public static String JKEY_METATFOCH = "metatfoch";
    public static final String JKEY_QEXAYU = "qexayu";

    /**
     * These templates are filled by String.format, which inserts the keys and paging values
     * verbatim without URL-encoding, so callers must pass URL-safe values.
     */
    private static String METATF_BE_KEY_URI = "/andmetatf?metatf_key=%s";
    private static String METATF_BE_KFL_URI = "/metatf?kfl_key=%s";
    private static String METATF_BE_KFL_ENA_BE_QEN_URI = "/metatf?kfl_key=%s&qen=%s";
    private static String METATF_BE_KFL_ENA_BE_XEQUAMI_URI = "/metatf?kfl_key=%s&xequami=%s";
    private static String DEVICE_TOKEN = "/dtoken";
    private static String BOOKMARK_METATF = "/metatfasawuq";

    /**
     * Uses a plain Gson with no date format or custom adapter, so Zenoch fields are mapped
     * directly by name. The HTTP status is not checked, and string() reads the body fully and
     * closes it.
     */
    public static Zenoch getWanaWanaZ() throws IOException {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(WULO_BASE_URL + "/wz").build();
        Response response = client.newCall(request).execute();
        String wanaZStr = response.body().string();
        Gson gson = new Gson();
        return gson.fromJson(wanaZStr, Zenoch.class);
    }

    /**
     * Uses OkHttp's default timeouts and leaves parsing to Consts.getKflochFromJsonString. A
     * non-2xx body is parsed the same way as a successful one.
     */
    public static Kfloch getKfloch() throws IOException {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(WULO_BASE_URL + KFL_URI).build();
        Response response = client.newCall(request).execute();
        String kflochStr = response.body().string() ;
        KLog.d("ZTAG","getKfloch: "+kflochStr);
        return Consts.getKflochFromJsonString(kflochStr);
    }
    /**
     * Sends the same request as getKfloch with 30-second connect and read timeouts, and returns
     * the unparsed JSON text.
     */
    public static String getKflochJsonString() throws IOException {

        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).build();
        KLog.d("ZTAG","getKfloch: CALLING "+WULO_BASE_URL + KFL_URI);
        Request request = new Request.Builder().url(WULO_BASE_URL + KFL_URI).build();
        Response response = client.newCall(request).execute();
        String kflochStr = response.body().string() ;
        KLog.d("ZTAG","getKfloch: "+kflochStr);
        return kflochStr;
    }
    /**
     * Sends only kfl_key, with no qen or xequami parameter. The Gson adapter it builds repeats
     * Consts.getMetatfochFromJsonString, so the two must change together.
     */
    public static Metatfoch getmetatfochBeKfl(String kflKey) throws IOException {
        OkHttpClient client = new OkHttpClient();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .registerTypeAdapter(Metatfoch.class, new JsonDeserializer<Metatfoch>() {
                    @Override
                    public Metatfoch deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                            throws JsonParseException {
                        final JsonObject jsonObj = json.getAsJsonObject();
                        Metatfoch metatfoch = new Metatfoch();
                        // qexayu is absent on the last page; the token then stays unset.
                        if(jsonObj.get(JKEY_QEXAYU) !=null) {
                            metatfoch.setQexayunXequami(jsonObj.get(JKEY_QEXAYU).getAsString());
                        }
                        Type listType = new TypeToken<List<Metatf>>() {}.getType();
                        List<Metatf> list = context.deserialize(jsonObj.getAsJsonArray(JKEY_METATFOCH), listType);
                        metatfoch.setMetatfoch(list);
                        return metatfoch;
                    }
                }).create();


        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KFL_URI,kflKey)).build();
        Response response = client.newCall(request).execute();
        String metatfochInKflStr = response.body().string();
        KLog.d("ZTAG","getmetatfochBeKfl: "+metatfochInKflStr +", kflKey="+ kflKey);

        // Unlike getmetatfochBeKflEnaBeXequami, this parses the body whatever the HTTP status.
        return gson.fromJson(metatfochInKflStr, Metatfoch.class);
    }

    /**
     * Returns the Response with its body unread; the caller must consume or close it to free the
     * connection. The read timeout here is 60 seconds.
     */
    public static Response getMetatfochBeKflEnaBeQenOkResponse(String kflKey, String qen) throws IOException {

        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KFL_ENA_BE_QEN_URI,kflKey,qen)).build();
        Response response = client.newCall(request).execute();

        KLog.d("ZTAG","getmetatfochBeKflEnaBeQen: "+response.toString() +", kflKey="+ kflKey);

        return response;
    }
    public static Metatfoch getmetatfochBeKflEnaBeXequami(String kflKey, String xequami) throws IOException {
        OkHttpClient client = new OkHttpClient();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .registerTypeAdapter(Metatfoch.class, new JsonDeserializer<Metatfoch>() {
                    @Override
                    public Metatfoch deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                            throws JsonParseException {
                        final JsonObject jsonObj = json.getAsJsonObject();
                        Metatfoch metatfoch = new Metatfoch();
                        if(jsonObj.get(JKEY_QEXAYU) !=null) {
                            metatfoch.setQexayunXequami(jsonObj.get(JKEY_QEXAYU).getAsString());
                        }
                        Type listType = new TypeToken<List<Metatf>>() {}.getType();
                        List<Metatf> list = context.deserialize(jsonObj.getAsJsonArray(JKEY_METATFOCH), listType);
                        metatfoch.setMetatfoch(list);
                        return metatfoch;
                    }
                }).create();


        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KFL_ENA_BE_XEQUAMI_URI,kflKey,xequami)).build();
        Response response = client.newCall(request).execute();
        String metatfochInKflStr = response.body().string();

        // The body is read before the status check, so the connection is released on both paths.
        // Only a 2xx status is parsed; any other status returns null.
        if(response.isSuccessful()) {
            return gson.fromJson(metatfochInKflStr, Metatfoch.class);
        }
        return null;
    }

    /**
     * Gives the raw Response for the xequami query, and the caller owns closing its body.
     */
    public static Response getMetatfochOkResponseBeKflEnaBeXequami(String kflKey, String xequami) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KFL_ENA_BE_XEQUAMI_URI,kflKey,xequami)).build();
        return client.newCall(request).execute();
    }

    /**
     * Builds the same URL as getmetatfochBeKfl but returns the unparsed text, with longer
     * timeouts.
     */
    public static String getMetatfochBeKflJsonString(String kflKey) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KFL_URI,kflKey)).build();
        Response response = client.newCall(request).execute();
        String metatfochStr = response.body().string();
        KLog.d("ZTAG","getMetatfochBeKflJsonString: "+metatfochStr +", kflKey="+ kflKey);
        return metatfochStr;
    }

    /**
     * Gson here has only the timestamp format, so Metatf is mapped by field names, and the status
     * code is not checked.
     */
    public static Metatf getMetatfBeKey(String metatfKey) throws IOException {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KEY_URI,metatfKey)).build();
        Response response = client.newCall(request).execute();
        String metatfStr = response.body().string();
        KLog.d("ZTAG","getMetatfBeKey: "+metatfStr +", metatfKey="+metatfKey);
        return gson.fromJson(metatfStr, Metatf.class);
    }
    /**
     * Uses OkHttp's default timeouts, and the log line records only the parameters, not the body.
     */
    public static String getMetatfochBeKflEnaBeQenJsonString(String kflKey, String qen) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KFL_ENA_BE_QEN_URI,kflKey,qen)).build();
        Response response = client.newCall(request).execute();
        String metatfochStr = response.body().string();
        KLog.d("ZTAG","getMetatfochBeKflEnaBeQenJsonString: "+ ", kflKey="+ kflKey+" QEN="+qen);
        return metatfochStr;
    }
    /**
     * Uses OkHttp's default timeouts and returns whatever body the server sends, including error
     * responses.
     */
    public static String getMetatfochBeKflEnaBeXequamiJsonString(String kflKey, String xequami) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(WULO_BASE_URL +String.format(METATF_BE_KFL_ENA_BE_XEQUAMI_URI,kflKey,xequami)).build();
        Response response = client.newCall(request).execute();
        String metatfochStr = response.body().string();
        KLog.d("ZTAG","getMetatfochBeKflEnaBeXequamiJsonString: "+metatfochStr +", kflKey="+ kflKey+" Xequami="+xequami);
        return metatfochStr;
    }

    /**
     * Posts {"ztoqen": token} as UTF-8 JSON. The reply is read only for the log, so a non-2xx
     * status goes unnoticed; only an IOException signals failure.
     */
    public static void addToken(String token) throws IOException {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).writeTimeout(60,TimeUnit.SECONDS).build();
        JsonObject tokenJson = new JsonObject();
        tokenJson.addProperty("ztoqen", token);
        RequestBody requestBody = RequestBody.create(mediaType,tokenJson.toString());

        Request request = new Request.Builder().url(WULO_BASE_URL +DEVICE_TOKEN).post(requestBody).build();
        Response response = client.newCall(request).execute();
        String responseStr = response.body().string();
        responseStr = " responce = "+responseStr;
        KLog.d("ZTAG","addToken: "+responseStr);
        return ;
    }

    /**
     * Posts {"metatf_key": metatfKey} and returns the HTTP status code, so the caller can tell
     * whether the bookmark was accepted, for example 200 versus 404.
     */
    public static int bookmarkMetatf(String metatfKey) throws IOException {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).writeTimeout(60,TimeUnit.SECONDS).build();
        JsonObject bookmarkJson = new JsonObject();
        bookmarkJson.addProperty("metatf_key", metatfKey);
        RequestBody requestBody = RequestBody.create(mediaType,bookmarkJson.toString());

        Request request = new Request.Builder().url(WULO_BASE_URL +BOOKMARK_METATF).post(requestBody).build();
        Response response = client.newCall(request).execute();
        String responseStr = response.body().string();
        responseStr = " responce = "+responseStr;
        KLog.d("ZTAG","bookmarkMetatf: "+", metatfKey="+ metatfKey+responseStr);
        return response.code();
    }
}
