/*
 * Runs a franchise application screen. It asks the server whether the current user already has an
 * application, then shows either the application form or the stored application details. isjiamen
 * posts the user id to brandJoined: a code of 0 reveals the form, and any other code fills the
 * detail labels through settext. Submitting, by the button or by the Done key on the address
 * field, goes through jiamen's checks to jia. jia posts the form to saveBrandJoined with the type
 * chosen in the radio group, then re-queries the status. The type field and the user id from MyApp
 * are the state shared by these steps.
 */
package com.ph.gzdc.dcph.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Label of the checked radio button, sent as ftype. The default matches the button checked in
     * init, and 自有品牌 is the one type for which a brand name is sent and displayed.
     */
    private String type = "自有品牌";
    private MyApp myApp;
    private ScrollView mjiamen;
    private TextView mbrandNamew;
    private EditText mbrandNamewet;
    private EditText mapplicantet;

    private EditText mstoresNumberet;
    private EditText mphoneet;
    private EditText memailet;
    private EditText madresset;
    private TextView mtext;
    private TextView textView2;
    private TextView textViewtype;
    private TextView textViewe;
    private TextView textViewp;
    private TextView textViewa;
    private Activity mActivity;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both refresh layouts report to onRefresh; only swipeRefreshLayout is shown or hidden along
     * with the form.
     */
    SwipeRefreshLayout swipeRefreshLayout2;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    //加载布局
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // Set here because init, run from onViewCreated, calls isjiamen, which reads the user id
        // from myApp.
        myApp = (MyApp) mActivity.getApplication();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //加载控件视图
    private void init(View view) {
        TextView tv = (TextView) view.findViewById(R.id.title_tv);
        tv.setText("加盟");
        tv.setVisibility(View.VISIBLE);
        // The status request starts before the views below are looked up; its callback touches
        // them only when the response arrives.
        isjiamen();
        //下拉刷新设置
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_jia_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout2 = (SwipeRefreshLayout) view.findViewById(R.id.id_jia_refresh2);
        swipeRefreshLayout2.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout2.setOnRefreshListener(this);
        mjiamen = (ScrollView) view.findViewById(R.id.jiamen_rel);
        mbrandNamew = (TextView) view.findViewById(R.id.textView3);
        mtext = (TextView) view.findViewById(R.id.text);
        textView2 = (TextView) view.findViewById(R.id.textView2);
        textViewtype = (TextView) view.findViewById(R.id.textViewtype);
        textViewe = (TextView) view.findViewById(R.id.textViewe);
        textViewp = (TextView) view.findViewById(R.id.textViewp);
        textViewa = (TextView) view.findViewById(R.id.textViewa);
        mbrandNamewet = (EditText) view.findViewById(R.id.editText2);
        mapplicantet = (EditText) view.findViewById(R.id.id_jia_fapplicant_et);
        mstoresNumberet = (EditText) view.findViewById(R.id.id_jia_fstoresNumber_et);
        mphoneet = (EditText) view.findViewById(R.id.id_jia_fphone_et);
        memailet = (EditText) view.findViewById(R.id.id_jia_femail_et);
        madresset = (EditText) view.findViewById(R.id.id_jia_fadress_et);
        madresset.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the address field submits just like the button. Returning false leaves
                // the event unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    jiamen();
                }
                return false;
            }
        });
        RadioGroup mtypegroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        RadioButton mzigbtn = (RadioButton) view.findViewById(R.id.radioButton_zi);
        // Checked before the listener is attached, so onCheckedChanged is not called for it and
        // type keeps its initial value.
        mzigbtn.setChecked(true);
        mtypegroup.setOnCheckedChangeListener(this);
        Button mjiabtn = (Button) view.findViewById(R.id.id_jia_Btn);
        mjiabtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jiamen();
            }
        });
    }

    private void jiamen() {
        //获取输入框中内容
        String fbrandName = mbrandNamewet.getText().toString();
        String fapplicant = mapplicantet.getText().toString();
        String fstoresNumber = mstoresNumberet.getText().toString();
        String fphone = mphoneet.getText().toString();
        String femail = memailet.getText().toString();
        String fadress = madresset.getText().toString();


        // The brand name is not part of the empty check; it is only sent when the type is 自有品牌.
        // The checks run in order, so only the first failing one is reported.
        if (fapplicant.length() == 0 || fstoresNumber.length() == 0 || fphone.length() == 0 || femail.length() == 0 || fadress.length() == 0) {
            Toast.makeText(mActivity, "请完善审核资料", Toast.LENGTH_LONG).show();
        } else if (!CommonUtils.isMobileNum(fphone)) {
            Toast.makeText(mActivity, "手机号码格式错误", Toast.LENGTH_LONG).show();
        } else if (!CommonUtils.isEmail(femail)) {
            Toast.makeText(mActivity, "电子邮箱格式错误", Toast.LENGTH_LONG).show();
        } else {
            jia(fbrandName, fapplicant, fstoresNumber, fphone, femail, fadress);

        }

    }

    private void isjiamen() {
        //获取参数对象
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/brandJoined",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("responseInfo", responseInfo.result);
                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            int code = jo.getInt("code");
                            // Code 0 means no application is on record, so the form is shown. Any
                            // other code shows the server message and the record under obj.
                            switch (code) {
                                case 0:
                                    mjiamen.setVisibility(View.VISIBLE);
                                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    mtext.setText(jo.getString("baseMsg"));
                                    // A reply with a nonzero code but no obj throws JSONException
                                    // here, after the message has already been set.
                                    JSONObject obj = jo.getJSONObject("obj");
                                    settext(obj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        //失败时提醒.
                        Toast.makeText(mActivity, "连接服务器失败:" + s, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void settext(JSONObject obj) {
        // Showing details hides the form and its refresh layout, the reverse of the code 0 case in
        // isjiamen.
        mjiamen.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        try {
            textView2.setText(getString(R.string.applicant) + obj.getString("fapplicant"));
            // The brand name line is appended only for the own-brand type. For example, ftype 加入拼盟
            // leaves textView2 with the applicant line alone.
            if (obj.getString("ftype").equals("自有品牌")) {
                textView2.append("\n\n自有品牌：" + obj.getString("fbrandName"));
            }

            textViewtype.setText(getString(R.string.type) + obj.getString("ftype"));
            textViewe.setText(getString(R.string.email) + obj.getString("femail"));
            textViewp.setText(getString(R.string.phonenum) + obj.getString("fphone"));
            textViewa.setText(getString(R.string.address) + obj.getString("fadress"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void jia(final String fbrandName, String fapplicant, String fstoresNumber, String fphone, String femail, String fadress) {
        //获取参数对象
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();

        // fuserId identifies the current user. type comes from the radio group, so switching types
        // changes which fields are sent.
        params.addBodyParameter("fuserId", myApp.getFid());
        params.addBodyParameter("ftype", type);
        // The brand name is left out for other types even if the hidden field still holds text.
        if (type.equals("自有品牌")) {
            params.addBodyParameter("fbrandName", fbrandName);
        }
        params.addBodyParameter("fapplicant", fapplicant);
        params.addBodyParameter("fstoresNumber", fstoresNumber);
        params.addBodyParameter("fphone", fphone);
        params.addBodyParameter("femail", femail);
        params.addBodyParameter("fadress", fadress);
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/saveBrandJoined",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("responseInfo", responseInfo.result);
                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            JSONObject obj = jo.getJSONObject("obj");
                            // fstatus decides the display: -1 and 1 show the returned record, 0
                            // shows only the message, and any other value skips the switch. Each
                            // case also re-runs isjiamen, whose reply redraws the screen again
                            // when it arrives.
                            int fstatus = obj.getInt("fstatus");

                            switch (fstatus) {
                                case -1:
                                    isjiamen();
                                    mtext.setText(jo.getString("baseMsg"));
                                    settext(obj);
                                    break;
                                case 0:
                                    isjiamen();
                                    mtext.setText(jo.getString("baseMsg"));
                                    break;
                                case 1:
                                    isjiamen();
                                    mtext.setText(jo.getString("baseMsg"));
                                    settext(obj);
                                    break;
                            }
                            // The server message is toasted whatever the status, once parsing has
                            // succeeded.
                            Toast.makeText(mActivity, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mActivity, "数据解析失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        //失败时提醒.
                        Toast.makeText(mActivity, "连接服务器失败:" + s, Toast.LENGTH_LONG).show();
                    }
                });

    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int radioButtonId = group.getCheckedRadioButtonId();

        //根据ID获取RadioButton的实例
        RadioButton rb = (RadioButton) mActivity.findViewById(radioButtonId);
        type = rb.getText().toString();

        // The 加入拼盟 type has no brand, so its label and input are hidden; any other type shows them
        // again.
        if (type.equals("加入拼盟")) {
            mbrandNamew.setVisibility(View.GONE);
            mbrandNamewet.setVisibility(View.GONE);
        } else {
            mbrandNamew.setVisibility(View.VISIBLE);
            mbrandNamewet.setVisibility(View.VISIBLE);
        }
        LogUtils.i("typetypetype", type);

    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // Re-queries the status. Both spinners stop at once rather than when the reply arrives.
        isjiamen();
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout2.setRefreshing(false);
    }
}
