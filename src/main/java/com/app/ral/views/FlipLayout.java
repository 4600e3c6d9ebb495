package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A flip-clock card showing a two-digit number; smoothFlip turns the card over to the next number.
 */
public class FlipLayout extends FrameLayout {
    private final TextView digits;
    private int value;

    public FlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        digits = new TextView(context);
        digits.setGravity(Gravity.CENTER);
        digits.setTextColor(Color.WHITE);
        digits.setTextSize(TypedValue.COMPLEX_UNIT_SP, 96);
        addView(digits, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows value (modulo max) at once.
     */
    public void flip(int value, int max, TimeTAG tag) {
        // max must not be 0, or ArithmeticException is thrown. A negative value stays negative
        // after %. %02d pads, so 7 shows as "07".
        this.value = value % max;
        digits.setText(String.format(Locale.US, "%02d", this.value));
    }

    /**
     * Turns the card over to the value delta further on (back when minus), modulo max.
     */
    public void smoothFlip(int delta, int max, TimeTAG tag, boolean minus) {
        // The double modulo keeps the result in 0..max-1 when going back: value 0, delta 1, max 60
        // with minus gives (-1 % 60 + 60) % 60 = 59.
        int next = ((value + (minus ? -delta : delta)) % max + max) % max;
        // Turns to edge-on at 90°, swaps the number while it can't be seen, then comes in from
        // -90° to 0. That is 150 + 150 ms.
        animate().rotationX(90).setDuration(150).withEndAction(() -> {
            flip(next, max, tag);
            setRotationX(-90);
            animate().rotationX(0).setDuration(150).start();
        }).start();
    }
}
