/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served here): the members the app calls; charts keep their data and draw it simply. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);

    int getColor();

    boolean isHighlightEnabled();

    int getHighLightColor();
}
