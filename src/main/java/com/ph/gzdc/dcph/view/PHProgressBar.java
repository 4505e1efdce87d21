/*
 * Draws a horizontal bar with rounded ends. A grey track fills the whole view, and a green part,
 * starting from the left, covers the share given by num divided by sum. The view redraws itself
 * when setParameter is called.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PHProgressBar extends View {
	
	// 填充商品参数
	private int num = 0;
	/**
	 * Starts at 1 so onDraw can divide before setParameter is called. A sum of 0 draws a full bar.
	 */
	private int sum = 1;

	// 前景[左侧]色
	private int foreColor = Color.rgb(1, 212, 143);
	// 背景[右侧]色
	private int backColor = Color.rgb(213, 213, 213);

	// 画笔
	private Paint mPaint;

	public PHProgressBar(Context context) {
		super(context);
		init();
	}

	public PHProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PHProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint();
	}

	/**
	 * invalidate schedules onDraw with the new ratio.
	 */
	public void setParameter(int num, int sum) {
		this.num = num;
		this.sum = sum;
		invalidate();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}



	@Override
	protected void onDraw(Canvas canvas) {
		//半径
		float roundR = this.getMeasuredHeight() / 2;

		RectF rect = new RectF();
		rect.set(0, 0, this.getMeasuredWidth(), getMeasuredHeight());
		
		// 画背景部分无论如何一定需要
		mPaint.setColor(backColor);
		canvas.drawRoundRect(rect, roundR, roundR, mPaint);
		// A num larger than sum is clamped and written back to the field, so the bar never draws
		// past full.
		if (num > sum) {
			num = sum;
		}
		// 根据数量比按比例绘制前景部分
		int foreWidth = sum == 0 ? this.getMeasuredWidth() : this.getMeasuredWidth() * num / sum;
		
		rect.set(0, 0, foreWidth, getMeasuredHeight());
		mPaint.setColor(foreColor);
		canvas.drawRoundRect(rect, roundR, roundR, mPaint);
	}

}
