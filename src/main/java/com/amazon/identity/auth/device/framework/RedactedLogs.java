/*
 * Removes the device serial number from error log text before it reaches MAPLog. A process-wide
 * instance created by init backs the static e and redact entry points. Both go through
 * redactMessage, which lazily builds one cached pattern of the literal strings to hide and
 * replaces each match with REDACTED. Throwables are rebuilt so that every message along the cause
 * chain is redacted.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.UnitTestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RedactedLogs {

    static final String REDACTED_STRING = "REDACTED";

    //this class is stateful.
    private final Context mContext;

    private Pattern mRedactedStringPattern;

    protected RedactedLogs(final Context context) {
        mContext = ServiceWrappingContext.create(context);
        // The serial number source is looked up through the wrapped context.
        mDeviceInfo = (SSODeviceInfo) mContext.getSystemService("dcp_device_info");
    }

    private final SSODeviceInfo mDeviceInfo;

    private static RedactedLogs sInstance;
    
    public static void init(final Context context) {
        sInstance = new RedactedLogs(context.getApplicationContext());
    }
    
    public static void e(final String tag, final String message, final Throwable e) {
        // Returns without logging if init has not run or under unit tests, so callers need no
        // check.
        if (sInstance == null || UnitTestUtils.isRunningInUnitTest()) {
            return;
        }
        sInstance.error(tag, message, e);
    }
    
    public static String redact(final String input) {
        // Unlike e, this has no null check, so init must have run first.
        return sInstance.redactMessage(input);
    }
    
    
    public void error(final String tag, final String mesg, final Throwable throwable) {
        writeToErrorLog(tag, redactMessage(mesg), throwable == null ? null : redactThrowable(throwable));
    }

    public Throwable redactThrowable(Throwable throwable) {
        final String redactedMsg = redactMessage(throwable.getMessage());

        // New throwable with the redacted message, a redacted cause and the original stack trace
        final Throwable cause = throwable.getCause();
        // Recurses down to the innermost cause. The result is a plain Throwable, so the original
        // exception class is not kept, but the stack trace is copied next.
        final Throwable redacted = new Throwable(redactedMsg, cause == null ? null : redactThrowable(cause));
        redacted.setStackTrace(throwable.getStackTrace());
        return redacted;
    }

    public String redactMessage(String mesg) {
        if (mesg == null) {
            return null;
        }
        // Example: with serial "ABC1", the message "id ABC1 ok" becomes "id REDACTED ok".
        return getRedactedStrings().matcher(mesg).replaceAll(REDACTED_STRING);
    }

    /**
     * The method is synchronized so concurrent first calls build the pattern once. The pattern is
     * then cached for this instance's lifetime.
     */
    private synchronized Pattern getRedactedStrings() {
        if (mRedactedStringPattern == null) {
            mRedactedStringPattern = constructRedactedStringsPattern();
        }
        return mRedactedStringPattern;
    }

    private Pattern constructRedactedStringsPattern() {
        final List<String> specificStringsToRedact = getSpecificStringsToRedact();

        List<String> quotedStrings = new ArrayList<String>();
        for (final String str : specificStringsToRedact) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            // Quoting makes any regex characters in a string match literally.
            quotedStrings.add(Pattern.quote(str));
        }
        if (quotedStrings.isEmpty()) {
            // "(?!)" can never match, so messages pass through unchanged when there is nothing to
            // redact.
            return Pattern.compile("(?!)");
        }
        return Pattern.compile(TextUtils.join("|", quotedStrings));
    }

    /**
     * Subclasses may add to this list. Null or empty entries are skipped when the pattern is
     * built.
     */
    protected List<String> getSpecificStringsToRedact() {
        final List<String> strings = new ArrayList<String>();
        strings.add(mDeviceInfo.getDeviceSerialNumber());
        return strings;
    }

    protected void writeToErrorLog(String tag, String mesg, Throwable throwable) {
        MAPLog.e(tag, mesg, throwable);
    }
}
