/*
 * Adapts a list of JYBean transaction records to item_jyrecord rows showing type, ftype, amount,
 * content and time. It follows the same recycling scheme as CZRecordAdapter: views are looked up
 * once per inflated row and cached in ViewHolder, and each bind rewrites all five fields.
 */
package com.ph.gzdc.dcph.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.model.JYBean;
import com.ph.gzdc.dcph.utils.MathUtil;

import java.util.List;

/**
 * 交易记录列表
 */
public class JYRecordAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; the caller changes it and then calls notifyDataSetChanged.
     */
    private final List<JYBean> list;
    private final Context context;

    public JYRecordAdapter(List<JYBean> list, Context context) {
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
            // Inflated against parent without attaching, so the row gets the list's layout params
            // while the ListView adds it.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_jyrecord, parent, false);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.item_jyrecord_type);
            holder.ftype = (TextView) convertView.findViewById(R.id.item_jyrecord_ftype);
            holder.amount = (TextView) convertView.findViewById(R.id.item_jyrecord_amount);
            holder.content = (TextView) convertView.findViewById(R.id.item_jyrecord_content);
            holder.time = (TextView) convertView.findViewById(R.id.item_jyrecord_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JYBean bean = list.get(position);
        holder.type.setText(bean.getTransactionType());
        holder.ftype.setText(bean.getFtype());
        // Unlike CZRecordAdapter, the amount is shown as getAmount returns it, with only the
        // currency sign added.
        holder.amount.setText("￥" + bean.getAmount());
        holder.content.setText(bean.getFcontent());
        // getFcreatTime is formatted by MathUtil.getDate.
        holder.time.setText(MathUtil.getDate(bean.getFcreatTime()));
        return convertView;
    }

    static class ViewHolder {
        TextView type;
        TextView ftype;
        TextView amount;
        TextView content;
        TextView time;
    }
}
