// Stand-in for the kiulian downloader's Response: either data or an error.
package com.github.kiulian.downloader.downloader.response;

/**
 * Always holds a finished result, so data() never waits, unlike the library's Response for async
 * requests.
 */
public class Response<T> {
    private final T data;
    private final Throwable error;

    private Response(T data, Throwable error) {
        this.data = data;
        this.error = error;
    }

    public static <T> Response<T> data(T data) {
        return new Response<>(data, null);
    }

    public static <T> Response<T> error(Throwable error) {
        return new Response<>(null, error);
    }

    public boolean ok() {
        return error == null;
    }

    public T data() {
        return data;
    }

    public Throwable error() {
        return error;
    }
}
