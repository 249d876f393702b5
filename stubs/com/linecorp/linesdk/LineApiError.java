/* Stand-in for the LINE SDK (com.linecorp.linesdk.LineApiError): an error message. */
package com.linecorp.linesdk;

public class LineApiError {

    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }
}
