/*
 * Turns HTTP responses, from HttpURLConnection in the older overloads and from OkHttp Response in
 * the newer ones, into WebSyncResult or WebUpdateResult objects. Each parse method copies the
 * Set-Cookie headers into the result, reads the body into memory, then branches on the status: 200
 * parses the body as a success, 526 parses it as a server error object, other codes of 400 or more
 * become server_error and any other code becomes request_error. The newer overloads can throw
 * AuthenticationException: the sync one when the parsed result needs authentication and checkOnly
 * is false, the update one when a 526 error carries the code auth_error. Small helpers find the
 * session cookie and check for an active network.
 */
package com.dormerex.cyberlink.logic.fob;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlib.common.IProgress;
import com.dormerex.cyberlib.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebUtil {

    // OLD API
    @SuppressWarnings("WeakerAccess")
    public static WebSyncResult parseSyncResult (final HttpURLConnection connection) throws IOException {

        try {

            // The catch rewraps CancelException as IOException, so this overload declares only
            // IOException.
            return parseSyncResult(connection, null, null);

        } catch (ICancellable.CancelException e) {

            throw new IOException(e);
        }
    }

    // OLD API
    public static WebSyncResult parseSyncResult (final HttpURLConnection connection, final ICancellable cancellable, final IProgress progress) throws IOException, ICancellable.CancelException {

        WebSyncResult result = new WebSyncResult();

        if (cancellable != null) {

            // Checked once before any network work; the same cancellable is also handed to
            // Util.copyStream while the body is read.
            cancellable.checkCancel();
        }

        Log.d("WebUtil", "parseSyncResult: getting response code");
        final int code = connection.getResponseCode();

        Log.d("WebUtil", "parseSyncResult: retrieving header cookies");
        final List<HttpCookie> cookies = getCookies(connection);
        result.setCookies(cookies);

        Log.d("WebUtil", "parseSyncResult: getting content length");
        final Integer contentLength = connection.getContentLength();

        Log.d("WebUtil", "parseSyncResult: reading response body");
        // The sync variant reads the body for every status code, unlike the update variant below.
        final byte[] bytes = getResponseBodyBytes(connection, cancellable, progress, contentLength);

        switch (code) {

            case 200:

                result.parseResult(bytes);
                break;

            case 526:

                // A 526 body is treated as error JSON, and setError(String) falls back to
                // flashlock_json_error if it cannot be read.
                result.setError(new String(bytes, StandardCharsets.UTF_8));
                break;

            default:

                // For example, 404 becomes server_error "404 error", while 204 or 302 becomes
                // request_error "unknown response code 302"; any status other than 200 lands here,
                // even a 2xx one.
                if (code >= 400) {

                    result.setError(new FlashLockError("server_error", code + " error"));

                } else {

                    result.setError(new FlashLockError("request_error", "unknown response code " + code));
                }
                break;
        }

        return result;
    }

    // OLD API
    public static WebUpdateResult parseUpdateResult (final HttpURLConnection connection) throws IOException {

        try {

            return parseUpdateResult(connection, null, null);

        } catch (ICancellable.CancelException e) {

            throw new IOException(e);
        }
    }

    // OLD API
    public static WebUpdateResult parseUpdateResult (final HttpURLConnection connection, final ICancellable cancellable, final IProgress progress) throws IOException, ICancellable.CancelException {

        WebUpdateResult result = new WebUpdateResult();

        final List<HttpCookie> cookies = getCookies(connection);
        result.setCookies(cookies);

        final int code = connection.getResponseCode();
        final Integer contentLength = connection.getContentLength();

        byte[] bytes = new byte[0];
        // The body is read only for 200 and 526; other codes keep the empty array, which the
        // default branch never reads.
        if (code == 200 || code == 526) {

            bytes = getResponseBodyBytes(connection, cancellable, progress, contentLength);
        }

        switch (code) {

            case 200:

                result.parseResult(bytes);
                break;

            case 526:

                result.setError(new String(bytes, StandardCharsets.UTF_8));
                break;

            default:

                if (code >= 400) {

                    result.setError(new FlashLockError("server_error", code + " error"));

                } else {

                    result.setError(new FlashLockError("request_error", "unknown response code " + code));
                }
                break;
        }

        return result;
    }

    private static byte[] getResponseBodyBytes (final HttpURLConnection connection, final ICancellable cancellable, final IProgress progress, final Integer contentLength) throws IOException, ICancellable.CancelException {

        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();

        try {

            // HttpURLConnection returns an error stream only for an error response that has data,
            // so a 526 body is read from there and a 200 body from getInputStream.
            final InputStream errorStream = connection.getErrorStream();
            final InputStream streamIn = errorStream == null ? connection.getInputStream() : errorStream;

            Util.copyStream(streamIn, streamOut, cancellable, progress, contentLength);
            streamOut.flush();
            streamOut.close();

        } catch (FileNotFoundException e) {

            // A FileNotFoundException from opening the stream is swallowed, so the method returns
            // what was collected so far, an empty array if the stream never opened.
            streamOut.close();
        }

        return streamOut.toByteArray();
    }

    public static List<HttpCookie> getCookies(final HttpURLConnection connection) {

        final List<HttpCookie> cookies = new ArrayList<>();

        // A missing header yields null from the header map, which is passed through
        // Util.emptyIfNull before iterating.
        for (final String cookieStr: Util.emptyIfNull(connection.getHeaderFields().get("Set-Cookie"))) {

            // HttpCookie.parse returns a list, and only its first cookie is kept for each
            // Set-Cookie value.
            cookies.add(HttpCookie.parse(cookieStr).get(0));
        }

        return cookies;
    }

    public static WebSyncResult parseSyncResult (final Response response) throws IOException, AuthenticationException {

        // Defaults to no progress reporting and checkOnly false, so a result that needs
        // authentication throws.
        return parseSyncResult(response, null, false);
    }

    public static WebSyncResult parseSyncResult (final Response response, final boolean checkOnly) throws IOException, AuthenticationException {

        return parseSyncResult(response, null, checkOnly);
    }

    // NEW API
    public static WebSyncResult parseSyncResult (final Response response, final IProgress progress, final boolean checkOnly) throws IOException, AuthenticationException {

        WebSyncResult result = new WebSyncResult();

        final int code = response.code();

        final List<HttpCookie> cookies = getCookies(response);
        result.setCookies(cookies);

        // The newer variants read the body for every status, and the default branch ignores it.
        final byte[] bytes = getResponseBodyBytes(response, progress);

        switch (code) {

            case 200:

                result.parseResult(bytes);
                // With checkOnly true the caller gets the parsed result back to inspect, rather
                // than an exception, even when it reports needsAuthenticate.
                if (!checkOnly && result.needsAuthenticate()) {

                    throw new AuthenticationException();
                }
                break;

            case 526:

                result.setError(new String(bytes, StandardCharsets.UTF_8));
                break;

            default:

                if (code >= 400) {

                    result.setError(new FlashLockError("server_error", code + " error"));

                } else {

                    result.setError(new FlashLockError("request_error", "unknown response code " + code));
                }
                break;
        }

        return result;
    }

    public static WebUpdateResult parseUpdateResult (final Response response) throws IOException, AuthenticationException {

        return parseUpdateResult(response, null);
    }

    public static WebUpdateResult parseUpdateResult (final Response response, final IProgress progress) throws IOException, AuthenticationException {

        WebUpdateResult result = new WebUpdateResult();

        final int code = response.code();

        final List<HttpCookie> cookies = getCookies(response);
        result.setCookies(cookies);

        final byte[] bytes = getResponseBodyBytes(response, progress);

        switch (code) {

            case 200:

                result.parseResult(bytes);
                break;

            case 526:

                result.setError(new String(bytes, StandardCharsets.UTF_8));
                // getError cannot be null here because setError(String) always creates an error,
                // and its code is either the server's or flashlock_json_error.
                if (result.getError().getCode().equals("auth_error")) {

                    throw new AuthenticationException();
                }
                break;

            default:

                if (code >= 400) {

                    result.setError(new FlashLockError("server_error", code + " error"));

                } else {

                    result.setError(new FlashLockError("request_error", "unknown response code " + code));
                }
                break;
        }

        return result;
    }

    private static byte[] getResponseBodyBytes (final Response response, final IProgress progress) throws IOException {

        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();

        InputStream streamIn = null;

        try {

            final ResponseBody body = response.body();
            // A null body leaves the output empty, so the method returns a zero-length array.
            if (body != null) {

                streamIn = body.byteStream();
                // OkHttp reports -1 when the length is unknown, and that value is passed on
                // unchanged as the expected size.
                Util.copyStream(streamIn, streamOut, progress, (int)body.contentLength());
            }

        } finally {

            // Runs even when copying fails, so both streams are closed before the exception
            // propagates.
            streamOut.close();
            if (streamIn != null) {

                streamIn.close();
            }
        }

        return streamOut.toByteArray();
    }

    public static List<HttpCookie> getCookies(final okhttp3.Response response) {

        final List<HttpCookie> cookies = new ArrayList<>();

        for (final String cookieStr: Util.emptyIfNull(response.headers("Set-Cookie"))) {

            cookies.add(HttpCookie.parse(cookieStr).get(0));
        }

        return cookies;
    }

    public static HttpCookie getSessionCookie(final List<HttpCookie> cookies) {

        for (final HttpCookie cookie: cookies) {

            // The name must match exactly and case-sensitively; the first match wins, and null
            // means no session cookie was sent.
            if (cookie.getName().equals("FLSESSID")) {

                return cookie;
            }
        }

        return null;
    }

    public static boolean hasNetworkConnection(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        return info != null && info.isConnected();
    }
}
