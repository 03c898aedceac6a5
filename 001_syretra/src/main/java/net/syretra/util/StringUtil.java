/*
 * String helpers for left padding, right trimming, blank checks and lenient integer parsing.
 */
package net.syretra.util;

/**
 * {@link String} helper.
 */
public final class StringUtil
{
    public static String padLeft(String value, int minSize, char padChar)
    {
        // A null value throws NullPointerException, and a string already at least minSize long is
        // returned unchanged.
        StringBuilder str = new StringBuilder(value);
        while (str.length() < minSize) str.insert(0, padChar);
        return str.toString();
    }

    public static String trimRight(String str)
    {
        // The leading "0" stops trim from removing leading whitespace, and substring drops it
        // again, so "  ab  " gives "  ab".
        return ("0"+str).trim().substring(1);
    }

    public static String spaces(int length)
    {
        StringBuilder str = new StringBuilder(length);
        while (str.length() < length) str.append(' ');
        return str.toString();
    }

    public static boolean isBlank(String str)
    {
        // Null, empty and whitespace-only strings all count as blank.
        if (str == null || str.trim().equals("")) return true;
        return false;
    }

    public static boolean isLong(String str)
    {
        if (isBlank(str)) return false;
        try { Long.parseLong(str); return true; }
        catch (NumberFormatException ignored) { return false; }
    }

    public static int parseIntOrZero(String str, int undefined)
    {
        // Text that parses as a long but not as an int, such as 3000000000, reaches the catch and
        // gives 0; the second parameter is not read.
        if (!isLong(str)) return 0;
        try { return Integer.parseInt(str); }
        catch (NumberFormatException ignored) { return 0; }
    }
}
