/*
 * Shows a list of DeviceBean entries, each with a number, name, address and checkbox. Selection
 * state is kept in the beans themselves. Checkbox clicks write back to the bean, and
 * getDeviceSelect and getDeviceSelectCount read it from there.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class DevicePickerAdapter extends ArrayAdapter{

	private List<DeviceBean> deviceList;
	private LayoutInflater inflater;
	
	public DevicePickerAdapter(Context context, int resource,List<DeviceBean> devices) {
		// The superclass gets no items, so the getCount and getItem overrides are what feed the
		// list from deviceList.
		super(context, resource);
		this.deviceList = devices;
		inflater = LayoutInflater.from(context);
	}
	
	private static class ViewHolder{
		private TextView index;
		private TextView name;
		private TextView address;
		private CheckBox picker;
	}
	
	@Override
	public int getCount() {
		return deviceList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}
	
	public List<Boolean> getDeviceSelect(){
		List<Boolean> list = new ArrayList<Boolean>();
		for(DeviceBean bean:deviceList){
			list.add(bean.isSelected());
		}
		return list;
	}
	
	/**
	 * Counts true flags, for example [true,false,true] gives 2.
	 */
	public int getDeviceSelectCount(){
		int selectCount = 0;
		for(Boolean b:getDeviceSelect()){
			if(b)
				selectCount++;
		}
		return selectCount;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflates a row only when no recycled view is given and caches its child views in a
		// ViewHolder tag, so reused rows skip findViewById.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.newgroup_pick_item, parent, false);
			holder = new ViewHolder();
			holder.index = convertView.findViewById(R.id.id_tv_pick_index);
			holder.name = convertView.findViewById(R.id.id_tv_pick_name);
			holder.address = convertView.findViewById(R.id.id_tv_pick_address);
			holder.picker = convertView.findViewById(R.id.id_cb_pick);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.index.setText((position+1)+".");
		holder.name.setText(deviceList.get(position).getDeviceName());
		holder.address.setText(deviceList.get(position).getAddress());
		// The position is stored in the checkbox tag on every bind, because a recycled view may
		// now show a different device.
		holder.picker.setTag(position);
		// A click listener is used rather than a change listener, so the setChecked call on the
		// next line during binding does not overwrite the bean's selection.
		holder.picker.setOnClickListener(v -> updateDeviceSelected(v));
		holder.picker.setChecked(deviceList.get(position).isSelected());
		
		return convertView;
	}
	
	/***
	 * 更新设备选择状态
	 * @param v 被点击的CheckBox，其tag为设备位置
	 */
	private void updateDeviceSelected(View v){
		CheckBox box = (CheckBox) v;
		int pos = (Integer)box.getTag();
		// By the time the click listener runs, the checkbox has already toggled, so isChecked
		// holds the new state.
		deviceList.get(pos).setSelected(box.isChecked());
	}
	
	
	
}
