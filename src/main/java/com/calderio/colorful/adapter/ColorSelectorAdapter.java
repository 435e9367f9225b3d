package com.calderio.colorful.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.calderio.colorful.R;
import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.views.ColorSelector;

/**
 * Several instances may exist at once. The static selectColorType and selectorAdapter track which
 * one holds the active selection.
 */
public class ColorSelectorAdapter extends ColorSelector {

	/***选择默认颜色*/
	public static final int COLOR_DEFAULT = 1;
	/***选择自定义颜色*/
	public static final int COLOR_CUSTOMIZED = 2;
	/***选择颜色温度*/
	public static final int COLOR_TEMPERATURE_INDEX = 4;
	/***选择单色*/
	public static final int SINGLE_COLOR_INDEX = 5;
	
	
	/***颜色选择器显示个数*/
	private static final int COLOR_SELECTOR_NUMBER = 6;
	
	
	/***默认颜色*/
	private static final int[] DefaultColor={
		Color.YELLOW,
		Color.WHITE,
		Color.CYAN,
		Color.RED,
		Color.GREEN,
		Color.BLUE
	};
	
	
	/***自定义颜色*/
	private static final int[] CustomizedColor=new int[]{
		0xFF62C16F,
		0xFFEE00F5,
		0xFF54A8F1,
		0xFF7848FD,
		0xFFFFFD7C,
		0xFFCDCDCD
	};
	
	
	/***自定义颜色坐标*/
	private static final Point[] CustomizedPoint = new Point[COLOR_SELECTOR_NUMBER];
	
	
	/***色环角度 */
	private static final double[] CustomizedDegree=new double[]{
		0,
		0,
		0,
		0,
		0,
		6.28
	};
	
	private static ColorSelectorAdapter selectorAdapter;
	
	/***当前选择的颜色模式（此颜色模式是指COLOR_DEFAULT还是COLOR_CUSTOMIZED）*/
	private static int selectColorType = COLOR_CUSTOMIZED;
	
	
	/***
	 * 颜色选择器使用类型
	 * <ul>
	 * <li>等于{@link #COLOR_DEFAULT}，表示此选择器显示默认颜色</li>
	 * <li>等于{@link #COLOR_CUSTOMIZED}，表示此选择器显示自定义颜色</li>
	 * </ul>
	 */
	private int colorType = COLOR_DEFAULT;

	
	
	/**
	 * Returns 0 for an unknown colorType. The index must be below 6.
	 */
	public static int getColor(int colorType,int index){
		int color = 0;
		
		
		switch (colorType) {
		case COLOR_DEFAULT:
			color =DefaultColor[index]; 
			break;
		case COLOR_CUSTOMIZED:
			// Stored custom colours are read on each call, with CustomizedColor passed as the
			// fallback list.
			color = CurrentModeBean.getCustomColors(SmartLedApplication.getContextObject(),CustomizedColor)[index];
			break;

		default:
			break;
		}
		
		return color;
	}

	public static int getSelectColorType() {
		return selectColorType;
	}



	public ColorSelectorAdapter(Context context) {
		super(context);
	}
	
	public ColorSelectorAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.color_selector);
		colorType = ta.getInteger(0, COLOR_DEFAULT);
		ta.recycle();
		
		if(colorType == COLOR_CUSTOMIZED){
			// The customized instance becomes the active selector at construction, matching the
			// static default COLOR_CUSTOMIZED.
			selectorAdapter = this;
			selectColorType = COLOR_CUSTOMIZED;
			// Stored degrees are read in now, so the first setColor saves them and not the defaults.
			getCustomizedDegree(0);
			showSelectHint();
			showTextHint(COLOR_TEMPERATURE_INDEX,"CCT", android.R.color.holo_orange_dark);
			showTextHint(SINGLE_COLOR_INDEX,"W", android.R.color.white);
		}
	}

	@Override
	protected void onSelect(View v, int index) {
 		// When selection moves to a selector of the other type, the previous one's hint is hidden.
 		// This assumes selectorAdapter is still set at that point.
 		if(this.colorType != selectColorType){
			selectorAdapter.hideSelectHint();
			selectorAdapter = this;
			selectColorType = this.colorType;
		}
	}

	@Override
	protected boolean getColor(int[] color) {
		// The length of color must not exceed 6, the size of the colour tables.
		for(int i=0;i<color.length;i++){
			switch (colorType) {
			case COLOR_DEFAULT:
				color[i]=DefaultColor[i];
				break;
			case COLOR_CUSTOMIZED:
				color[i]=CurrentModeBean.getCustomColors(SmartLedApplication.getContextObject(),CustomizedColor)[i];
				break;
			}
		}

		return true;
	}
	
	/***
	 * 获取当前选择器（{@link ColorSelectorAdapter}对象）的颜色类型
	 * @return 颜色类型。等于{@link #COLOR_DEFAULT}，表示此选择器显示默认颜色；等于{@link #COLOR_CUSTOMIZED}，表示此选择器显示自定义颜色。
	 */
	public int getColorType(){
		return this.colorType;
	}
	
	
	/***
	 * 获取当前选择的色环角度。
	 * @param index 角度的索引
	 * @return 此函数返回当前选中的自定义颜色对应的色环角度。单位为：弧度
	 */
	public double getCustomizedDegree(int index){
		double[] _customizedDegree= CurrentModeBean.getCustomDegree(SmartLedApplication.getContextObject());
		// Stored degrees overwrite the shared static array in place, so the stored array must not
		// be longer than 6.
		System.arraycopy(_customizedDegree, 0, CustomizedDegree, 0, _customizedDegree.length);
		return CustomizedDegree[index];
	}
	
	/***
	 * 获取当前选择的定点位置。
	 * @param index 定点的索引
	 * @return 此函数返回当前选中的自定义颜色对应的色环的触摸点。
	 */
	public Point getCustomizedPoint(int index){
		return CustomizedPoint[index];
	}
	
	/***
	 * 设置选中的颜色。<br/>
	 * <b>注意：</b>只有当此颜色选择器是显示自定义颜色的时候才会成功。当<code>colorType</code>等于<code>COLOR_DEFAULT</code>时，调用此函数不会产生任何结果。
	 * @param index 要设置的颜色的索引
	 * @param color 要设置的颜色值
	 * @param degree 自定义颜色的色环角度，单位是：弧度
	 * @param point 定点位置
	 * @see #setSelectColor(int)
	 * @see com.calderio.colorful.views.ColorSelector#setColor(int, int)
	 */
	public void setColor(int index,int color,double degree,Point point){
		//如果当前类型为自定义颜色，才能进行修改
		if(colorType == COLOR_CUSTOMIZED){
			super.setColor(index, color);
			CustomizedDegree[index] = degree;
			// Points are held only in memory, while degrees are persisted through saveDegree.
			CustomizedPoint[index] = point;
			saveDegree();
		}
	}
	
	/***
	 * 设置当前选中的颜色。<br/>
	 * <b>注意：</b>只有当此颜色选择器是显示自定义颜色的时候才会成功。当<code>colorType</code>等于<code>COLOR_DEFAULT</code>时，调用此函数不会产生任何结果。
	 * @param color 要设置的颜色值
	 * @see #setColor(int, int, double, Point)
	 * @see com.calderio.colorful.views.ColorSelector#setColor(int, int)
	 */
	public void setSelectColor(int color){
		int _select = getSelect();
		// This keeps the current degree and point and replaces only the colour.
		setColor(_select,color,CustomizedDegree[_select],CustomizedPoint[_select]);
	}
	
	/***
	 * 设置当前选中的颜色。<br/>
	 * <b>注意：</b>只有当此颜色选择器是显示自定义颜色的时候才会成功。当<code>colorType</code>等于<code>COLOR_DEFAULT</code>时，调用此函数不会产生任何结果。
	 * @param color 要设置的颜色值
	 * @param degree 自定义颜色的色环角度，单位是：弧度
	 * @param point 定点位置
	 * @see #setColor(int, int, double, Point)
	 * @see com.calderio.colorful.views.ColorSelector#setColor(int, int)
	 */
	public void setSelectColor(int color,double degree,Point point){
		setColor(getSelect(), color, degree, point);
	}
	
	private void saveDegree(){
		CurrentModeBean.saveCustomDegree(SmartLedApplication.getContextObject(),CustomizedDegree);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the active instance clears the static reference, so a newer selector stays active.
		if(selectorAdapter == this) selectorAdapter=null;
	}
}
