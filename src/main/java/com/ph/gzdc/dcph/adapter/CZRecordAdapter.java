/*
 * Adapts a list of CZBean recharge records to item_czrecord rows showing type, amount, time and
 * status. Rows are recycled through ViewHolder, so every field is rewritten on each bind.
 */
package com.ph.gzdc.dcph.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.model.CZBean;
import com.ph.gzdc.dcph.utils.MathUtil;

import java.util.List;

/**
 * 充值记录列表
 */
public class CZRecordAdapter extends BaseAdapter {

    /**
     * The caller's list itself, not a copy; after changing it the caller has to call
     * notifyDataSetChanged for the rows to update.
     */
    private final List<CZBean> list;
    private final Context context;

    public CZRecordAdapter(List<CZBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating against parent without attaching lets the row take the list's layout
            // params while the ListView adds the view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_czrecord, parent, false);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.item_czrecord_type);
            holder.amount = (TextView) convertView.findViewById(R.id.item_czrecord_amount);
            holder.time = (TextView) convertView.findViewById(R.id.item_czrecord_time);
            holder.status = (TextView) convertView.findViewById(R.id.item_czrecord_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CZBean bean = list.get(position);
        holder.type.setText(bean.getTransactionType());
        // The amount goes through MathUtil.changeDouble before the currency sign is prefixed.
        holder.amount.setText("￥" + MathUtil.changeDouble(bean.getAmount()));
        // getCreateDate is formatted by MathUtil.getDate.
        holder.time.setText(MathUtil.getDate(bean.getCreateDate()));
        holder.status.setText(bean.getStatus());
        return convertView;
    }

    static class ViewHolder {
        TextView type;
        TextView amount;
        TextView time;
        TextView status;
    }
}
