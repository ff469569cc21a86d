package com.zennomex.baselibrary.utils;

public class StringUtils {
    /**
     * Null, "" and the text "null" all count as empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty() || "null".equals(text);
    }
}
