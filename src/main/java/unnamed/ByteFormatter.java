/*
 * Writes one byte as text, chosen by kind: 0 gives two lowercase hex digits.
 */
package unnamed;

public final class ByteFormatter {
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    public final String format(byte b) {
        switch (this.kind) {
            default:
                return String.format("%02x", b);
        }
    }
}
