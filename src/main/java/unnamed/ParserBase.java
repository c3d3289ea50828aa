/*
 * Character helpers for number parsers: a bounds-safe character read and the value of a hex digit.
 */
package unnamed;

public abstract class ParserBase {
    // The character at i, or NUL when i is at or past end.
    public static char charOrNul(String s, int i, int end) {
        return i < end ? s.charAt(i) : '\0';
    }

    // 0 to 15 for a hex digit, -4 for '.', -1 for anything else.
    public static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        char lower = (char) (c | 0x20);
        if (lower >= 'a' && lower <= 'f') {
            return lower - 'a' + 10;
        }
        return c == '.' ? -4 : -1;
    }
}
