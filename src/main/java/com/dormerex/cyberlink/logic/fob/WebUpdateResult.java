/*
 * Holds the outcome of one update request: either a parsed JSON body read through typed getters,
 * or an error. The private UpdateResult parses the text once, and the outer class wraps it. When
 * parsing never happened or failed, each outer getter returns the same sentinel that a missing
 * field gives (null, -1 or false). Errors come from a failed parseResult or from either setError
 * overload, and hasError only checks whether one was recorded, so one object can hold both parsed
 * data and an error. Cookies are stored as given and stay null until setCookies is called.
 */
package com.dormerex.cyberlink.logic.fob;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.cyberlib.common.Util;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class WebUpdateResult implements IWebResult {

    /**
     * Parses the whole JSON text once, in the constructor. Each getter catches JsonParseException,
     * NullPointerException and UnsupportedOperationException, so an absent or JSON null field
     * gives that getter's sentinel instead of an exception.
     */
    private static class UpdateResult {

        /**
         * Never null in a constructed instance, because if Gson yields null for the text, the
         * getAsJsonObject call below throws NullPointerException and no UpdateResult is created.
         */
        private final JsonObject mResult;
        private final JsonObject mServerTime;

        UpdateResult (final String jsonText) throws JsonParseException {

            // Text that is not valid JSON throws JsonParseException out of the constructor, and
            // parseResult catches it.
            mResult = new Gson().fromJson(jsonText, JsonObject.class);
            // server_time is optional, so this stays null when the field is absent. A JSON null
            // throws ClassCastException, which parseResult turns into a malformed_result error.
            mServerTime = mResult.getAsJsonObject("server_time");
        }

        boolean establishedConnection () {

            try {

                // Only the exact, case-sensitive string "CONNECTED" counts, so "connected", a JSON
                // null or a missing action all give false.
                return mResult.get("action").getAsString().equals("CONNECTED");

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return false;
            }
        }

        String getAccountName () {

            try {

                return mResult.get("account_name").getAsString();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return null;
            }
        }

        String getAccountGUID () {

            try {

                return mResult.get("account_guid").getAsString();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return null;
            }
        }

        /**
         * Boxed so that an absent field gives null rather than false, letting callers tell "not
         * sent" apart from an explicit false.
         */
        Boolean getIsAccountDefault () {

            try {

                return mResult.get("is_default").getAsBoolean();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return null;
            }
        }

        String getToken () {

            try {

                return mResult.get("token").getAsString();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return null;
            }
        }

        /**
         * -1 marks a missing field, so a real count of 0 stays distinguishable from it.
         */
        int getTotalNumberEvents () {

            try {

                return mResult.get("total_events").getAsInt();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return -1;
            }
        }

        int getNumberOpenCloseEvents () {

            try {

                return mResult.get("num_open_close").getAsInt();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return -1;
            }
        }

        String getLastBatteryChange () {

            try {

                return mResult.get("last_battery_change").getAsString();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return null;
            }
        }

        /**
         * -1 stands for a missing or JSON null timestamp, the same sentinel the outer class uses
         * when nothing was parsed.
         */
        long getLastBatteryChangeTs () {

            try {

                return mResult.get("last_battery_change_ts").getAsLong();

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return -1;
            }
        }

        /**
         * No try block is needed, since the object was already extracted in the constructor; this
         * is null when server_time was absent.
         */
        JsonObject getServerTime () {

            return mServerTime;
        }

        byte[] getGeneralAccessCode () {

            try {

                final String hex = mResult.get("general_access_code").getAsString();

                // The pattern needs at least one character, all hex digits, so "" or "0x1F" is
                // logged and gives null, while "0aFF" is passed on; only the characters are
                // checked, not the length.
                if (hex.matches("^[a-fA-F0-9]+$")) {

                    return Util.parseHex(hex);

                } else {

                    Log.d(UpdateResult.class.getSimpleName(), "UpdateResult::getGeneralAccessCode: server responded with invalid hex '" + hex + "'");
                    return null;
                }

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

                return null;
            }
        }
    }

    /**
     * Stays null until parseResult succeeds; every wrapper getter below checks it before
     * delegating.
     */
    private UpdateResult mUpdateResult;
    private FlashLockError mError;
    private List<HttpCookie> mCookies = null;

    public WebUpdateResult () {
    }

    /**
     * Same as calling the no-argument constructor and then parseResult, so a parse failure shows
     * up through hasError, not as an exception.
     */
    public WebUpdateResult (final byte[] responseBytes) {

        this();
        parseResult(responseBytes);
    }

    public boolean establishedConnection () {

        return mUpdateResult != null && mUpdateResult.establishedConnection();
    }

    public String getAccountName () {

        return mUpdateResult == null ? null : mUpdateResult.getAccountName();
    }

    public String getAccountGUID () {

        return mUpdateResult == null ? null : mUpdateResult.getAccountGUID();
    }

    public Boolean getIsAccountDefault () {

        return mUpdateResult == null ? null : mUpdateResult.getIsAccountDefault();
    }

    public String getToken () {

        return mUpdateResult == null ? null : mUpdateResult.getToken();
    }

    public byte[] getGeneralAccessCode () {

        return mUpdateResult == null ? null : mUpdateResult.getGeneralAccessCode();
    }

    public JsonObject getServerTime () {

        return mUpdateResult == null ? null : mUpdateResult.getServerTime();
    }

    @Override
    public void parseResult (byte[] responseBytes) {

        try {

            // Decoded as UTF-8; null bytes throw NullPointerException here, which the catch below
            // also turns into malformed_result.
            final String jsonText = new String(responseBytes, StandardCharsets.UTF_8);
            mUpdateResult = new UpdateResult(jsonText);

        } catch (JsonParseException | NullPointerException | ClassCastException e) {

            // mUpdateResult is left as it was, so on a new object it stays null and the getters
            // return their sentinels.
            mError = new FlashLockError("malformed_result", "update JSON could not be processed");
        }
    }

    @Override
    public List<HttpCookie> getCookies () {

        return mCookies;
    }

    @Override
    public void setCookies (final List<HttpCookie> cookies) {

        mCookies = cookies;
    }

    @Override
    public void setError (final FlashLockError error) {

        mError = error;
    }

    @Override
    public void setError (final String jsonText) {

        // Created before parsing, so mError is non-null and hasError is true even when the error
        // JSON is unreadable.
        mError = new FlashLockError();
        try {

            final Gson gson = new Gson();
            final JsonObject jsonObject = gson.fromJson(jsonText, JsonObject.class);
            // A missing code or message throws NullPointerException, a JSON null one
            // UnsupportedOperationException. Both fields are then overwritten by the fallback,
            // even if code was already set.
            mError.setCode(jsonObject.get("code").getAsString());
            mError.setMessage(jsonObject.get("message").getAsString());

        } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {

            mError.setCode("flashlock_json_error");
            mError.setMessage(e.getMessage());
        }
    }

    @Override
    public FlashLockError getError () {

        return mError;
    }

    @Override
    public boolean hasError () {

        return mError != null;
    }

    @Override
    public String getErrorCode () {

        // Gives "" rather than null when no error was recorded, so callers can compare the code
        // without a null check.
        return mError == null ? "" : mError.getCode();
    }

    @Override
    public String getErrorMessage () {

        return mError == null ? "" : mError.getMessage();
    }

    public int getNumberOpenCloseEvents () {

        // -1 when nothing was parsed, matching the inner getter's sentinel for a missing field.
        return mUpdateResult == null ? -1 : mUpdateResult.getNumberOpenCloseEvents();
    }

    public int getTotalEvents () {

        return mUpdateResult == null ? -1 : mUpdateResult.getTotalNumberEvents();
    }

    public String getLastBatteryChange () {

        return mUpdateResult == null ? null : mUpdateResult.getLastBatteryChange();
    }

    public long getLastBatteryChangeTs () {

        return mUpdateResult == null ? -1 : mUpdateResult.getLastBatteryChangeTs();
    }
}
