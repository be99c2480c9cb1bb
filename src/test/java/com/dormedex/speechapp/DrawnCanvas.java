package com.dormedex.speechapp;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** A canvas that records what a view draws: each call's kind, coordinates, text and colour. */
class DrawnCanvas extends Canvas {
    static final class Op {
        final String kind;
        final float[] at;
        final String text;
        final int color;

        Op(String kind, String text, Paint paint, float... at) {
            this.kind = kind;
            this.text = text;
            // Robolectric's Paint keeps an alpha set with setAlpha apart from the colour.
            int alpha = paint.getAlpha() > 0 ? paint.getAlpha() : paint.getColor() >>> 24;
            this.color = alpha << 24 | (paint.getColor() & 0xFFFFFF);
            this.at = at;
        }
    }

    final List<Op> ops = new ArrayList<>();

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        ops.add(new Op("rect", null, paint, left, top, right, bottom));
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        ops.add(new Op("line", null, paint, startX, startY, stopX, stopY));
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        ops.add(new Op("text", text, paint, x, y));
    }
}
