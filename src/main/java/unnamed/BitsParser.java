/*
 * Parses a floating-point literal in input[0, offset) and hands its pieces to subclass methods
 * that build the final bit pattern. It accepts surrounding whitespace, an optional sign, "NaN" and
 * "Infinity", decimal forms with an optional e exponent, and hex forms after "0x" that must have a
 * p exponent. One optional d/D/f/F suffix is allowed. Significands longer than 64 bits can hold
 * are re-scanned into a shorter value plus a matching exponent.
 */
package unnamed;

public abstract class BitsParser extends ParserBase {
    public abstract long makeDecimalBits(String input, int offset, boolean negative, long significand, int exponent, boolean truncated, int truncatedExponent);

    public abstract long makeHexBits(String input, int offset, boolean negative, long significand, int exponent, boolean truncated, int truncatedExponent);

    public abstract long nanBits();

    public abstract long negativeInfinityBits();

    public abstract long positiveInfinityBits();

    public long parseBits(int offset, String input) {
        // Despite its name, offset is the exclusive end of the text, not a start position.
        if (offset < 0 || offset > input.length() || offset > 2147483643) {
            ErrorUtil.fail("offset < 0 or length > str.length");
            return 0L;
        }
        // Any character at or below ' ' counts as whitespace. Empty or all-blank input is rejected
        // here.
        int start = skipWhitespace(input, 0, offset);
        if (start == offset) {
            throw new NumberFormatException("illegal syntax");
        }
        char c = input.charAt(start);
        boolean negative = c == '-';
        if (negative || c == '+') {
            start++;
            c = ParserBase.charOrNul(input, start, offset);
            // A NUL here means the sign was the last character, as in "-" or "  +".
            if (c == 0) {
                throw new NumberFormatException("illegal syntax");
            }
        }
        // Digits and '.' sort below 'I', so only words reach this branch. Only an exact "NaN" or
        // "Infinity" followed by blanks is accepted, and NaN ignores a leading '-'; "Inf" throws.
        if (c >= 'I') {
            if (input.charAt(start) == 'N') {
                if (start + 2 < offset && input.charAt(start + 1) == 'a' && input.charAt(start + 2) == 'N') {
                    if (skipWhitespace(input, start + 3, offset) == offset) {
                        return nanBits();
                    }
                }
            } else if (start + 7 < offset && input.charAt(start) == 'I' && input.charAt(start + 1) == 'n' && input.charAt(start + 2) == 'f' && input.charAt(start + 3) == 'i' && input.charAt(start + 4) == 'n' && input.charAt(start + 5) == 'i' && input.charAt(start + 6) == 't' && input.charAt(start + 7) == 'y') {
                if (skipWhitespace(input, start + 8, offset) == offset) {
                    if (negative) {
                        return negativeInfinityBits();
                    }
                    return positiveInfinityBits();
                }
            }
            throw new NumberFormatException("illegal syntax");
        }
        boolean zero = c == '0';
        long truncated = 0L;
        if (zero) {
            int afterZero = start + 1;
            char next = ParserBase.charOrNul(input, afterZero, offset);
            if (next == 'x' || next == 'X') {
                start += 2;
                int index = start;
                long mantissa = 0L;
                char ch = '\0';
                int dotIndex = -1;
                boolean illegal = false;
                for (; index < offset; index++) {
                    ch = input.charAt(index);
                    int hex = ParserBase.hexValue(ch);
                    if (hex < 0) {
                        if (hex == -4) {
                            // a '.' was found: consume the following characters eight at a time
                            illegal |= dotIndex >= 0;
                            int chunk;
                            for (chunk = index; chunk < offset - 8; chunk += 8) {
                                long first = (long) input.charAt(chunk + 1) << 48 | (long) input.charAt(chunk + 2) << 32
                                        | (long) input.charAt(chunk + 3) << 16 | input.charAt(chunk + 4);
                                long second = (long) input.charAt(chunk + 5) << 48 | (long) input.charAt(chunk + 6) << 32
                                        | (long) input.charAt(chunk + 7) << 16 | input.charAt(chunk + 8);
                                long digits = CharUtil.parseEightDigits(first) << 16 | CharUtil.parseEightDigits(second);
                                if (digits < 0L) {
                                    break;
                                }
                                mantissa = (mantissa << 32) + digits;
                            }
                            dotIndex = index;
                            index = chunk;
                            continue;
                        }
                        break;
                    }
                    mantissa = mantissa << 4 | hex;
                }
                int digitCount;
                int exponent;
                // With a dot, digitCount leaves out the dot and the exponent is minus four per
                // fraction digit. For "0x1.8p1", mantissa is 0x18 = 24 and the exponent is -4 + 1
                // = -3, so the value is 24·2^-3 = 3.
                if (dotIndex < 0) {
                    digitCount = index - start;
                    dotIndex = index;
                    exponent = 0;
                } else {
                    digitCount = index - start - 1;
                    exponent = Math.min(dotIndex - index + 1, 1024) * 4;
                }
                // Setting bit 0x20 lowercases an ASCII letter, so this matches both 'p' and 'P'.
                boolean hasExponent = (ch | 0x20) == 'p';
                int end;
                int expValue;
                if (hasExponent) {
                    end = index + 1;
                    ch = ParserBase.charOrNul(input, end, offset);
                    boolean negExp = ch == '-';
                    if (negExp || ch == '+') {
                        end = index + 2;
                        ch = ParserBase.charOrNul(input, end, offset);
                    }
                    illegal |= !CharUtil.isDigit(ch);
                    expValue = 0;
                    do {
                        // Exponent digits are still consumed after the value reaches 1024, but it
                        // stops growing, so it stays at most 10239 and cannot overflow.
                        if (expValue < 1024) {
                            expValue = expValue * 10 + ch - '0';
                        }
                        end++;
                        ch = ParserBase.charOrNul(input, end, offset);
                    } while (CharUtil.isDigit(ch));
                    if (negExp) {
                        expValue = -expValue;
                    }
                    exponent += expValue;
                } else {
                    end = index;
                    expValue = 0;
                }
                boolean suffix = ch == 'd' | ch == 'D' | ch == 'f' | ch == 'F';
                int tail = skipWhitespace(input, suffix ? end + 1 : end, offset);
                // A hex literal needs at least one digit and a p exponent, and after the optional
                // suffix only blanks may follow.
                if (illegal || tail < offset || digitCount == 0 || !hasExponent) {
                    throw new NumberFormatException("illegal syntax");
                }
                int skipped;
                boolean truncatedDigits;
                // More than 16 hex digits cannot fit in 64 bits, so the digits are read again,
                // stopping early. Non-digit characters passed over are counted in skipped.
                if (digitCount > 16) {
                    skipped = 0;
                    for (; start < index; start++) {
                        int hex = ParserBase.hexValue(input.charAt(start));
                        if (hex >= 0) {
                            // unsigned comparison of the value against 10^18
                            if (Long.compare(truncated ^ Long.MIN_VALUE, -8223372036854775808L) >= 0) {
                                break;
                            }
                            truncated = truncated << 4 | hex;
                        } else {
                            skipped++;
                        }
                    }
                    tail = start;
                    truncatedDigits = start < index;
                    mantissa = truncated;
                } else {
                    skipped = 0;
                    truncatedDigits = false;
                }
                // The last argument is the binary exponent of the shortened significand: four per
                // hex digit between the dot and the stop point, plus the written exponent.
                return makeHexBits(input, offset, negative, mantissa, exponent, truncatedDigits, (dotIndex - tail + skipped) * 4 + expValue);
            }
            // The leading zero is already recorded in zero, so scanning resumes after it. That
            // lets "0" pass the digit-count check with no further digits.
            start = afterZero;
        }
        int index = start;
        long mantissa = 0L;
        char ch = '\0';
        boolean illegal = false;
        int dotIndex = -1;
        for (; index < offset; index++) {
            ch = input.charAt(index);
            if (CharUtil.isDigit(ch)) {
                // Up to 19 digits fit as an unsigned 64-bit value. Longer runs wrap here and are
                // rebuilt below.
                mantissa = mantissa * 10L + ch - '0';
            } else {
                if (ch != '.') {
                    break;
                }
                illegal |= dotIndex >= 0;
                dotIndex = index;
            }
        }
        int digitCount;
        int exponent;
        if (dotIndex < 0) {
            digitCount = index - start;
            dotIndex = index;
            exponent = 0;
        } else {
            // The exponent is minus the number of fraction digits: for "12.345", dot 2 and end 6
            // give -3 with mantissa 12345.
            exponent = dotIndex - index + 1;
            digitCount = index - start - 1;
        }
        int end;
        int expValue;
        if ((ch | 0x20) == 'e') {
            end = index + 1;
            ch = ParserBase.charOrNul(input, end, offset);
            boolean negExp = ch == '-';
            if (negExp || ch == '+') {
                end = index + 2;
                ch = ParserBase.charOrNul(input, end, offset);
            }
            // An 'e' with no digit after it, as in "1e" or "1e+", marks the text illegal.
            illegal = !CharUtil.isDigit(ch) | illegal;
            expValue = 0;
            do {
                if (expValue < 1024) {
                    expValue = expValue * 10 + ch - '0';
                }
                end++;
                ch = ParserBase.charOrNul(input, end, offset);
            } while (CharUtil.isDigit(ch));
            if (negExp) {
                expValue = -expValue;
            }
            exponent += expValue;
        } else {
            end = index;
            expValue = 0;
        }
        boolean suffix = ch == 'D' | ch == 'd' | ch == 'f' | ch == 'F';
        int tail = skipWhitespace(input, suffix ? end + 1 : end, offset);
        if (illegal || tail < offset || !zero && digitCount == 0) {
            throw new NumberFormatException("illegal syntax");
        }
        boolean truncatedDigits;
        int truncatedExponent;
        // For "1234567890123456789012345" (25 digits, no dot), the rescan keeps 19 digits,
        // 1234567890123456789. The truncated exponent is 25 - 19 = 6, and truncatedDigits tells
        // the builder that digits were dropped. A dot passed over is counted in skipped so it does
        // not shift the exponent.
        if (digitCount > 19) {
            mantissa = 0L;
            int skipped = 0;
            for (; start < index; start++) {
                char digit = input.charAt(start);
                if (digit == '.') {
                    skipped++;
                } else {
                    // unsigned comparison of the value against 10^18
                    if (Long.compare(mantissa ^ Long.MIN_VALUE, -8223372036854775808L) >= 0) {
                        break;
                    }
                    mantissa = mantissa * 10L + digit - '0';
                }
            }
            truncatedDigits = start < index;
            truncatedExponent = dotIndex - start + skipped + expValue;
        } else {
            truncatedDigits = false;
            truncatedExponent = 0;
        }
        return makeDecimalBits(input, offset, negative, mantissa, exponent, truncatedDigits, truncatedExponent);
    }

    /**
     * Returns the first index at or after idx holding a character above ' ', or end if there is
     * none.
     */
    public static int skipWhitespace(String str, int idx, int end) {
        while (idx < end && str.charAt(idx) <= ' ') {
            idx++;
        }
        return idx;
    }
}
