package com.dormedex.speechapp;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** A canvas that records what a view draws: each call's kind, coordinates, text and paint. */
class DrawnCanvas extends Canvas {
    static final class Op {
        final String kind;
        final float[] at;
        final String text;
        final Paint paint;

        Op(String kind, String text, Paint paint, float... at) {
            this.kind = kind;
            this.text = text;
            this.paint = new Paint(paint);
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

    List<Op> of(Paint paint) {
        List<Op> found = new ArrayList<>();
        for (Op op : ops) {
            if (op.paint.getColor() == paint.getColor()) {
                found.add(op);
            }
        }
        return found;
    }
}
