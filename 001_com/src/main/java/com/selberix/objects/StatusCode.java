package com.selberix.objects;

/** The outcome of a server method: a code, an error when negative, and its text. */
public class StatusCode {
    private final int mCode;
    private final String mText;

    public StatusCode(int code, String text) {
        mCode = code;
        mText = text;
    }

    /**
     * Zero and positive codes count as success; only negatives are errors.
     */
    public boolean isError() { return mCode < 0; }

    public int getCode() { return mCode; }

    public String getText() { return mText; }
}
