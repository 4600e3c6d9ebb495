/*
 * Lists the properties of one device, fixed by the deviceId given at construction, as rows of
 * name, value and unit. setList replaces the whole list and redraws, and a null list reads as
 * empty. A row shows a settings icon when its key is one of a fixed set of target-temperature
 * keys, or when LocalControl reports the key for this device. Tapping the icon opens an
 * EditorDialog prefilled with the current value. Confirmed input must be a non-negative whole
 * number that fits an int; it is then sent to LocalControl.updatePropertyValue for this device and
 * key, and anything else shows a toast.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.PropertyBaseBean;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.dialogs.EditorDialog;
import com.elvishew.xlog.XLog;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * @Description: MoreDetail 数据适配器
 */
public class MoreDetailAdapter extends BaseViewAdapter {

    /**
     * Read by the static row holders through their adapter reference, since they cannot reach the
     * field directly.
     */
    public String getDeviceId() {
        return deviceId;
    }

    private final String deviceId;
    private ArrayList<PropertyBaseBean> list;

    public MoreDetailAdapter(Context context, String deviceId) {
        super(context);
        this.deviceId = deviceId;
    }

    public void setList(ArrayList<PropertyBaseBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MoreDetailViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.more_detail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Static, so it reaches the adapter's deviceId and context only through the inherited
     * viewAdapter reference, cast back to MoreDetailAdapter.
     */
    static class MoreDetailViewHolder extends BaseViewHolder {
        TextView MoreDetail_value_tv;
        TextView MoreDetail_unit_tv;
        TextView MoreDetail_title_tv;

        public MoreDetailViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            // Fixes the row height from 180 through BaseActivity.getViewWidth.
            itemView.getLayoutParams().height = BaseActivity.getViewWidth(180);
            MoreDetail_value_tv = (TextView) getView(itemView, R.id.value_tv);
            MoreDetail_unit_tv = (TextView) getView(itemView, R.id.unit_tv);
            MoreDetail_title_tv = (TextView) getView(itemView, R.id.title_tv);
        }

        @Override
        public void refreshUi(final int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            final PropertyBaseBean bean = (PropertyBaseBean) baseBean;
            XLog.i("refreshUi baseBean->key" + bean.key + " name->" + bean.name + " value->" + bean.value);

            MoreDetail_title_tv.setText(bean.name);
            // A null value blanks both the value and the unit, so a unit never shows without a
            // number.
            MoreDetail_value_tv.setText(bean.value == null ? "" : bean.value);
            MoreDetail_unit_tv.setText(bean.value == null ? "" : bean.unit);
            // Looked up on each bind. Its visibility is set in both branches below because holders
            // are reused; otherwise a VISIBLE icon left from an earlier row would stay on a row
            // that cannot be edited.
            final ImageView iconSetting = (ImageView) getView(itemView, R.id.icon_setting);

            // bean.key must not be null, since equals is called on it.
            final boolean isTempId = bean.key.equals("suTarTemp") || bean.key.equals("suTarTempCo") ||
                    bean.key.equals("suTarTempHe") || bean.key.equals("suAirTarTemp") ||
                    bean.key.equals("suAirTarTempAlone") || bean.key.equals("suAirTarTempHeat") ||
                    bean.key.equals("suAirTarTempRGT") || bean.key.equals("suTarTempHotWater");

            if (isTempId || LocalControl.getInstance().checkIsContains(((MoreDetailAdapter) viewAdapter).getDeviceId(), bean.key)) {
                iconSetting.setVisibility(View.VISIBLE);
                iconSetting.setOnClickListener(v -> {
                    EditorDialog editorDialog = new EditorDialog(viewAdapter.context);
                    editorDialog.setTitle(bean.name)
                            .setContent(String.valueOf(bean.value))
                            .setClickListener(new EditorDialog.OnClickListener() {
                                @Override
                                public void onRightClick(String content) {
                                    try {
                                        // isNumeric accepts only ASCII digits, so "-5", "21.5" and
                                        // " 21" are all rejected here.
                                        if (content == null || content.isEmpty() || !isNumeric(content)) {
                                            Toast.makeText(viewAdapter.context, "输入参数不符合要求，请仔细检查", Toast.LENGTH_SHORT).show();
                                        } else {
                                            BigDecimal decimal = new BigDecimal(content);
                                            // intValueExact throws ArithmeticException when the
                                            // digits exceed int range, as with "3000000000", and
                                            // the catch below turns that into the same toast;
                                            // "025" becomes 25.
                                            int actVal = decimal.intValueExact();
                                            //update 属性收集
                                            LocalControl.getInstance().updatePropertyValue(((MoreDetailAdapter) viewAdapter).getDeviceId(), bean.key, actVal);
                                        }
                                    } catch (Exception e) {
                                        // Also catches any exception thrown by the LocalControl
                                        // update.
                                        Toast.makeText(viewAdapter.context, "输入参数不符合要求，请仔细检查", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onLeftClick() {

                                }
                            })
                            .show();
                });
            } else {
                iconSetting.setVisibility(View.GONE);
            }
        }

        /**
         * Null or empty input is rejected before matching. The pattern must match the whole
         * string, so a single non-digit character fails it.
         */
        public boolean isNumeric(String str) {
            if (str == null || str.isEmpty()) {
                return false;
            }
            return str.matches("\\d+");
        }
    }
}
