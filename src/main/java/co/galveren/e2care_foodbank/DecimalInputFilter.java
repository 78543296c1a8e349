/*
 * An InputFilter that limits the digits after the first '.' or ',' to decimalDigits and blocks a
 * second separator. Returning null keeps the typed text, and returning "" drops it.
 */
package co.galveren.e2care_foodbank;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter{
    private final int decimalDigits;

    public DecimalInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        if (dotPos >= 0) {

            // protects against many dots
            if (source.equals(".") || source.equals(","))
            {
                return "";
            }
            // if the text is entered before the dot
            if (dend <= dotPos) {
                return null;
            }
            // With decimalDigits 2 and "12.34", dotPos 2 and length 5 give 3 > 2, so input after
            // the dot is dropped. "12.3" gives 2, so input is accepted.
            if (len - dotPos > decimalDigits) {
                return "";
            }
        }

        return null;
    }
}
