/*
 * Joins the bytes of an array into one string, each byte written by the formatter, with no
 * separator.
 */
package unnamed;

public final class ByteArrays {
    public static String join(byte[] bytes, ByteFormatter formatter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(formatter.format(b));
        }
        return sb.toString();
    }
}
