/*
 * Lists enum choices as rows that each show a name and a selection mark, and marks the row whose
 * value equals the string passed to setFocus. setFocus returns the adapter so it can be chained
 * after construction, and it should be called before rows are bound. Each row view carries its
 * EnumDataMode as its tag.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ral.R;

import java.util.ArrayList;

public class SmartHomeEnumAdapter extends ArrayAdapter{

    /**
     * Copy of the passed list; getCount and getView read only this copy.
     */
    private final ArrayList<EnumDataMode> objects = new ArrayList<>();
    private final int TYPE_SELECT = 0;

    /**
     * Stays null until setFocus is called, and while it is null no row is marked.
     */
    private String content = null;

    public SmartHomeEnumAdapter(Context context, int resourceId, ArrayList<EnumDataMode> objects) {
        super(context, resourceId, objects);
        this.objects.addAll(objects);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    public SmartHomeEnumAdapter setFocus(String data){
        this.content = data;
        return this;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EnumDataMode bean = objects.get(position);
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_list_enum, null);
        }
        // The tag lets a click handler read the chosen entry straight from the row view.
        view.setTag(bean);
        resetEnumData(view, bean);
        return view;
    }

    private void resetEnumData(View view, EnumDataMode bean) {
        TextView titleView = (TextView) view.findViewById(R.id.title_tv);
        ImageView selectImg = (ImageView) view.findViewById(R.id.select_img);
        titleView.setText(bean.name);
        // The match must be exact and case-sensitive: value "1" is marked only for focus "1".
        selectImg.setImageResource(bean.value.equals(content) ? R.mipmap.icon_smarthome_enum_selected :R.mipmap.icon_smarthome_enum_default);
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_SELECT;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * value is compared with the focus string, and name is the text shown in the row.
     */
    public static class EnumDataMode {
        public String name;
        public String value;
    }
}
