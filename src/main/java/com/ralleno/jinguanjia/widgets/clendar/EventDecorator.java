package com.ralleno.jinguanjia.widgets.clendar;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import java.util.Map;

/**
 * Marks days with an order-count badge. Keys are "yyyy-MM-dd" days, values the TextSpan modes.
 */
public class EventDecorator {
    private Map<String, String> days;

    public EventDecorator(Map<String, String> days) {
        this.days = days;
    }

    /**
     * Puts the badge on the day number text when the day has a mode.
     */
    void decorate(SpannableString text, String day, Context context) {
        String mode = days.get(day);
        if (mode != null) {
            text.setSpan(new TextSpan(mode, context), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
