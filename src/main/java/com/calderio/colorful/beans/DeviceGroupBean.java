/*
 * Holds one named group of devices with an id, a selected flag and an on flag. There is no setter
 * for the device list, so devices are added by changing the list that getDeviceList returns.
 */
package com.calderio.colorful.beans;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroupBean {

    private String groupName;
    private List<DeviceBean> deviceList;
    private int id;
    private boolean selected ;
    private boolean on ;

    /**
     * Copies id, name and both flags from the other group but starts a new empty device list, so
     * the copy holds none of the source's devices and later changes to either list stay separate.
     */
    public DeviceGroupBean(DeviceGroupBean bean) {
        this.id = bean.getId();
        this.groupName = bean.getGroupName();
        this.deviceList = new ArrayList<>();
        this.selected = bean.isSelected();
        this.on = bean.isOn();
    }

    /**
     * The on flag is not set here and stays false.
     */
    public DeviceGroupBean(String groupName, int id, boolean selected) {
        this.id = id;
        this.groupName = groupName;
        this.deviceList = new ArrayList<>();
        this.selected = selected;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getId() {
        return id;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
