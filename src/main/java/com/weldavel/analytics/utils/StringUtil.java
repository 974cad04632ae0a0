/*
 * String and JSON helpers: an empty check, a list join and an unchecked copy of a JSONArray into a
 * List.
 */
package com.weldavel.analytics.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StringUtil {

    public static boolean isEmpty(String str) {
        // Only null and "" count as empty; a string of spaces does not.
        if (null == str || "".equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * StringList join
     */
    public static String join(List<String> list, String sep) {
        StringBuffer sb = new StringBuffer();
        // A one-element list is returned without the separator; otherwise every element gets sep
        // after it, so ["a","b"] with "," gives "a,b," and an empty list gives "".
        if (list.size() == 1) {
            return list.get(0);
        }

        for (String s : list) {
            sb.append(s + sep);
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getListByArray(@SuppressWarnings("unused") Class<T> type, JSONArray array) {
        List<T> ts = new ArrayList<T>();
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            Object o = null;
            try {
                o = array.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Elements are cast without checking T, and a failed read adds null, so indexes stay
            // aligned with the array.
            ts.add((T) o);
        }
        return ts;
    }
}
