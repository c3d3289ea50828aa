/*
 * Digit helpers for BitsParser: a decimal digit test and the value of four hex characters packed
 * into a long, 16 bits each, with the first character highest.
 */
package unnamed;

public final class CharUtil {
    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    // The 16-bit value of the four hex characters, or -1 if any of them is not a hex digit.
    public static long parseEightDigits(long packed) {
        long value = 0L;
        for (int shift = 48; shift >= 0; shift -= 16) {
            int digit = ParserBase.hexValue((char) (packed >>> shift));
            if (digit < 0) {
                return -1L;
            }
            value = value << 4 | digit;
        }
        return value;
    }
}
