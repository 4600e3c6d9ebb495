/* Stand-in for StringScrollPicker (cn.forward.androids, not served here): a scrolling picker of strings on Android's NumberPicker. */
package cn.forward.androids.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class StringScrollPicker extends NumberPicker {

    public interface OnSelectedListener {
        void onSelected(StringScrollPicker picker, int position);
    }

    private List<CharSequence> data = new ArrayList<>();

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(List<? extends CharSequence> list) {
        data = new ArrayList<>(list);
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, data.size() - 1));
        setDisplayedValues(data.isEmpty() ? null : data.stream().map(CharSequence::toString).toArray(String[]::new));
    }

    public List<CharSequence> getData() {
        return data;
    }

    public CharSequence getSelectedItem() {
        return data.isEmpty() ? null : data.get(getValue());
    }

    public void setSelectedPosition(int position) {
        if (position >= 0 && position < data.size()) {
            setValue(position);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        setOnValueChangedListener((picker, oldValue, newValue) -> listener.onSelected(this, newValue));
    }
}
