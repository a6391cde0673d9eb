// Replacement for ZBar's Java API, decoding through ZXing: the scanner settings QrScan passes.
package net.sourceforge.zbar;

public final class Config {
    /** Horizontal scan density (scan every n-th column). */
    public static final int X_DENSITY = 0x100;
    /** Vertical scan density (scan every n-th row). */
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
