// Stand-in for the ID-card OCR engine. Text recognition can't be had here, so name, number and
// validity period come back empty; the portrait is cut from its place on the card's front.
package cn.org.bjca.ocr.core;

import android.graphics.Bitmap;

public class IdCard {
    private final Bitmap head;

    private IdCard(Bitmap head) {
        this.head = head;
    }

    /** front: the portrait side, cropped to the card. */
    public static IdCard read(Bitmap front) {
        int w = front.getWidth();
        int h = front.getHeight();
        return new IdCard(Bitmap.createBitmap(front, (int) (w * 0.62), (int) (h * 0.12), (int) (w * 0.31), (int) (h * 0.68)));
    }

    public String getName() {
        return "";
    }

    public String getCardNum() {
        return "";
    }

    public String getPeriod() {
        return "";
    }

    public Bitmap getHead() {
        return head;
    }
}
