/*
 * Bottom-anchored dialog that lists the allowed enum options of a device property, highlights the
 * current one and reports a newly picked value. Options come from the Gson-parsed "elements" list
 * in the bean's dataType, each element a map with "value" and "text". Tapping an option calls the
 * registered listener only if its value differs from the bean's current value, and the dialog
 * closes either way. setSelectNumListener must be called before an option other than the current
 * one is tapped.
 */
package com.app.ral.views;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.devlib.models.PropertyBean;
import com.app.devlib.views.UpPopBottomDialog;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeEnumAdapter;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * @description: 选择枚举值dialog
 **/
public class SelectEnumDialog extends UpPopBottomDialog {

    /**
     * Supplies the title name, the option list and the current value used for highlighting and
     * comparison.
     */
    private PropertyBean bean;


    public SelectEnumDialog(Context context, PropertyBean bean) {
        super(context);
        this.bean = bean;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window dialogWindow = getWindow();
        setContentView(R.layout.select_enum_dialog);
        // The window is adjusted only after setContentView, then pinned to the bottom at full
        // width and content height.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView title_tv = findViewById(R.id.title_tv);
        title_tv.setText("选择" + bean.name);
        ListView list = findViewById(R.id.list);

        ArrayList<SmartHomeEnumAdapter.EnumDataMode> enumDataModes = new ArrayList<>();
        // Unchecked cast: "elements" must be a list of Gson LinkedTreeMap objects whose "value"
        // and "text" entries are strings, or the casts below throw.
        ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) bean.dataType.get("elements");
        for (LinkedTreeMap element : elements
        ) {
            String value = (String) element.get("value");
            String text = (String) element.get("text");
            SmartHomeEnumAdapter.EnumDataMode enumDataMode = new SmartHomeEnumAdapter.EnumDataMode();
            enumDataMode.name = text;
            enumDataMode.value = value;
            enumDataModes.add(enumDataMode);
        }
        SmartHomeEnumAdapter adapter = new SmartHomeEnumAdapter(getContext(), R.id.text, enumDataModes);
        // String.valueOf turns bean.value into text for matching, so a null value becomes the
        // string "null".
        adapter.setFocus(String.valueOf(bean.value));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on the adapter having stored each row's EnumDataMode as the view tag.
                SmartHomeEnumAdapter.EnumDataMode enumDataMode = (SmartHomeEnumAdapter.EnumDataMode) view.getTag();
                // Reselecting the current value skips the callback, but dismiss still runs.
                if (!enumDataMode.value.equals(bean.value)) {
                    selectNumListener.onSelectedEnumCallback(bean, enumDataMode.value);
                }
                dismiss();
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Returning true consumes every touch event, so the dialog closes on the first touch,
        // before a click could be recognised.
        findViewById(R.id.close_btn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
    }

    public interface SelectEnumListener {
        void onSelectedEnumCallback(PropertyBean bean, String value);
    }

    public SelectEnumListener selectNumListener;

    /**
     * Returns the dialog so the call can be chained, e.g. new SelectEnumDialog(ctx,
     * bean).setSelectNumListener(l).show().
     */
    public SelectEnumDialog setSelectNumListener(SelectEnumListener selectNumListener) {
        this.selectNumListener = selectNumListener;
        return this;
    }
}
