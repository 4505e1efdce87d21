/*
 * Shows a sales chart for the current supplier, with columns for quantity and a line for amount
 * over up to seven points, filled from the server. onCreate registers the activity and calls init.
 * init wires the back button and chart, sends the POST to /api/getSalesStatistics, and draws the
 * chart once with all-zero values. When the response arrives, onSuccess writes row 1 of sales and
 * number, appends x-axis labels, then calls generateData again to rebuild the combined data from
 * those shared arrays. Touching a column or point shows its value in a toast.
 */
package com.ph.gzdc.dcph.sell_client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.ComboLineColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售分析界面
 */
public class AnalyzeActivity extends Activity{
	private ComboLineColumnChartView chart;
	/**
	 * These sizes fix the dimensions of the sales and number arrays, and numberOfPoints also caps
	 * how many server entries are read.
	 */
	private int maxNumberOfLines = 4;
	private int numberOfPoints = 7;

	/**
	 * Holds one label per entry read, with indices 0 to 6 matching the point and column positions.
	 */
	List<AxisValue> mAxisValues = new ArrayList<AxisValue>();	//日期
	/**
	 * Only row 1 of this array and of number is written by initdate and read by the chart
	 * builders, so the other rows stay zero.
	 */
	float[][] sales = new float[maxNumberOfLines][numberOfPoints];	//销售总金额
	float[][] number = new float[maxNumberOfLines][numberOfPoints];	//销售总数量

	/**
	 * These display flags are read by generateData and generateLineData and are not changed
	 * anywhere in this class.
	 */
	boolean hasAxes = true;
	boolean hasAxesNames = true;
	boolean hasPoints = true;
	boolean hasLines = true;
	boolean isCubic = false;
	boolean hasLabels = true;
	private MyApp myApp;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sell_activity_analyze);
		// myApp must be set before init, because initdate reads the supplier id from it.
		myApp = (MyApp)getApplication();
		AppManager.getAppManager().addActivity(this);
		init();
		initevent();
	}

	private void initevent() {

	}

	private void init() {
		TextView titleTv= (TextView) findViewById(R.id.back_txt);
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText("销售分析");
		final ImageView backbtn = (ImageView) findViewById(R.id.back_img);
		backbtn.setImageResource(R.drawable.icon_back);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		chart = (ComboLineColumnChartView) findViewById(R.id.chart);
		chart.setOnValueTouchListener(new ValueTouchListener());
		// The request is asynchronous, so generateData first draws with all-zero values and an
		// empty label list, and the response triggers a redraw.
		initdate();
		generateData();
	}

	private void generateData() {
		ComboLineColumnChartData data = new ComboLineColumnChartData(generateColumnData(), generateLineData());
		if (hasAxes) {
			Axis axisX = new Axis();
			Axis axisY = new Axis().setHasLines(true);
			if (hasAxesNames) {
				axisX.setName("日期");
				axisX.setTextSize(8);
				// The axis receives the mAxisValues list itself, which onSuccess appends to before
				// redrawing.
				axisX.setValues(mAxisValues);
				axisY.setName("销售金额和数量");
				axisX.setTextColor(getResources().getColor(R.color.black));
				axisY.setTextColor(getResources().getColor(R.color.black));
			}
			data.setAxisXBottom(axisX);
			data.setAxisYLeft(axisY);
		} else {
			data.setAxisXBottom(null);
			data.setAxisYLeft(null);
		}
		chart.setComboLineColumnChartData(data);
	}

	/**
	 * 该方法用于生成图表的销售总金额（折线图）
	 */
	private LineChartData generateLineData() {
		List<Line> lines = new ArrayList<Line>();
		// With maxNumberOfLines = 4 the loop runs only for i = 1, giving one line coloured
		// ChartUtils.COLORS[1], which is the row onSuccess fills.
		for (int i = 1; i < maxNumberOfLines-2; ++i) {
			List<PointValue> values = new ArrayList<PointValue>();
			for (int j = 0; j < numberOfPoints; ++j) {
				// x is the point index 0 to 6, lining up with the AxisValue indices used for the
				// labels.
				values.add(new PointValue(j, sales[i][j]));
			}
			Line line = new Line(values);
			line.setColor(ChartUtils.COLORS[i]);
			line.setCubic(isCubic);
			line.setHasLabels(hasLabels);
			line.setHasLines(hasLines);
			line.setHasPoints(hasPoints);
			lines.add(line);
		}
		LineChartData lineChardata = new LineChartData(lines);
		return lineChardata;
	}

	/**
	 * 该方法用于生成图表的销售总数量（柱状图）
	 */
	private ColumnChartData generateColumnData() {
		int numSubcolumns = 1;
		// Seven columns of one subcolumn each, all taken from row 1 of number; numColumns has the
		// same value as numberOfPoints.
		int numColumns = 7;
		List<Column> columns = new ArrayList<Column>();
		List<SubcolumnValue> values;
		for (int i = 0; i < numColumns; ++i) {
			values = new ArrayList<SubcolumnValue>();
			for (int j = 0; j < numSubcolumns; ++j) {
				values.add(new SubcolumnValue(number[1][i], ChartUtils.COLOR_GREEN));
			}
			columns.add(new Column(values));
		}
		ColumnChartData columnData = new ColumnChartData(columns);
		return columnData;
	}

	private void initdate() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("supplierId",myApp.getFsupplierid());
		// The response must hold a data array of objects whose sales, number and time fields are
		// read as strings.
		http.send(HttpRequest.HttpMethod.POST,
				MyApp.SERVER + "/api/getSalesStatistics", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i("responseInfo", responseInfo.result);
						try {
							JSONObject jo = new JSONObject(responseInfo.result);
							JSONArray ja = jo.getJSONArray("data");
							// Reading stops at 7 entries even if the array is longer; with fewer
							// entries, the remaining slots keep their previous values.
							for (int i = 0; i < ja.length() && i < numberOfPoints; i++) {
								JSONObject joo = (JSONObject) ja.get(i);
								sales[1][i]=Float.valueOf(joo.getString("sales"));
								number[1][i]=Float.valueOf(joo.getString("number"));
								// The label is the time string without its first five characters.
								mAxisValues.add(new AxisValue(i).setLabel(joo.getString("time").substring(5)));
								LogUtils.i("aaaaaa",joo.getString("time").substring(5));
							}
							// If a JSONException is thrown partway, the entries already read stay
							// in the arrays, but the chart is not redrawn.
							generateData();
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(AnalyzeActivity.this, "无法连接服务器，请检查网络连接", Toast.LENGTH_LONG).show();
					}
				});
	}

	private class ValueTouchListener implements ComboLineColumnChartOnValueSelectListener {
		@Override
		public void onColumnValueSelected(int columnIndex,int subColumnIndex, SubcolumnValue value) {
			// Columns carry quantities, so the toast reports the sold count; the line handler
			// below reports amounts.
			Toast.makeText(AnalyzeActivity.this,
					"商品销量: " + value.getValue(), Toast.LENGTH_SHORT).show();
		}
		public void onValueDeselected() {
		}
		@Override
		public void onPointValueSelected(int p, int arg1, PointValue value) {
			Toast.makeText(AnalyzeActivity.this,
					"销售金额: " +  value.getY(), Toast.LENGTH_SHORT).show();
		}
	}
}
