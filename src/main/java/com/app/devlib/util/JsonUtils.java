package com.app.devlib.util;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 将json 中的key值转成string ,传入key值判断是否为空
     */
    public static String validStringIsNull(JSONObject object, String key) throws JSONException {
        return validStringIsNullNoDecode(object, key);
    }

    /**
     * 将json 中的key值转成string ,传入key值判断是否为空 普通字段
     */
    public static String validStringIsNullDecode(JSONObject object, String key) throws JSONException {
        if (object == null || object.isNull(key)) {
            return null;
        }
        String s = object.getString(key);
        if (s != null && !s.contains("http://")) {
            return decodeURL(s);
        } else {
            return s;
        }
    }

    /**
     * 将json 中的key值转成string ,传入key值判断是否为空 URL字段
     */
    public static String validStringIsNullByUri(JSONObject object, String key) throws JSONException {
        if (object == null || object.isNull(key)) {
            return null;
        }
        // Runs the same steps as validStringIsNullDecode.
        String s = object.getString(key);
        if (s != null && !s.contains("http://")) {
            return decodeURL(s);
        } else {
            return s;
        }
    }

    /**
     * URL解码
     */
    public static String decodeURL(String result) {
        // Starts empty, but every path either overwrites it or returns the input.
        String param = "";
        try {
            // Two passes of Html.fromHtml undo double HTML escaping, so "&amp;lt;" becomes "&lt;"
            // and then "<".
            param = Html.fromHtml(Html.fromHtml(result).toString()).toString();
            // Each % becomes %25, which the decode below turns back into a plain %, so existing
            // escapes stay as text: "a+b%20c" ends up as "a b%20c", with only the plus turned into
            // a space.
            param = param.replaceAll("%", URLEncoder.encode("%"));
            param = URLDecoder.decode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 is rejected, the original input comes back, not the partly unescaped text.
            return result;
        }
        return param;
    }

    /**
     * A plain URLDecoder pass, so + becomes a space and %XX escapes are decoded; an unsupported
     * charset yields an empty string instead of the input.
     */
    public static String decode(String urlStr) {
        String mResult = "";
        try {
            mResult = URLDecoder.decode(urlStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * Form-encodes with UTF-8, so spaces become +; null comes back as null, and a charset failure
     * returns the input unchanged.
     */
    public static String encode(String result) {
        try {
            if (result != null) {
                result = URLEncoder.encode(result, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {

        }
        return result;
    }

    /**
     * Uses Android's Uri decoding, which leaves + as it is, unlike URLDecoder; null and empty
     * input are returned unchanged.
     */
    public static String decodeByUri(String str) {
        String mResult = str;
        if (!TextUtils.isEmpty(str)) {
            mResult = Uri.decode(str);
        }
        return mResult;
    }

    /**
     * Percent-encodes with Android's Uri, so spaces become %20 instead of +; null is returned as
     * null.
     */
    public static String encodeByUri(String str) {
        String mResult = str;
        if (mResult != null) {
            mResult = Uri.encode(str, "utf-8");
        }
        return mResult;
    }

    /**
     * 将json 中的key值转成string ,传入key值判断是否为空
     */
    public static String validStringIsNullNoDecode(JSONObject object, String key) throws JSONException {

        // isNull covers both a missing key and an explicit JSON null, so either gives null.
        if (object == null || object.isNull(key)) {
            return null;
        } else {
            // getString also returns non-string values as text, so a number 5 comes back as "5".
            return object.getString(key);
        }
    }
    /**
     * 将json 中的key值转成Boolean ,传入key值判断是否为空
     */
    public static boolean validBooleanIsNull(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return false;
        } else {
            try {
                // A value that is neither a boolean nor a "true" or "false" string throws here and
                // is read as false.
                return object.getBoolean(key);
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * 将json 中的key值转成double ,传入key值判断是否为空
     */
    public static double validDoubleIsNull(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return 0;
        } else {
            try {
                return object.getDouble(key);
            } catch (JSONException e) {
                return 0;
            }
        }
    }

    /**
     * 将json 中的key值转成int ,传入key值判断是否为空
     */
    public static int validIntIsNull(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return 0;
        } else {
            try {
                // Numbers are truncated, so 12.7 reads as 12; text that is not numeric throws and
                // gives 0.
                return object.getInt(key);
            } catch (JSONException e) {
                return 0;
            }
        }
    }
    /**
     * 将json 中的key值转成int ,传入key值判断是否为空
     */
    public static int validIntIsNull(JSONObject data, String key, int defaultValue) {
        // Same as the two-argument form, but defaultValue replaces 0 for a null object, a missing
        // key, a JSON null or a value that cannot be converted.
        if (data == null || data.isNull(key)) {
            return defaultValue;
        } else {
            try {
                return data.getInt(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }

    }

    /**
     * 将json 中的key值转成long ,传入key值判断是否为空
     */
    public static long validLongIsNull(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return 0;
        } else {
            try {
                return object.getLong(key);
            } catch (JSONException e) {
                return 0;
            }
        }
    }

    /**
     * 判断String的空值
     */
    public static boolean checkStringIsNull(String value) {
        // True only when the string has content: null, blank after trimming, or exactly "null"
        // give false, while "NULL" gives true because the check is case-sensitive.
        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean validNum(String num) {
        // The star allows zero digits, so "" matches and returns true; null becomes "null" through
        // the concatenation and fails, and "-5" and "1.0" also return false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(num + "");
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean validDouble(String num) {
        // Needs digits on both sides of one dot: "3.14" matches, while "3", ".5" and "-1.0" do
        // not.
        Pattern pattern = Pattern.compile("\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(num + "");
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }
}
