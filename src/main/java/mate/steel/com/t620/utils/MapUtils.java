/*
 * Builds a key-sorted query string: {b=2, a=1} gives "a=1&b=2", an empty map gives "", and nothing
 * is URL-encoded.
 */
package mate.steel.com.t620.utils;

import java.util.Map;
import java.util.TreeMap;

public class MapUtils {

    /**
     * 按key排序后拼成 key1=value1&key2=value2
     */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // Copying into a TreeMap sorts the keys in natural order; a null key throws
        // NullPointerException here.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.toString();
    }
}
