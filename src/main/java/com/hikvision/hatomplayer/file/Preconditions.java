package com.hikvision.hatomplayer.file;

import android.text.TextUtils;

import java.util.Objects;

/**
 * A helper class for frequently occurring precondition checking.
 */
public class Preconditions {

    /**
     * Asserts that its argument is not null.
     *
     * @param reference an object reference
     * @param errorMessage the message of the thrown exception
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference, String errorMessage) {
        // This returns the reference so it can be checked and assigned in one expression.
        return Objects.requireNonNull(reference, errorMessage);
    }


    /**
     * 检查字符串非空断言.
     *
     */
    public static String checkNotEmpty(String actual, String errorMessage) {
        // An empty string is rejected the same way as null, and both throw NullPointerException.
        if (TextUtils.isEmpty(actual)) {
            throw new NullPointerException(errorMessage);
        }
        return actual;
    }

}
