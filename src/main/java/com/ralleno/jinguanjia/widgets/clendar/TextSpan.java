/*
 * Paints a light-gray rounded rectangle behind a line of text at fixed positions taken from
 * dimension resources, then centres a short white label on it. The constructor picks the label
 * from the mode. drawBackground draws the label each time the line is rendered, borrowing the
 * caller's paint and restoring its colour and alignment afterwards.
 */
package com.ralleno.jinguanjia.widgets.clendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

import com.ralleno.jinguanjia.R;

public class TextSpan implements LineBackgroundSpan {
    private Context context;
    public static String EXCEPTION="1";
    public static String NORMAL="0";
    private String mode="-1";
    public TextSpan(String mode, Context mContext){
        this.mode=mode;
        this.context=mContext;
        // Only the EXCEPTION and NORMAL modes set a label; any other mode leaves mText unset.
        if(this.mode.equals(EXCEPTION)){
            mText="2单";
        }else if(this.mode.equals(NORMAL)){
            mText="1单";
        }
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lnum) {
        // Saved so the shared paint gets its colour and alignment back after drawing.
        int oldColor = p.getColor();
        Paint.Align oldAlign = p.getTextAlign();
        float textSize=p.getTextSize();
        float textLeft=context.getResources().getDimension(R.dimen.width_5_160);
        float textTop=context.getResources().getDimension(R.dimen.width_12_160);
        float textRight=context.getResources().getDimension(R.dimen.width_21_160);
        float textBottom=context.getResources().getDimension(R.dimen.width_20_160);
        // The rectangle ignores the line bounds passed in, so it sits at the same spot for every
        // line.
        RectF rect = new RectF(textLeft, textTop, textRight, textBottom);
        p.setStrokeWidth(3);
        p.setColor(Color.LTGRAY);
        c.drawRoundRect(rect, 10, 10, p);// 绘制圆角矩形
        p.setColor(Color.WHITE);
        FontMetricsInt fm = p.getFontMetricsInt();
        // Example: rect top 12, bottom 40, font top -20, bottom 5 gives 40+12-5+20 = 67, cast to
        // int and then halved to 33.
        int newY = (int) (rect.bottom + rect.top - fm.bottom - fm.top) / 2;// 计算文字基线位置，使文字垂直居中
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(textSize);
        c.drawText(mText, rect.centerX(), newY, p);// 绘制文字
        p.setColor(oldColor);
        p.setTextAlign(oldAlign);
    }

    private String mText;
}
