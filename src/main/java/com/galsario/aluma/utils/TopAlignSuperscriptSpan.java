package com.galsario.aluma.utils;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

// SuperscriptSpan aligns with baseline, which can be problematic with large fonts.
// This is a replacement of SuperscriptSpan which aligns superscript with top of the text.
public class TopAlignSuperscriptSpan extends SuperscriptSpan {
    protected int fontScale = 5;
    protected float shiftPercentage = 0;
    public TopAlignSuperscriptSpan(){}
    public TopAlignSuperscriptSpan( float shiftPercentage) {
        // Values outside (0, 1) are ignored and the shift stays 0.
        if (shiftPercentage > 0 && shiftPercentage < 1) {
            this.shiftPercentage = shiftPercentage;
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Read the ascent before shrinking the size. The shift is the old ascent minus the new
        // one, so -20 and -15 give -5, which lifts the smaller text until its top meets the
        // original top.
        float ascent = paint.ascent();
        paint.setTextSize(paint.getTextSize() - fontScale);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        paint.baselineShift = (int) (paint.baselineShift + ((ascent - ascent * shiftPercentage) - (metrics.ascent - shiftPercentage * metrics.ascent)));
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        updateDrawState(paint);
    }
}
