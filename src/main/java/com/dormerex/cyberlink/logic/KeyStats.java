package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

public class KeyStats {

    /**
     * Formats how long until this key expires as text.
     *
     * @param wantDate if true, show the expiration date along with the span.
     * @return A localized summary of the expiration.
     */
    public String summarizeExpiration(boolean wantDate) {
        // Checks run in order: never expires, unknown date, expired, span known, then date only.
        if (neverExpires)
            return I18N._T(R.string.never_expires);

        String date = nextExpirationDateTime;
        if (date == null)
            return I18N._T(R.string.unable_to_determine_expiration);
        if (expired)
            return I18N._T(R.string.expired_at, date);
        if (expiresIn != null) {
            // Show both a span and a date
            if (wantDate)
                return I18N._T(R.string.expires_in_n_at, expiresIn, date);
            return I18N._T(R.string.expires_in, expiresIn);
        }
        return I18N._T(R.string.expires_at, date);
    }


    public boolean neverExpires;
    public boolean expired;
    public String nextExpirationDateTime;
    public String expiresIn;
    public long expiresInSec; // Seconds

}
