/* Stand-in for the LINE SDK (com.linecorp.linesdk.LineApiResponse): a result or an error. */
package com.linecorp.linesdk;

public class LineApiResponse<R> {

    private final R responseData;
    private final LineApiError errorData;

    private LineApiResponse(R responseData, LineApiError errorData) {
        this.responseData = responseData;
        this.errorData = errorData;
    }

    public static <T> LineApiResponse<T> createAsSuccess(T data) {
        return new LineApiResponse<>(data, null);
    }

    public static <T> LineApiResponse<T> createAsError(LineApiError error) {
        return new LineApiResponse<>(null, error);
    }

    /**
     * Here success only means no error was given; the LINE SDK checks a response code.
     */
    public boolean isSuccess() {
        return errorData == null;
    }

    public R getResponseData() {
        return responseData;
    }
}
