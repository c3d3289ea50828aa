/*
 * String helpers used by the policies and the sign-in flow: blank tests, substring search with an
 * optional case-insensitive match, trimming, prefix-taking, suffix and equality tests, literal
 * replacement and plain concatenation.
 */
package unnamed;

public final class StringMatcher {
    public static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(CharSequence s, CharSequence sub, boolean ignoreCase) {
        return indexOf(s, sub.toString(), 0, ignoreCase) >= 0;
    }

    // Returns the first index at or after from where sub starts, or -1.
    public static int indexOf(CharSequence s, String sub, int from, boolean ignoreCase) {
        String text = s.toString();
        if (!ignoreCase) {
            return text.indexOf(sub, from);
        }
        for (int i = Math.max(from, 0); i + sub.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, sub, 0, sub.length())) {
                return i;
            }
        }
        return -1;
    }

    public static CharSequence trim(String s) {
        return s.trim();
    }

    public static CharSequence normalize(String s) {
        return s.trim();
    }

    // The first n characters, or the whole string when it is shorter.
    public static String take(int n, String s) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String replace(String s, String oldValue, String newValue) {
        return s.replace(oldValue, newValue);
    }

    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
