// Replacement for ZBar's Java API, decoding through ZXing: one decoded barcode.
package net.sourceforge.zbar;

public class Symbol {
    /** ZBar's symbology number for QR Code. */
    public static final int QRCODE = 64;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
