/*
 * Builds the rows of a device property list: row 0 shows the device image, and each later row
 * shows one PropertyBean in a layout chosen by the text of its dataType "type" entry. getView
 * picks the row type, inflates the matching layout only when no recycled view is given, and then a
 * reset method fills the row and sets its click handlers. Edits made through a toggle, a choice
 * dialog or a text editor go to SmartHomeBiz.setDeviceProperty with App.selectBoxDeviceNo and the
 * adapter's deviceNo, and a toast reports the result code. imageUrl is read when row 0 is bound
 * and deviceNo when a row is clicked, so both setters should run before the list is shown.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.PropertyBean;
import com.app.ral.R;
import com.app.ral.views.NoScrollGridView;
import com.app.ral.views.SelectEnumDialog;
import com.app.ral.views.dialogs.EditorDialog;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps its own copy of the property list, and getCount, getItemViewType and getView read only
 * that copy, so later changes to the passed list are not shown.
 */
public class SmartHomeAdapter extends ArrayAdapter {

    /**
     * These five values double as view-type indexes for row recycling, so they must stay within 0
     * to getViewTypeCount() - 1, that is 0 to 4.
     */
    public static final int TYPE_SWITCH = 0;//开关
    public static final int TYPE_ENUM = 1;//枚举
    public static final int TYPE_EDITOR = 2;//编辑
    public static final int TYPE_STRUCT = 3;//结构体
    public static final int TYPE_IMAGE = 4;//设备标识
    /**
     * Index i here is list position i + 1, because position 0 belongs to the image row.
     */
    private final ArrayList<PropertyBean> objects = new ArrayList();

    /**
     * Device number sent with every property update; it is read when a row is clicked, not when it
     * is bound.
     */
    private String deviceNo;
    /**
     * Loaded into row 0 each time that row is bound; it is null until setImageUrl is called.
     */
    private String imageUrl;

    public SmartHomeAdapter(Context context, int resourceId, ArrayList<PropertyBean> objects) {
        super(context, resourceId, objects);
        this.objects.addAll(objects);
    }

    @Override
    public int getCount() {
        // For example, 3 properties give 4 rows: the image at 0 and the properties at 1 to 3.
        return objects.size() + 1;//1为设备标识所占布局
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    /**
     * Matches by substring in a fixed order, so the first match wins: "boolean" is checked before
     * "enum", and "int" before "struct". A "double" type, an unknown type, or a missing "type" key
     * (which String.valueOf turns into "null") falls through to TYPE_SWITCH.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_IMAGE;
        PropertyBean bean = objects.get(position - 1);
        String type = String.valueOf(bean.dataType.get("type"));
        if (type.contains("boolean")) {
            return TYPE_SWITCH;
        } else if (type.contains("enum")) {
            return TYPE_ENUM;
        } else if (type.contains("string") || type.contains("int") || type.contains("float") || type.contains("date")) {
            return TYPE_EDITOR;
        } else if (type.contains("struct")) {
            return TYPE_STRUCT;
        }
        return TYPE_SWITCH;
    }

    /**
     * Same rules as getItemViewType, and getView relies on this copy. The two must stay identical,
     * or a recycled view of one layout could reach the reset method of another.
     */
    private int getViewType(int position) {
        if (position == 0) return TYPE_IMAGE;
        PropertyBean bean = objects.get(position - 1);
        String type = String.valueOf(bean.dataType.get("type"));
        if (type.contains("boolean")) {
            return TYPE_SWITCH;
        } else if (type.contains("enum")) {
            return TYPE_ENUM;
        } else if (type.contains("string") || type.contains("int") || type.contains("float") || type.contains("date")) {
            return TYPE_EDITOR;
        } else if (type.contains("struct")) {
            return TYPE_STRUCT;
        }
        return TYPE_SWITCH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is reused as is; the list recycles views by getItemViewType, so a
        // reused view already has this type's layout.
        View root = convertView;
        int type = getViewType(position);
        // Row 0 has no property, so bean is null there, and only resetIconView, which does not
        // read it, runs for that row.
        final PropertyBean bean = position == 0 ? null : objects.get(position - 1);
        if (type == TYPE_SWITCH) {
            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_switch, null);
            }
            resetSwitchView(root, bean);
        } else if (type == TYPE_ENUM) {
            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_enum, null);
            }
            resetEnumView(root, bean);
        } else if (type == TYPE_EDITOR) {
            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_editor, null);
            }
            resetEditorView(root, bean);
        } else if (type == TYPE_STRUCT) {
            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_struct, null);
            }
            resetStructView(root, bean);
        } else if (type == TYPE_IMAGE) {
            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_image, null);
            }
            resetIconView(root, imageUrl);
        }
        return root;
    }

    private void resetIconView(View view, String imageUrl) {
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        Picasso.with(getContext()).load(imageUrl).into(iconView);
    }

    private void resetSwitchView(View view, final PropertyBean bean) {
        ImageView iconImg = (ImageView) view.findViewById(R.id.icon);
        TextView titleView = (TextView) view.findViewById(R.id.title);

        // The icon shows open when the value's text equals the dataType's trueValue or "1", and
        // closed otherwise; for example, value true with trueValue "true" shows open.
        String trueValue = String.valueOf(bean.dataType.get("trueValue"));
        iconImg.setImageResource(String.valueOf(bean.value).equals(trueValue)
                || String.valueOf(bean.value).equals("1") ?
                R.mipmap.icon_smarthome_open :
                R.mipmap.icon_smarthome_close);
        titleView.setText(bean.name);

        // Only "rw" properties get a handler. In every other case the handler is cleared, because
        // a recycled row may still carry the previous property's listener.
        if (bean.accessMode.equals("rw")) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The value sent is the negation of the current one, where "true" in any
                    // letter case or "1" counts as on; for example, value "1" sends false. The row
                    // itself is not redrawn here.
                    Boolean value = Boolean.parseBoolean(String.valueOf(bean.value)) || String.valueOf(bean.value).equals("1");
                    SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, !value,
                            new OnHttpRequestListener<String>() {
                                @Override
                                public void onResult(int code, String message, String bean) {
                                    String text = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + message;
                                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            });
        } else {
            view.setOnClickListener(null);
        }
    }

    private void resetEnumView(View view, final PropertyBean bean) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        titleView.setText(bean.name);

        // Each element map holds "value" and "text". The row shows the text of the first element
        // whose value matches the property value's text, or else the raw value.
        ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) bean.dataType.get("elements");
        Boolean result = false;
        for (LinkedTreeMap tree : elements) {
            String value = (String) tree.get("value");
            String text = (String) tree.get("text");
            if (value.equals(String.valueOf(bean.value))) {
                contentView.setText(text);
                result = true;
                break;
            }
        }
        if (!result) {
            contentView.setText(String.valueOf(bean.value));
        }

        // The handler is set on every bind. The dialog returns the chosen content string, and that
        // string is sent unchanged as the new value.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectEnumDialog(getContext(), bean).setSelectNumListener(new SelectEnumDialog.SelectEnumListener() {
                    @Override
                    public void onSelectedEnumCallback(PropertyBean bean, String content) {
                        SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, content,
                                new OnHttpRequestListener<String>() {
                                    @Override
                                    public void onResult(int code, String message, String bean) {
                                        String text = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + message;
                                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }).show();

            }
        });
    }

    private void resetEditorView(View view, final PropertyBean bean) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        titleView.setText(bean.name);
        contentView.setText(String.valueOf(bean.value));

        // "r" hides the jiantou view and clears any recycled handler; every other access mode
        // makes the row editable.
        if (bean.accessMode.equals("r")) {
            view.findViewById(R.id.jiantou).setVisibility(View.GONE);
            view.setOnClickListener(null);
        } else {
            view.findViewById(R.id.jiantou).setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new EditorDialog(getContext()).setTitle("输入" + bean.name)
                            .setContent(String.valueOf(bean.value))
                            .setClickListener(new EditorDialog.OnClickListener() {
                                @Override
                                public void onRightClick(String content) {
                                    // The input is converted by type substring: "int" goes through
                                    // BigDecimal.intValue, which drops the fraction ("12.7"
                                    // becomes 12); "float" and "double" become those types; any
                                    // other type, such as string or date, is sent as the raw text.
                                    // Non-numeric input makes BigDecimal throw, the catch below
                                    // shows the input-error toast, and nothing is sent.
                                    Object result = content;
                                    try {
                                        String type = String.valueOf(bean.dataType.get("type"));
                                        if (type.contains("int")) {
                                            result = new BigDecimal(content).intValue();
                                        } else if (type.contains("float")) {
                                            result = new BigDecimal(content).floatValue();
                                        } else if (type.contains("double")) {
                                            result = new BigDecimal(content).doubleValue();
                                        }
                                        SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, result,
                                                new OnHttpRequestListener<String>() {
                                                    @Override
                                                    public void onResult(int code, String message, String bean) {
                                                        String text = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + message;
                                                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(getContext(), "输入参数不符合要求，请仔细检查", Toast.LENGTH_SHORT).show();
                                    }

                                }

                                // The left button only closes the dialog; no value is sent.
                                @Override
                                public void onLeftClick() {

                                }
                            }).show();
                }
            });
        }
    }

    private void resetStructView(View view, final PropertyBean bean) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        NoScrollGridView gridView = (NoScrollGridView) view.findViewById(R.id.gridView);
        titleView.setText(bean.name);

        // Rebuilt on every bind and captured by the item click listener below, so taps always
        // refer to this property's members.
        final ArrayList<GridItem> datas = new ArrayList();

        // Each member definition holds "name", "id" and a nested "dataType" map with its own
        // "type".
        ArrayList<LinkedTreeMap<String, Object>> props = (ArrayList<LinkedTreeMap<String, Object>>) bean.dataType.get("props");

        Type type = new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType();
        // The property value is parsed as JSON into a string-keyed map of current member values;
        // members missing from it show empty content.
        LinkedTreeMap<String, Object> values = SystemBiz.gson.fromJson(String.valueOf(bean.value), type);

        for (LinkedTreeMap data : props) {
            GridItem gridItem = new GridItem();
            gridItem.setTitle((String) data.get("name"));
            gridItem.setId((String) data.get("id"));
            gridItem.setDataType((String) ((LinkedTreeMap) data.get("dataType")).get("type"));
            LinkedTreeMap<String, Object> dataType = (LinkedTreeMap) data.get("dataType");
            // Nested struct and array members show "更多信息" in place of a value.
            if (dataType.get("type").equals("struct") || dataType.get("type").equals("array")) {
                gridItem.setContent("更多信息");
            } else {
                if (values != null && values.get(data.get("id")) != null) {
                    // Gson parses JSON numbers into Double when the target type is Object, so 5
                    // would read "5.0"; going through intValue shows "5".
                    if (dataType.get("type").equals("int")) {
                        gridItem.setContent(String.valueOf(new BigDecimal(String.valueOf(values.get(data.get("id")))).intValue()));
                    } else {
                        gridItem.setContent(String.valueOf(values.get(data.get("id"))));
                    }
                } else {
                    gridItem.setContent("");
                }
            }
            datas.add(gridItem);
        }

        // The grid adapter is created once per grid view, and later binds refill it, so a recycled
        // struct row reuses it.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(new GridViewAdapter(getContext(), R.layout.smarthome_gridview_item, datas));
        } else {
            GridViewAdapter gridAdapter = (GridViewAdapter) gridView.getAdapter();
            gridAdapter.setGridData(datas);
            gridAdapter.notifyDataSetChanged();
        }
        // 每次绑定都换上当前属性的监听
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                final GridItem gridItem = datas.get(pos);
                // Struct members return here without opening an editor.
                if (gridItem.getDataType().equals("struct")) return;
                // The editor starts from the text shown in the tapped cell, read through the
                // ViewHolder stored as that cell's tag, and its title uses the struct's name.
                GridViewAdapter.ViewHolder viewHolder = (GridViewAdapter.ViewHolder) view.getTag();
                new EditorDialog(getContext()).setTitle("输入" + bean.name)
                        .setContent(String.valueOf(viewHolder.contentView.getText().toString()))
                        .setClickListener(new EditorDialog.OnClickListener() {
                            @Override
                            public void onRightClick(String content) {
                                Object result = content;
                                try {
                                    // Same conversion as in editor rows, but keyed on the member's
                                    // own type.
                                    String type = String.valueOf(gridItem.getDataType());
                                    if (type.contains("int")) {
                                        result = new BigDecimal(content).intValue();
                                    } else if (type.contains("float")) {
                                        result = new BigDecimal(content).floatValue();
                                    } else if (type.contains("double")) {
                                        result = new BigDecimal(content).doubleValue();
                                    }

                                    // The whole struct is sent back with the edited field replaced
                                    JSONObject jsonObject = new JSONObject(String.valueOf(bean.value));
                                    // For example, with value {"a":1,"b":2}, editing b to 7 sends
                                    // {"a":1,"b":7}; put replaces any existing key or adds it.
                                    jsonObject.put(gridItem.getId(), result);
                                    String json = jsonObject.toString();
                                    SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, json,
                                            new OnHttpRequestListener<String>() {
                                                @Override
                                                public void onResult(int code, String message, String bean) {
                                                    String text = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + message;
                                                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                } catch (Exception e) {
                                    // Bad input or an unparsable struct value is only logged here,
                                    // and no toast is shown.
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onLeftClick() {

                            }
                        }).show();
            }
        });

    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, which are 0 to 4, for
        // Android's view recycling.
        return 5;
    }
}
