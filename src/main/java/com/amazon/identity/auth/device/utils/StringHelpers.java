package com.amazon.identity.auth.device.utils;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utility class that provides methods over a {@link String}.
 */
public final class StringHelpers
{
    private StringHelpers() {}

    /**
     * Returns a String that represent the given parameter in Hex. The method
     * should only be applied to a {@code String} consists of only readable
     * characters.
     *
     * @param input
     *            The string to be converted.
     * @return The converted hex string.
     */
    public static String convertToHex(final String input) {
        // The bytes use the platform default charset and are read as one signed big-endian number,
        // so "AB" (0x41 0x42) gives "4142". An empty input throws NumberFormatException, because
        // BigInteger needs at least one byte.
        return String.format("%x", new BigInteger(input.getBytes()));
    }

    /**
     * This is a wrapper for matcher.find() It handles null inputs to avoid
     * crashing the application This assumes that you are looking for the first
     * group if you have at least a single group, otherwise it will return the
     * whole thing that matched
     *
     * @param regex
     *            The regex to be ran
     * @param source
     *            The source string to extract the data from
     * @return The string that matched the regex or null
     */
    public static String findMatch(final String regex, final String source) {
        String returnValue = null;

        if (source != null) {
            // A null regex is not guarded and throws. Only the first match is looked at.
            final Matcher matcher = Pattern.compile(regex).matcher(source);

            if (matcher.find()) {
                if (matcher.groupCount() == 0) {
                    returnValue = matcher.group();
                } else {
                    // With several groups only group 1 is returned. It is null if that group took
                    // no part in the match.
                    returnValue = matcher.group(1);
                }
            }
        }
        return returnValue;
    }

    /**
     * A template format string using %(key) and the given map of key value
     * pairs, return a string where the template parameters are replaced with
     * the appropriate value from the map.
     *
     * @param format
     *            The format string
     * @param values
     *            The map of values to use to substitute into the template
     * @return The formatted string
     */
    public static String formatFromTemplate(final String format, final Map<String, String> values)
    {
        // A null format or map is not guarded.
        String output = format;

        // Each key is placed in the pattern as regex text, and each value is used as replacement
        // text, where '$' and '\' have special meaning. Entries are applied in map order, so a
        // value containing another "%(key)" may itself be replaced by a later entry.
        for (final Map.Entry<String, String> entry : values.entrySet()) {
            output =
                    output.replaceAll("%\\(" + entry.getKey() + "\\)",
                            entry.getValue());
        }

        return output;
    }

    /**
     * Checks to see if a string starts with a given string. null safe
     *
     * @param substring
     *            the prefix to look for
     * @param string
     *            the string to check
     * @return true if both are non-null and string starts with substring
     */
    public static boolean startsWith(final String substring, final String string)
    {
        boolean noMatch = true;
        if (substring != null && string != null)
        {
            // When either argument is null this line is skipped, and the result is false.
            noMatch = !string.startsWith(substring);
        }

        return !noMatch;
    }

    /**
     * Join the given array of objects together with the given delimiter.
     *
     * @param delim
     *            the delimiter to join the array on
     * @param objects
     *            the array of objects to join
     * @return the joined String or null if objects is null
     */
    public static String join(final String delim, final Object[] objects) {
        String returnValue = null;

        if (objects != null) {
            final ArrayList<String> list = new ArrayList<String>();

            for (final Object object : objects) {
                // Every element must be non-null, since toString() is called on each one.
                list.add(object.toString());
            }
            returnValue = join(delim, list);
        }
        return returnValue;
    }

    /**
     * Joins the given array of Strings together with the given delimiter.
     *
     * @param delim
     *            the delimiter to join the array on
     * @param strings
     *            the array of String objects to join
     * @return the joined String or null if strings is null
     */
    public static String join(final String delim, final String[] strings)
    {
        return strings == null ? null : join(delim, Arrays.asList(strings));
    }

    /**
     * Join the given collection together with the given delimiter.
     *
     * @param delim
     *            the delimiter to join the array on
     * @param objects
     *            the Collection to join
     * @return the joined String or null if objects is null
     */
    public static String join(final String delim, final Collection<String> objects)
    {
        return objects == null ? null : TextUtils.join(delim, objects);
    }

    /**
     * Null safe version of split.
     *
     * @param value
     *            The value in question.
     * @param pattern
     *            The pattern to be used when splitting the value.
     * @return The set, or a new empty set if this is empty.
     */
    public static Set<String> splitToSet(final String value, final String pattern) {
        return new HashSet<String>(splitToList(value, pattern));
    }

    /**
     * Null safe version of split.
     *
     * @param value
     *            The value in question.
     * @param pattern
     *            The pattern to be used when splitting the value.
     * @return The list, or a new unmodifiable list.
     */
    public static List<String> splitToList(final String value, final String pattern) {
        final String[] splitValue = split(value, pattern);
        // The list is fixed-size and backed by the array, so add and remove throw.
        return Arrays.asList(splitValue);
    }

    /**
     * Null safe version of split.
     *
     * @param value
     *            The value to be split.
     * @param pattern
     *            The pattern with which to split.
     * @return The result of value.split(pattern);
     */
    public static String[] split(final String value, final String pattern) {
        final String[] returnValue;

        // An empty or null pattern always yields an empty array, whatever the value.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(pattern)) {
            returnValue = new String[0];
        } else {
            // The pattern is read as a regular expression, not as literal text.
            returnValue = TextUtils.split(value, pattern);
        }

        return returnValue;
    }

    /**
     * Compares two Strings for which is "bigger"
     *
     * @param lhs
     *            The left hand side
     * @param rhs
     *            The right hand side
     * @return -1 if lhs is null and rhs isn't or lhs &lt; rhs, 0 if both are
     *         null or are the same, and 1 if rhs is null or lhs &gt; rhs
     */
    public static int compareTo(final String lhs, final String rhs) {
        final int returnValue;

        // Null sorts before any non-null string.
        if (lhs == null) {
            if (rhs == null) {
                returnValue = 0;
            } else {
                returnValue = -1;
            }
        } else if (rhs == null) {
            returnValue = 1;
        } else {
            // This can return any int, not just -1, 0 or 1, so callers should test only the sign.
            returnValue = lhs.compareTo(rhs);
        }

        return returnValue;
    }

}
