/*
 * Converts the decimal number at the reader's current character into a float. readFloat scans an
 * optional sign, integer digits, a fraction and an exponent, and keeps up to nine significant
 * digits in an int while tracking a decimal exponent. makeFloat then scales that int by a
 * precomputed power of ten. It reads and advances the inherited current and reader, and on success
 * leaves current on the first character after the number. Malformed input goes to
 * reportUnexpectedCharacter and yields 0.
 */
package app.svgpath;

import java.io.IOException;

/**
 * This abstract class implements a parser for number tokens.
 */
public abstract class NumberParser extends BaseParser {
    /**
     * Math.pow values for 10^0 through 10^127, indexed by the absolute exponent in makeFloat,
     * whose range checks keep the index within 0 to 127.
     */
    private static final double[] POWERS_OF_TEN;

    static {
        POWERS_OF_TEN = new double[128];
        for (int i = 0; i < POWERS_OF_TEN.length; i++) {
            POWERS_OF_TEN[i] = Math.pow(10d, i);
        }
    }

    /**
     * Reads a float number starting at the current character.
     * @throws ParseException
     * @throws IOException
     */
    protected float readFloat() throws ParseException, IOException {
        int exponent = 0;
        int exp = 0;

        // Sign of the value...
        boolean expPositive = true;
        boolean mantPositive = true;
        // A '-' clears mantPositive and falls through, so either sign consumes its character.
        switch (current) {
        case '-': mantPositive = false; // fallthrough
        case '+': current = reader.read();
        }
        
        // mant keeps at most nine significant digits so it stays within int range; mantDig counts
        // them and mantVal records that any integer digit was seen.
        int mant = 0, mantDig = 0;
        boolean mantVal = false;
        mantissa: switch (current) {
        default:
            // Neither a digit nor '.': the character is reported and not consumed, and 0 is
            // returned.
            reportUnexpectedCharacter(current);
            return 0;
        case '.':
            break;
        // Leading zeros are skipped without touching mant. 'e', 'E' or '.' jumps to the later
        // stages, a nonzero digit enters the digit loop, and anything else ends the number as 0.
        case '0':
            mantVal = true;
            loop: for (;;) {
                current = reader.read();
                switch (current) {
                case '0': continue;
                case 'E':
                case 'e':
                case '.':
                    break mantissa;
                case '1': case '2': case '3': case '4': case '5':
                case '6': case '7': case '8': case '9':
                    break loop;
                default:
                    return 0;
                }
            }
            // fall through
        case '1': case '2': case '3': case '4': case '5':
        case '6': case '7': case '8': case '9':
            mantVal = true;
            for (;;) {
                // Digits past the ninth are dropped but still raise exponent, so 1234567891 gives
                // mant 123456789 and exponent 1.
                if (mantDig < 9) {
                    mantDig++;
                    mant = mant * 10 + current - '0';
                } else {
                    exponent++;
                }
                current = reader.read();
                switch (current) {
                default:
                    break;
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    continue;
                }
                break;
            }
        }


        // At this point current is the first character after any
        // part of the number that appears before the '.'
        
        if (current == '.') {
            current = reader.read();
            fraction: switch (current) {
            // After '.', a non-digit is accepted only if integer digits were seen, as in "5."; a
            // lone "." is reported.
            default:
                if (!mantVal) {
                    reportUnexpectedCharacter(current);
                    return 0;
                }
                break;
            case '0':
                // With no significant digit yet, zeros after the point only lower exponent.
                // "0.005" reaches 5 with exponent -2, and the digit loop then makes mant 5 and
                // exponent -3.
                if (mantDig == 0) {
                    loop: for (;;) {
                        current = reader.read();
                        exponent--;
                        switch (current) {
                        case '0': continue;
                        case '1': case '2': case '3': case '4': case '5':
                        case '6': case '7': case '8': case '9':
                            break loop;
                        default:
                            // Only zeros after the point: ".00" returns 0 here, while "0.00" ends
                            // the fraction and yields makeFloat(0, ...) = 0.
                            if (!mantVal)
                                return 0;
                            break fraction;
                        }
                    }
                }
                // fall through
            case '1': case '2': case '3': case '4': case '5':
            case '6': case '7': case '8': case '9':
                for (;;) {
                    // Each kept fraction digit lowers exponent by one; digits past the ninth
                    // significant one are read without changing anything.
                    if (mantDig < 9) {
                        mantDig++;
                        mant = mant * 10 + current - '0';
                        exponent--;
                    }
                    current = reader.read();
                    switch (current) {
                    default:
                        break;
                    case '0': case '1': case '2': case '3': case '4':
                    case '5': case '6': case '7': case '8': case '9':
                        continue;
                    }
                    break;
                }
            }
        }
        
        // At this point the sub-unity mantissa fragment will have
        // been parsed.
        
        if (current == 'e' || current == 'E') {
            current = reader.read();
            
            // Exponent  sign...
            switch (current) {
            case '-': expPositive = false; // fallthrough...
            case '+': current = reader.read();
            }
            
            // An exponent marker needs a digit after the optional sign; otherwise the character is
            // reported and 0 returned.
            switch (current) {
            default:
                reportUnexpectedCharacter(current);
                return 0;
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
            }

            switch (current) {
            // Leading exponent zeros are skipped; if only zeros follow, the value is built with
            // exp still 0.
            case '0':
                loop: for (;;) {
                    current = reader.read();
                    switch (current) {
                    case '0': continue;
                    case '1': case '2': case '3': case '4': case '5':
                    case '6': case '7': case '8': case '9':
                        break loop;
                    default:
                        return makeFloat
                            (mantPositive ? mant : -mant, 
                             (expPositive ? exp : -exp) + exponent);
                    }
                }
                // fallthrough
            case '1': case '2': case '3': case '4': case '5':
            case '6': case '7': case '8': case '9':
                int expDig = 0;
                for (;;) {
                    // Only the first three exponent digits count, so "e1234" gives exp 123.
                    if (expDig < 3) {
                        expDig++;
                        exp = exp*10 + current - '0';
                    }
                    current = reader.read();
                    switch (current) {
                    default:
                        break;
                    case '0': case '1': case '2': case '3': case '4':
                    case '5': case '6': case '7': case '8': case '9':
                        continue;
                    }
                    break;
                }
                break;
            default:
                return makeFloat(mantPositive ? mant : -mant,
                                 (expPositive ? exp : -exp) + exponent);
            }
        }
        
        // "-1.5e3" gives mant -15 and exponent -1 + 3 = 2, so makeFloat returns -1500.
        return makeFloat(mantPositive ? mant : -mant,
                         (expPositive ? exp : -exp) + exponent);
    }

    /**
     * This returns the float made from digits*10^exponent.
     */
    public static float makeFloat(int digits, int exponent) {
        if (exponent < -125 || digits == 0) {
            // Handle zero cases including significand == 0
            return 0.0f;
        }

        // Together with the check above, this keeps Math.abs(exponent) at 127 or less, the last
        // index of POWERS_OF_TEN.
        if (exponent >= 128) {
            // Handle overflow.
            return digits > 0 ? Float.POSITIVE_INFINITY
                : Float.NEGATIVE_INFINITY;
        }
        // Exponent 0 returns the int itself, widened to float by the return type.
        if (exponent == 0) {
            return digits;
        }
        // Digits at or above 2^26 get one added before scaling, so 123456789 becomes 123456790.
        if (digits >= 1 << 26) {
            digits++;
        }
        // Positive exponents multiply and negative ones divide by the same table entry, so 15 with
        // exponent -1 gives 15 / 10 = 1.5.
        double v = POWERS_OF_TEN[Math.abs(exponent)];
        return (float) (
               exponent > 0 
               ? digits * v 
               :  digits / v);
    }
}
