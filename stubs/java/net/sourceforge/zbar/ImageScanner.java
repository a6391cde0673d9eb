// Replacement for ZBar's Java API, decoding through ZXing: finds the QR codes in a Y800 frame.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /**
     * ZBar's scan densities only space its scan lines; ZXing's detector always looks at the whole
     * frame, so the settings are accepted and have no effect on what is found.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Decodes every QR code in the image and returns how many were found (0 if none). */
    public int scanImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(image.getData(), width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Symbol> found = new ArrayList<>();
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap, hints)) {
                found.add(new Symbol(Symbol.QRCODE, result.getText()));
            }
        } catch (ReaderException e) {
            // No readable QR code in this frame.
        }
        results = new SymbolSet(found);
        return found.size();
    }

    /** The symbols found by the last scanImage call. */
    public SymbolSet getResults() {
        return results;
    }
}
