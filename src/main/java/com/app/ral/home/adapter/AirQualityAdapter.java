/*
 * Shows a list of air-quality readings, one row per AirQualityBean, each with an icon, a value, a
 * unit and a name. Callers hand the whole list to setList, which swaps the reference and redraws
 * every row. getItemCount treats a null list as empty, so binding only happens once a list is set.
 * Each row holder picks its icon from the bean's key, loads it with Glide, then fills the three
 * text views.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.ral.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * @Description: AirQuality 数据适配器
 */
public class AirQualityAdapter extends BaseViewAdapter {

    /**
     * Held by reference from setList; it is null until the first call, which reads as zero rows.
     */
    private List<AirQualityBean> list;


    public AirQualityAdapter(Context context) {
        super(context);
    }

    public void setList(List<AirQualityBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AirQualityViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.airquality_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Only reached for positions below getItemCount, so the list is non-null here.
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }


    class AirQualityViewHolder extends BaseViewHolder {
        TextView airquality_tv;
        TextView airquality_unit_tv;
        TextView airquality_title_tv;
        ImageView ap_img;

        public AirQualityViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            // Fixes the row height from 150 through BaseActivity.getViewWidth, overriding the
            // height from the inflated layout.
            itemView.getLayoutParams().height = BaseActivity.getViewWidth(150);
            ap_img = (ImageView) getView(itemView, R.id.ap_img);
            airquality_tv = (TextView) getView(itemView, R.id.airquality_tv);
            airquality_unit_tv = (TextView) getView(itemView, R.id.airquality_unit_tv);
            airquality_title_tv = (TextView) getView(itemView, R.id.airquality_title_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            AirQualityBean aBean = (AirQualityBean) baseBean;

            String key = aBean.key;
            int idRes;
            // The key must not be null, because a switch on a null String throws. Both TVOC keys
            // share one icon, and any other key falls back to the temperature icon.
            switch (key) {
                case "humidity":
                    idRes = R.mipmap.ico_aqi_humidity;
                    break;
                case "PM25":
                    idRes = R.mipmap.ico_aqi_pm25;
                    break;
                case "co2":
                    idRes = R.mipmap.ico_aqi_co2;
                    break;
                case "tvocLevel":
                case "tvocCon":
                    idRes = R.mipmap.ico_aqi_tvoclevel;
                    break;
                default:
                    idRes = R.mipmap.ico_aqi_temperature;
                    break;
            }

            Glide.with(AirQualityAdapter.this.context).load(idRes).into(ap_img);
            // 去掉整数值末尾的 ".0"
            airquality_tv.setText(aBean.value.endsWith(".0") ? aBean.value.replace(".0", "") : aBean.value);
            airquality_unit_tv.setText(aBean.unit);
            airquality_title_tv.setText(aBean.name);
        }
    }
}
