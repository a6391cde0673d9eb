// Replacement for ZBar's Java API, decoding through ZXing: a camera frame handed to ImageScanner.
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private byte[] data;

    /**
     * The format is the one QrScan passes, "Y800": 8-bit luminance, as the leading width*height
     * bytes of an NV21 preview frame are.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }
}
