// Replacement for ZBar's Java API, decoding through ZXing: a camera frame handed to ImageScanner.
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private byte[] data;

    /**
     * Only the 8-bit luminance formats ("Y800", also called "GREY") are supported; the leading
     * width*height bytes of an NV21 preview frame are such a plane.
     */
    public Image(int width, int height, String format) {
        if (!"Y800".equals(format) && !"GREY".equals(format)) {
            throw new IllegalArgumentException("unsupported image format " + format);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad image size " + width + "x" + height);
        }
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
