/*
 * Carries an optional wrapped cause in its own field, separate from Throwable's standard cause,
 * and appends that cause's full stack trace to toString so that one logged string shows both.
 * Constructors set the message, the wrapped cause, both or neither.
 */
package co.uk.meldatec.wakeonlan.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ChainedIOException extends IOException {
    private Throwable cause;

    public ChainedIOException() {
    }

    public ChainedIOException(String string) {
        super(string);
    }

    public ChainedIOException(Throwable cause) {
        this.cause = cause;
    }

    public ChainedIOException(String string, Throwable cause) {
        super(string);
        this.cause = cause;
    }

    public Throwable getWrappedCause() {
        return this.cause;
    }

    public String toString() {
        if (cause != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            cause.printStackTrace(pw);
            return super.toString() + "\n" + sw;
        } else {
            return super.toString();
        }
    }
}
