/*
 * Converts between JSON and objects. Request parameter maps become a flat JSON object string, and
 * JSON text becomes single objects or lists. The shared default Gson handles Date fields with
 * Gson's built-in handling. Instances from createGson add GsonDateAdapter so that several date
 * layouts are accepted. Every parse method catches all exceptions, logs them, and returns null or
 * the list built so far instead of throwing.
 */
package com.aldelin.lib.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldelin.lib.util.params.ParamMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * json和bean对象间的相互转换
 */

public class JsonUtils {
    private static Gson gson = new Gson();

    /**
     * 将请求时的参数转换为json字符串
     */
    public static String toJson(ParamMap paramMap){
        JSONObject json = new JSONObject();
        try {
            // The unchecked cast assumes String keys and values. If an entry fails, the loop
            // stops, and the object still returns the entries added before it.
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) paramMap.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every conversion is logged at error level, including all parameter values.
        Log.e("JsonUtils","转换json值："+json.toString());
        return json.toString();
    }

    /**
     * 将json数据转换为实体类（使用共享的Gson实例）
     */
    public static <T> T fromJson(String jsonInfo, Class<T> tClass) {
        T t = null;
        try {
            if (gson != null) {
                t = gson.fromJson(jsonInfo, tClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("JsonUtils", e.toString());
        }
        return t;
    }

    /**
     * 将json数据转换为实体类（使用支持多种日期格式的新Gson实例）
     */
    public static <T> T fromJsonWithNewGson(String jsonInfo, Class<T> tClass) {
        T t = null;
        try {
            t = createGson().fromJson(jsonInfo, tClass);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("JsonUtils", e.toString());
        }
        return t;
    }
    public static Gson createGson(){
        GsonBuilder builder = new GsonBuilder();
        // Registering for Date.class sends exactly the Date fields through the flexible date
        // parser.
        builder.registerTypeAdapter(Date.class, new GsonDateAdapter());
        return builder.create();
    }

    /**
     * 将json数组字符串转换为实体类列表（每个元素使用新Gson实例）
     */
    public static <T> List<T> fromJsonList(String jsonArray, Class<T> tClass) {
        List<T> tList = new ArrayList<>();
        try {
            JsonParser jsonParser = new JsonParser();
            // Text that is not a JSON array throws here, so the method returns an empty list.
            JsonArray asJsonArray = jsonParser.parse(jsonArray).getAsJsonArray();
            Iterator<JsonElement> iterator = asJsonArray.iterator();
            while (iterator.hasNext()) {
                JsonElement jsonElement = iterator.next();
                // A new Gson is built for every element, so a 100-element array creates 100
                // instances, each with the date adapter.
                T t = createGson().fromJson(jsonElement, tClass);
                tList.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("JsonUtils", e.toString());
        }
        return tList;
    }

    /**
     * 将json数组字符串转换为实体类列表（使用共享的Gson实例）
     */
    public static <T> List<T> fromJsonListCached(String jsonArray, Class<T> tClass) {
        List<T> tList = new ArrayList<>();
        try {
            JsonParser jsonParser = new JsonParser();
            JsonArray asJsonArray = jsonParser.parse(jsonArray).getAsJsonArray();
            Iterator<JsonElement> iterator = asJsonArray.iterator();
            while (iterator.hasNext()) {
                JsonElement jsonElement = iterator.next();
                // Uses the shared Gson without the date adapter, so Date fields here do not get
                // the flexible layouts of fromJsonList.
                T t = gson.fromJson(jsonElement, tClass);
                tList.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("JsonUtils", e.toString());
        }
        return tList;
    }
}
