package com.selletor.apps;

/**
 * Parses numbers from display text leniently, returning the caller's default instead of throwing.
 */
public final class NumberParser {
    public static int parseInt(String text, int defaultInt) {
        // The narrowing cast keeps the low 32 bits, so a value outside int range wraps instead of
        // falling back to the default.
        return (int) parseLong(text, defaultInt);
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    /**
     * For example, " 1,234.56 " becomes "1234" and returns 1234, while "abc" or ".5" returns the
     * default (index 0 is not cut).
     */
    public static long parseLong(String text, long defaultLong) {
        if (text == null || text.equals("")) return defaultLong;
        try {
            text = text.trim().replaceAll(",", "");
            int idx = text.indexOf(".");
            if(idx > 0)
                text = text.substring(0, idx);
            return Long.parseLong(text);
        } catch(Exception exp) {
            return defaultLong;
        }
    }
}
