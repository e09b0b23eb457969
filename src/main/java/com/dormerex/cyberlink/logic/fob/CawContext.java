/*
 * Lazily created singleton holding a US-locale NumberFormat that allows at most 30 fraction
 * digits, so numbers are formatted with the US decimal point whatever the default locale is.
 */
package com.dormerex.cyberlink.logic.fob;

import java.text.NumberFormat;
import java.util.Locale;

public class CawContext {
    private static CawContext mInstance = null;

    private final NumberFormat FloatingPointFormatUS = NumberFormat.getInstance(Locale.US);

    private CawContext() {

        // restrict floating point output to 30 decimal places
        FloatingPointFormatUS.setMaximumFractionDigits(30);
    }

    public NumberFormat getFloatingPointFormatUS() {
        return FloatingPointFormatUS;
    }

    public static CawContext instance() {
        if (mInstance == null) {
            mInstance = new CawContext();
        }
        return mInstance;
    }
}
