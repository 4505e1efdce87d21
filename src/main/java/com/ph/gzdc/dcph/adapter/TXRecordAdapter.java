/*
 * Binds a list of withdrawal records to the rows of a ListView, one TxBean per row, showing its
 * type, amount, creation time and status. Rows are recycled. A fresh row is inflated only when the
 * list passes no convertView, and its four TextViews are cached in a ViewHolder stored as the
 * row's tag.
 */
package com.ph.gzdc.dcph.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.model.TxBean;
import com.ph.gzdc.dcph.utils.MathUtil;

import java.util.List;

/**
 * 提现记录列表
 */
public class TXRecordAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied. Changes to the caller's list appear after
     * notifyDataSetChanged is called.
     */
    private final List<TxBean> list;
    private final Context context;

    public TXRecordAdapter(List<TxBean> list, Context context) {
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
        // The holder built in this branch is stored as the tag, so the else branch can cast getTag
        // back without looking up the views again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_txrecord, parent, false);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.item_txrecord_type);
            holder.money = (TextView) convertView.findViewById(R.id.item_txrecord_money);
            holder.time = (TextView) convertView.findViewById(R.id.item_txrecord_time);
            holder.status = (TextView) convertView.findViewById(R.id.item_txrecord_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TxBean bean = list.get(position);
        holder.type.setText(bean.getFtype());
        // fmoney is an int, so a value of 1500 shows as ￥1500, with no decimal part and no
        // grouping.
        holder.money.setText("￥" + bean.getFmoney());
        holder.time.setText(MathUtil.getDate(bean.getFcreatTime()));
        // 0：处理中，其他：已处理
        holder.status.setText(bean.getFstatus() == 0 ? "处理中" : "已处理");
        return convertView;
    }

    static class ViewHolder {
        TextView type;
        TextView money;
        TextView time;
        TextView status;
    }
}
