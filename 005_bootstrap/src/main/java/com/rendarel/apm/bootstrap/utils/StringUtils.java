/*
 * String helpers: a blank test and a separator join used for transaction name lists.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.List;

public class StringUtils {

    public static boolean isBlank(String str) {
        // trim strips every character up to space, so tabs and newlines alone count as blank.
        return str == null || str.trim().isEmpty();
    }

    /**
     * The list's items joined with sep; empty for a null or empty list.
     */
    public static String joinTxList(String sep, List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            // The separator goes only between items: [a, b] with "," gives a,b.
            if (!first) {
                sb.append(sep);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }
}
