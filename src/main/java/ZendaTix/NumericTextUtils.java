/*
 * Static helpers for numeric entry text. parseNumber turns a string with an optional base suffix,
 * decimal point and exponent marker into a BigDecimal, and the predicates classify single
 * characters that may appear in such text. isOutsideView tests whether a touch lies outside a
 * view's bounds.
 */
package ZendaTix;

import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumericTextUtils {
    /**
     * Parse a number, with an optional base suffix and an optional exponent part
     * @param line : the string containing the number
     * @return the parsed value
     */
    public static BigDecimal parseNumber(String line) {
        // Interpret base suffix
        int radix = 10;
        // line must be non-empty because its last character is read first. A suffix sets the radix
        // for both mantissa and exponent digits and is removed.
        switch (line.charAt(line.length() - 1))
        {
            case '\ue9d8':
                radix = 2;
                line = line.substring(0, line.length() - 1);
                break;
            case '\ue9d9':
                radix = 8;
                line = line.substring(0, line.length() - 1);
                break;
            case '\ue9da':
                radix = 16;
                line = line.substring(0, line.length() - 1);
                break;
        }

        // A trailing point is dropped, e.g. "5." parses as 5.
        if (line.charAt(line.length() - 1) == '.')
            line = line.substring(0, line.length() - 1);

        // Position where the mantissa ends and the exponent part begins
        int ePos = line.length();
        int lastDecimalPos = line.length();

        for (int i = 0; i < line.length(); i++)
        {
            if (line.charAt(i) == '\ue86d')
                ePos = i;
            if (line.charAt(i) == '.')
            {
                // Removing the decimal point shifts the exponent position left by one.
                --ePos;
                line = line.substring(0, i) + line.substring(i + 1);
                lastDecimalPos = i;
                --i;
            }
        }

        // Counts the fraction digits before the exponent. Tracing "1.5", marker, "3": the line
        // becomes "15", marker, "3" with ePos 2 and lastDecimalPos 1, so nDigits is 1, the
        // mantissa is 15 and the exponent is 3-1=2, giving 1500.
        int nDigits = ePos - (lastDecimalPos > ePos ? ePos : lastDecimalPos);

        String mantissaStg = line.substring(0, ePos);
        String exponentStg = "0";
        if (ePos < line.length())
            exponentStg = line.substring(ePos + 1);

        BigInteger mantissa = new BigInteger(mantissaStg, radix);
        BigInteger exponent = new BigInteger(exponentStg, radix);
        exponent = exponent.subtract(BigInteger.valueOf(nDigits));

        BigDecimal decimalResult;
        // Decimal input stays exact: "12.5" becomes unscaled 125 with scale 1. The exponent is
        // clamped to ±1000 before intValue.
        if (radix == 10) {
            // Prevent extreme blow-up, or shrinkdown
            if (exponent.compareTo(BigInteger.valueOf(1000)) > 0)
                exponent = BigInteger.valueOf(1000);
            if (exponent.compareTo(BigInteger.valueOf(-1000)) < 0)
                exponent = BigInteger.valueOf(-1000);
            decimalResult = new BigDecimal(mantissa, -exponent.intValue());
        }
        else {
            // Exponentiate, capping the result on overflow
            double mantissaValue = mantissa.doubleValue();
            double exponentValue = exponent.doubleValue();
            double multiplier = Math.pow(radix, exponentValue);
            multiplier = mantissaValue * multiplier;
            if (Double.isInfinite(multiplier)) {
                // An overflow becomes 10 × 10^1000, keeping the sign.
                decimalResult = new BigDecimal(BigInteger.TEN, -1000);
                if (multiplier == Double.NEGATIVE_INFINITY)
                    decimalResult = decimalResult.negate();
            }
            else
                decimalResult = new BigDecimal(multiplier);
        }

        return decimalResult;
    }

    public static boolean isBaseSuffix(char c) { return c == '\ue9d8' || c == '\ue9d9' || c == '\ue9da'; }
    public static boolean isDecimalSeparator(char c) { return c == '.' || c == ','; }
    public static boolean isInfinitySymbol(char c) { return c == '\u221e' || c == '\ue91c'; }
    /**
     * Only the uppercase letters A–F count.
     */
    public static boolean isHexDigit(char c) {
        return c == '0' ||
                c == '1' ||
                c == '2' ||
                c == '3' ||
                c == '4' ||
                c == '5' ||
                c == '6' ||
                c == '7' ||
                c == '8' ||
                c == '9' ||
                c == 'A' ||
                c == 'B' ||
                c == 'C' ||
                c == 'D' ||
                c == 'E' ||
                c == 'F';
    }
    public static boolean isSpaceChar(char c) { return c == '\u2009' || c == '\ue921' || c == '\ue922'; }
    /**
     * Accepts any character that may occur inside a number: digits, separators, the exponent
     * marker, signs including U+2212, and base suffixes.
     */
    public static boolean isNumberChar(char c) {
        return isDecimalSeparator(c)|| isHexDigit(c)||
                c == '\ue86d'||
                c == '+' ||
                c == '\u2212' ||
                c == '-' ||
                isBaseSuffix(c);
    }

    /**
     * The event coordinates are relative to the view, and points exactly on an edge count as
     * inside.
     */
    public static boolean isOutsideView(View view, MotionEvent event) {
        return (event.getX() < 0 || event.getX() > view.getWidth() ||
                event.getY() < 0 || event.getY() > view.getHeight());

    }
}
