/*
 * Lets the seller pick colors and sizes for an item and returns the choice to the calling
 * activity. Tapping the color or size row opens a popup that fetches the option list from the
 * server with xUtils, shows it as checkboxes in a grid and lets the user add custom labels.
 * Checked labels are kept in mcolormap or msizemap, which the grid adapters read and write. Saving
 * a popup shows the joined labels in its row and sets mcolorboolean or msizeboolean, and once both
 * are set sizeinventory() lists every color-size pair with an editable quantity. The submit button
 * joins both maps' values with commas into the result intent and finishes.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.sell_client.photopicker.model.Sizeinventory;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

/**
 * 规格与库存
 */
public class SizeinventoryActivity extends Activity implements View.OnClickListener{

    private RelativeLayout mSizeinventorylayout;    //规格与库存显示区域
    private ListView mlistview;                     //规格与库存显示listview
    /**
     * Rebuilt by sizeinventory() each time a save leaves both flags true and null until then, so
     * the save handlers only notify it when the other flag was already set.
     */
    private SizeinventoryAdapter msizeinventoryAdapter;
    private RelativeLayout mColorlayout;            //选择颜色栏
    private TextView mColortv;                      //选择颜色
    private ImageView mColoriv;                     //选择颜色右侧
    private RelativeLayout mSizelayout;             //选择尺码栏
    private TextView mSizetv;                       //选择尺码
    private ImageView mSizeiv;                      //选择尺码右侧
    private Button msumbitbtn;                      //确定按钮
    /**
     * Shared by both popups: each popup's constructor stores its own grid here, and that popup's
     * network callback and add button then set new adapters on it.
     */
    private GridView mGridView;                     //选择颜色和尺码gridview
    private SizeAdapter msizeAdapter;               //尺码适配器
    private ColorAdapter mcolorAdapter;             //颜色适配器
    /**
     * Key and value are both the checkbox label; an open popup clears this and restores a snapshot
     * on dismiss, and submit sends its values.
     */
    private HashMap<String, String> mcolormap = new HashMap<String, String>();//保存已选颜色hashmap
    /**
     * Only ever set to true, by the color popup's save button; together with msizeboolean it gates
     * sizeinventory().
     */
    private boolean mcolorboolean = false;          //颜色是否选中
    private HashMap<String, String> msizemap = new HashMap<String, String>();//保存已选尺码hashmap
    /**
     * Only ever set to true, by the size popup's save button.
     */
    private boolean msizeboolean = false;           //尺码是否选中

    /**
     * init() runs before initevent() because the listeners are attached to views that init() looks
     * up; the reverse order would dereference null fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_activity_sizeinventory);
        // Registers this activity with the app-wide manager; onDestroy hands the same instance
        // back through finishActivity.
        AppManager.getAppManager().addActivity(this);
        //初始化
        init();
        //初始化点击事件
        initevent();
    }

    /**
     * 判断颜色和尺寸是否都已选中
     */
    private void sizeinventory(){
        // Does nothing until both popups have been saved. Each call builds a new list and adapter,
        // so quantities typed and rows deleted earlier are replaced by the full color-size grid
        // again.
        if(mcolorboolean && msizeboolean){
            mSizeinventorylayout.setVisibility(View.VISIBLE);
            List<Sizeinventory> list = getData();// 初始化集合数据
            msizeinventoryAdapter = new SizeinventoryAdapter(SizeinventoryActivity.this, list);
            mlistview.setAdapter(msizeinventoryAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * 显示已选择的颜色和尺码
     * @return 返回列表
     */
    private List<Sizeinventory> getData(){
        List<Sizeinventory> list = new ArrayList<Sizeinventory>();
        Set<Map.Entry<String,String>> colorset = mcolormap.entrySet();
        Set<Map.Entry<String,String>> sizeset = msizemap.entrySet();
        Iterator<Map.Entry<String, String>> colorit = colorset.iterator();

        // Builds the cross product of saved colors and saved sizes: colors {红, 蓝} and sizes {S, M,
        // L} give 6 rows, each starting at quantity "100" with a false last argument. Row order
        // follows HashMap iteration, not the order the boxes were ticked.
        while(colorit.hasNext()){
            Map.Entry color = colorit.next();
            LogUtils.i("color", color.getValue().toString());
            int i = 100;
            // A new size iterator is taken for each color because an iterator can be walked only
            // once.
            Iterator<Map.Entry<String, String>> sizeit = sizeset.iterator();
            while(sizeit.hasNext()){
                Map.Entry size = sizeit.next();
                list.add(new Sizeinventory(color.getValue().toString(),
                        size.getValue().toString(), "100", false));
                LogUtils.i("list", color.getValue().toString()+size.getValue().toString()+String.valueOf(i+1));
            }
        }

        // Never empty when reached through sizeinventory(), since each save button refuses an
        // empty map.
        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    private void initevent() {
        // Only these three views get clicks; onClick tells them apart by view id.
        mSizelayout.setOnClickListener(this);
        mColorlayout.setOnClickListener(this);
        msumbitbtn.setOnClickListener(this);
    }

    /**
     * 初始化
     */
    private void init() {
        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText("规格与参数");

        mColorlayout = (RelativeLayout) findViewById(R.id.sell_id_size_color_layout);
        mColortv = (TextView) findViewById(R.id.sell_id_size_color_tv);
        mColoriv = (ImageView) findViewById(R.id.sell_id_size_color_iv);
        mSizelayout= (RelativeLayout) findViewById(R.id.sell_id_size_size_layout);
        mSizeinventorylayout = (RelativeLayout)findViewById(R.id.sell_id_size_rl);
        mlistview = (ListView) findViewById(R.id.sell_id_size_listview);
        msumbitbtn = (Button) findViewById(R.id.sell_id_size_btn_submit);
        mSizetv = (TextView) findViewById(R.id.sell_id_size_size_tv);
        mSizeiv = (ImageView) findViewById(R.id.sell_id_size_size_iv);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.sell_id_size_color_layout:
               // Constructing either popup is enough to show it, since its constructor calls
               // showAtLocation; both use mSizelayout only as the anchor for placing the popup in
               // this window.
               new ColorPopupWindows(SizeinventoryActivity.this, mSizelayout);
                break;
            case R.id.sell_id_size_size_layout:
               new SizePopupWindows(SizeinventoryActivity.this, mSizelayout);
                break;
            case R.id.sell_id_size_btn_submit:
                // Each value gets a trailing comma, so colors 红 and 蓝 become "红,蓝," or "蓝,红,"
                // depending on HashMap order; an empty map gives an empty string.
                String color= "";
                String size = "";
                Set<Map.Entry<String,String>> colorset = mcolormap.entrySet();
                Iterator<Map.Entry<String, String>> colorit = colorset.iterator();
                while(colorit.hasNext()) {
                    Map.Entry me = colorit.next();
                    color += me.getValue() + ",";
                }
                Set<Map.Entry<String,String>> sizeset = msizemap.entrySet();
                Iterator<Map.Entry<String, String>> sizeit = sizeset.iterator();
                while(sizeit.hasNext()){
                    Map.Entry me = sizeit.next();
                    size += me.getValue()+",";
                }
                Intent intent = new Intent();
                intent.putExtra("color", color);
                intent.putExtra("size", size);
                LogUtils.i("color_size>> ",color+size);
                // RESULT_OK is returned with whatever the maps hold; this branch does no check of
                // its own.
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }

    /**
     * Backs the quantity list with one row per color-size pair, each with an editable number and a
     * delete control. It keeps the list it is given rather than a copy, so edits and deletions
     * change the list built by getData.
     */
    private class SizeinventoryAdapter extends BaseAdapter{
        private List<Sizeinventory> mSizeinventorylist = new ArrayList<Sizeinventory>();
        private Context mContext;
        private TextView mcolor;
        private TextView msize;
        private TextView mdelete;
        private EditText mnumber;
        public SizeinventoryAdapter(Context context, List<Sizeinventory> Sizelist) {
            this.mContext = context;
            mSizeinventorylist = Sizelist;
        }

        @Override
        public int getCount() {
            return mSizeinventorylist.size();
        }

        @Override
        public Object getItem(int i) {
            return mSizeinventorylist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call instead of reusing the recycled view, so each
            // row gets its own watcher and delete listener bound to this position.
            view = View.inflate(mContext,R.layout.sell_sizeinventory_listview, null);
            mcolor = (TextView) view.findViewById(R.id.sell_id_size_item_color);
            msize = (TextView) view.findViewById(R.id.sell_id_size_item_size);
            mdelete = (TextView) view.findViewById(R.id.sell_id_size_item_delete);
            mnumber = (EditText) view.findViewById(R.id.sell_id_size_item_number);
            mcolor.setText(mSizeinventorylist.get(position).mcolor);
            msize.setText(mSizeinventorylist.get(position).msize);
            // The quantity is filled in before the watcher is attached, so showing it does not
            // write back to the list.
            mnumber.setText(mSizeinventorylist.get(position).number);
            mnumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // Replaces the item instead of changing it, keeping whatever the user typed, even
                // empty text, as the new quantity string.
                @Override
                public void afterTextChanged(Editable editable) {
                    // keep this row's own color and size; the view fields point at the last inflated row
                    mSizeinventorylist.set(position,
                            new Sizeinventory(mSizeinventorylist.get(position).mcolor,
                                    mSizeinventorylist.get(position).msize, editable.toString(), false));
                    LogUtils.i("ceshi", mSizeinventorylist.get(position).number.toString());
                }

            });
            LogUtils.i("mcolor", mSizeinventorylist.get(position).mcolor);
            mdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured when this row was built;
                    // notifyDataSetChanged rebuilds every row, so the rows left behind get new
                    // positions. The color and size maps are not touched, so submit still sends
                    // the removed pair's color and size.
                    mSizeinventorylist.remove(position);
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }

    /**
     * 尺码适配器
     */
    public class SizeAdapter extends BaseAdapter{
        /**
         * Keeps the caller's list rather than a copy; the size popup appends custom labels to that
         * same list and then wraps it in a new adapter.
         */
        private List<String> mSizelist = new ArrayList<String>();
        private Context mContext;
        private CheckBox mcheckbox;
        public SizeAdapter(Context context, List<String> Sizelist) {
            this.mContext = context;
            mSizelist = Sizelist;
        }

        @Override
        public int getCount() {
            return mSizelist.size();
        }

        @Override
        public Object getItem(int i) {
            return mSizelist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new cell is inflated on each call; because the checked state is read from
            // msizemap, it survives redraws and adapter replacement.
            view = View.inflate(mContext,R.layout.sell_size_item_checkbox, null);
            mcheckbox = (CheckBox) view.findViewById(R.id.id_grid_checkbox);
            mcheckbox.setText(mSizelist.get(i).toString());
            // The state is set before the listener is attached, so restoring it does not write
            // back to the map.
            mcheckbox.setChecked(msizemap.containsKey(mSizelist.get(i).toString()));
            mcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b == true) {
                        // Checked state is kept in msizemap, keyed by the label text, and each
                        // redraw ticks the box from it, so two cells with the same label share one entry.
                        msizemap.put(compoundButton.getText().toString(), compoundButton.getText().toString());
                        LogUtils.i("size", compoundButton.getText() + "选中");
                    } else {
                        // Unchecking drops the key; if the map becomes empty, the popup's save
                        // button refuses to save.
                        msizemap.remove(compoundButton.getText().toString());
                        LogUtils.i("size", compoundButton.getText() + "取消选中");
                    }
                }
            });
            return view;
        }
    }

    /**
     * 颜色适配器
     */
    public class ColorAdapter extends BaseAdapter{
        /**
         * Same scheme as SizeAdapter, but the checked labels live in mcolormap and the list
         * belongs to the color popup.
         */
        private List<String> mColorlist = new ArrayList<String>();
        private Context mContext;
        private CheckBox mcheckbox;
        public ColorAdapter(Context context, List<String> Colorlist) {
            this.mContext = context;
            mColorlist = Colorlist;
        }

        @Override
        public int getCount() {
            return mColorlist.size();
        }

        @Override
        public Object getItem(int i) {
            return mColorlist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = View.inflate(mContext,R.layout.sell_size_item_checkbox, null);
            mcheckbox = (CheckBox) view.findViewById(R.id.id_grid_checkbox);
            mcheckbox.setText(mColorlist.get(i).toString());
            // Set before the listener is attached so that restoring the state leaves mcolormap
            // unchanged.
            mcheckbox.setChecked(mcolormap.containsKey(mColorlist.get(i).toString()));
            mcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b==true){
                        // Checked state is kept in mcolormap, keyed by the label text, and each
                        // redraw ticks the box from it, so two cells with the same label share one entry.
                        mcolormap.put(compoundButton.getText().toString(),compoundButton.getText().toString());
                        LogUtils.i("size", compoundButton.getText() + "选中");
                    }else{
                        // Unchecking removes the label, and an empty mcolormap makes the color
                        // save button show a toast instead.
                        mcolormap.remove(compoundButton.getText().toString());
                        LogUtils.i("size", compoundButton.getText() + "取消选中");
                    }
                }
            });


            return view;
        }
    }

    /**
     * 尺码自定义弹出窗口
     */
    public class SizePopupWindows extends PopupWindow{
        EditText et;
        /**
         * Empty for each new popup; server sizes and custom sizes are appended in the order they
         * arrive.
         */
        public List<String> mSizelist = new ArrayList<String>();
        View view;
        public SizePopupWindows(final Context mContext, final View parent) {
            view = View.inflate(mContext, R.layout.sell_size_size_popupwindow, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.photopicker_fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.photopicker_push_bottom_in_2));

            // The popup covers the whole screen with a transparent background, so what the user
            // sees comes from the inflated layout and its two animations.
            setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            setHeight(ViewGroup.LayoutParams.FILL_PARENT);
            // Focusable so the edit box can take typing.
            setFocusable(true);
            ColorDrawable dw = new ColorDrawable(0x00000000);
            setBackgroundDrawable(dw);
            setOutsideTouchable(true);
            setContentView(view);
            // Shown from inside the constructor, before the grid and buttons are wired; the grid
            // fills in once the server reply arrives.
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();
            et = (EditText) view.findViewById(R.id.sell_id_size_size_et);
            mGridView = (GridView) view.findViewById(R.id.sell_id_size_size_gl);
            // The request runs asynchronously: on success each array element's "fsize" string is
            // appended and the grid gets a new adapter. A failed request only logs, and a JSON
            // error stops before the adapter is set, so the grid then shows only custom sizes once
            // any are added.
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.GET,
                    MyApp.SERVER + "/api/getSizeList",
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            LogUtils.i("responseInfo", responseInfo.result);
                            try {
                                JSONArray ja = new JSONArray(responseInfo.result);
                                for (int i = 0;i<ja.length();i++){
                                    JSONObject jo = (JSONObject) ja.get(i);

                                    mSizelist.add(jo.getString("fsize"));
                                    LogUtils.i("msizelistsize+",String.valueOf(mSizelist.size()));
                                    LogUtils.i("fsize",jo.getString("fsize").toString());
                                }
                                msizeAdapter = new SizeAdapter(SizeinventoryActivity.this,mSizelist);
                                mGridView.setAdapter(msizeAdapter);
                                LogUtils.i("sizelistsize",String.valueOf(mSizelist.size()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            LogUtils.i("responseInfo", "访问服务器失败");
                        }
                    });
            // Opening the popup starts a new size selection: the new checkboxes start unchecked,
            // which matches the empty map. Closing it without saving puts the saved one back, so
            // msizeboolean, which stays true once sizes have been saved, still matches the map.
            final HashMap<String, String> saved = new HashMap<String, String>(msizemap);
            // Cleared only after the snapshot is copied; the reverse order would leave nothing to
            // restore.
            msizemap.clear();
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    msizemap.clear();
                    msizemap.putAll(saved);
                }
            });
            Button addbtn = (Button) view.findViewById(R.id.sell_id_size_size_btn_add);
            Button cancelbtn = (Button) view.findViewById(R.id.sell_id_size_size_btn_cancel);
            Button savebtn = (Button) view.findViewById(R.id.sell_id_size_size_btn_save);
            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input only shows a toast; any other text, even one already listed, is
                    // appended and the grid rebuilt over the same list.
                    if (et.getText() != null && et.getText().length() != 0) {
                        mSizelist.add(et.getText().toString());
                        et.setText("");
                        msizeAdapter = new SizeAdapter(SizeinventoryActivity.this,mSizelist);
                        mGridView.setAdapter(msizeAdapter);
                    } else {
                        Toast.makeText(SizeinventoryActivity.this, "自定义尺码不能为空", Toast.LENGTH_LONG).show();
                    }
                }
            });
            cancelbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing runs the listener above, so ticks made in this session are thrown
                    // away and the last saved selection comes back.
                    dismiss();

                }
            });

            savebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Joins values with no separator for display, so S and M show as "SM" or "MS"
                    // depending on HashMap order.
                    String size = "";
                    Set set = msizemap.entrySet();

                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        Map.Entry me = (Map.Entry) it.next();
                        size += me.getValue();
                    }
                    // An empty map gives an empty string: a toast is shown and the popup stays
                    // open with the current ticks.
                    if (size != null && size.length() != 0) {
                        mSizetv.setVisibility(View.VISIBLE);
                        mSizetv.setText(size);
                        mSizeiv.setVisibility(View.GONE);
                        msizeboolean = true;
                        // The snapshot must be updated before dismiss(), because the dismiss
                        // listener copies it back into msizemap and would otherwise undo this
                        // save.
                        saved.clear();
                        saved.putAll(msizemap);
                        if(msizeboolean == true) {
                            LogUtils.i("bl_size:", "true");
                        } else {
                            LogUtils.i("bl_size:", "false");
                        }
                        // Called after msizeboolean is set so the list appears as soon as both
                        // parts are saved; when mcolorboolean is true, sizeinventory() has just
                        // built msizeinventoryAdapter, so the notify below never sees null.
                        sizeinventory();
                        if(mcolorboolean == true) {
                            msizeinventoryAdapter.notifyDataSetChanged();
                        }
                        dismiss();
                    } else {
                        Toast.makeText(SizeinventoryActivity.this, "选择不能为空", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    /**
     * 颜色自定义弹出窗口
     */
    public class ColorPopupWindows extends PopupWindow{
        /**
         * Same flow as SizePopupWindows, with colors fetched from the color endpoint under key
         * "fcolor" and the selection kept in mcolormap.
         */
        public List<String> mColorlist = new ArrayList<String>();
        EditText et;
        View view;
        public ColorPopupWindows(final Context mContext, final View parent) {
            view = View.inflate(mContext, R.layout.sell_size_color_popupwindow, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.photopicker_fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.photopicker_push_bottom_in_2));

            setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            setHeight(ViewGroup.LayoutParams.FILL_PARENT);
            setFocusable(true);
            ColorDrawable dw = new ColorDrawable(0x00000000);
            setBackgroundDrawable(dw);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();
            et = (EditText) view.findViewById(R.id.sell_id_size_et);
            mGridView = (GridView) view.findViewById(R.id.sell_id_size_gl);
            HttpUtils http = new HttpUtils();
            // On success each element's "fcolor" string is appended and the grid gets a new
            // ColorAdapter; a failure only logs, leaving the grid empty until a custom color is
            // added.
            http.send(HttpRequest.HttpMethod.GET,
                    MyApp.SERVER + "/api/getColorList",
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            LogUtils.i("responseInfo", responseInfo.result);
                            try {
                                JSONArray ja = new JSONArray(responseInfo.result);
                                for (int i = 0;i<ja.length();i++){
                                    JSONObject jo = (JSONObject) ja.get(i);

                                    mColorlist.add(jo.getString("fcolor"));
                                    LogUtils.i("mcolorlistsize+",String.valueOf(mColorlist.size()));
                                    LogUtils.i("fcolor",jo.getString("fcolor").toString());
                                }
                                mcolorAdapter = new ColorAdapter(SizeinventoryActivity.this,mColorlist);
                                mGridView.setAdapter(mcolorAdapter);
                                LogUtils.i("colorlistsize",String.valueOf(mColorlist.size()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            LogUtils.i("responseInfo", "访问服务器失败");
                        }
                    });
            // Opening the popup starts a new color selection: the new checkboxes start unchecked,
            // which matches the empty map. Closing it without saving puts the saved one back, so
            // mcolorboolean, which stays true once colors have been saved, still matches the map.
            final HashMap<String, String> saved = new HashMap<String, String>(mcolormap);
            // The snapshot is taken first so the dismiss listener can put the previous selection
            // back.
            mcolormap.clear();
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    mcolormap.clear();
                    mcolormap.putAll(saved);
                }
            });
            Button addbtn = (Button) view.findViewById(R.id.sell_id_size_btn_add);
            Button cancelbtn = (Button) view.findViewById(R.id.sell_id_size_btn_cancel);
            Button savebtn = (Button) view.findViewById(R.id.sell_id_size_btn_save);
            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blank input is refused with a toast; other text is appended and the grid
                    // rebuilt, keeping ticks because they live in mcolormap.
                    if (et.getText() != null && et.getText().length() != 0) {
                        mColorlist.add(et.getText().toString());
                        et.setText("");
                        mcolorAdapter = new ColorAdapter(SizeinventoryActivity.this,mColorlist);
                        mGridView.setAdapter(mcolorAdapter);
                    } else {
                        Toast.makeText(SizeinventoryActivity.this,"自定义颜色不能为空", Toast.LENGTH_LONG).show();
                    }
                }
            });
            cancelbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing here runs the dismiss listener, which restores the last saved
                    // colors.
                    dismiss();

                }
            });

            savebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Joins values with no separator, e.g. 红 and 蓝 show as "红蓝" or "蓝红" by HashMap
                    // order; an empty result shows a toast and keeps the popup open.
                    String color = "";
                    Set set = mcolormap.entrySet();

                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        Map.Entry me = (Map.Entry) it.next();
                        color += me.getValue();
                    }
                    if (color != null && color.length() != 0) {
                        mColortv.setVisibility(View.VISIBLE);
                        mColortv.setText(color);
                        mColoriv.setVisibility(View.GONE);
                        mcolorboolean = true;
                        // Must come before dismiss(), whose listener copies this snapshot back
                        // into mcolormap.
                        saved.clear();
                        saved.putAll(mcolormap);
                        // When msizeboolean is already true, this call has just created
                        // msizeinventoryAdapter, so the notify below has an adapter to act on.
                        sizeinventory();
                        if(msizeboolean == true) {
                            msizeinventoryAdapter.notifyDataSetChanged();
                        }
                        dismiss();
                    } else {
                        Toast.makeText(SizeinventoryActivity.this, "选择不能为空", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

}
