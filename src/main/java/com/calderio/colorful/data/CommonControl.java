/*
 * Holds the app's single list of device groups and the current selection, which is either one
 * group or one device address. The first two groups are made at construction and are never deleted
 * here; custom groups are appended with ever-increasing ids. Callers that send commands ask for
 * the selection's connected devices, which are filtered by state and reduced to one entry per
 * address.
 */
package com.calderio.colorful.data;

import com.calderio.colorful.R;
import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备组管理：第0组为扫描到的设备，第1组为最近连接的设备（最新的在前，一个地址一项），
 * 从第2组起为用户自定义组。命令发往当前选中的组或设备中已连接的设备。
 */
public class CommonControl {

    /**
     * Built when the class is first used, and it reads SmartLedApplication's Context, so the first
     * getInstance call must come after the application's onCreate.
     */
    private static final CommonControl instance = new CommonControl();

    private final List<DeviceGroupBean> deviceGroupBeanList = new ArrayList<>();
    /**
     * Ids start at 0 for the scan group and 1 for the recent group and are never reused after a
     * delete, so once a group is removed ids and list indices differ.
     */
    private int nextGroupId;
    // 选中的单个设备地址，为null时以选中的组为准
    private String selectDeviceAddress;

    private CommonControl() {
        deviceGroupBeanList.add(new DeviceGroupBean(SmartLedApplication.getContextObject().getString(R.string.string_group_scan), nextGroupId++, true));
        deviceGroupBeanList.add(new DeviceGroupBean(SmartLedApplication.getContextObject().getString(R.string.string_group_recent), nextGroupId++, false));
    }

    public static CommonControl getInstance() {
        return instance;
    }

    /**
     * Returns the live list itself, which adapters read directly.
     */
    public List<DeviceGroupBean> getDeviceGroupBeanList() {
        return deviceGroupBeanList;
    }

    public void addNewGroup(String name) {
        deviceGroupBeanList.add(new DeviceGroupBean(name, nextGroupId++, false));
    }

    public void renameGroup(int groupIndex, String name) {
        deviceGroupBeanList.get(groupIndex).setGroupName(name);
    }

    /**
     * Deletes the custom group with this id; the scan group is selected instead when it was the
     * selected one.
     */
    public void deleteDeviceGroup(int id) {
        // Starts at index 2, so the scan and recent groups can't be deleted; groups are matched by
        // id, not index.
        for (int i = 2; i < deviceGroupBeanList.size(); i++) {
            if (deviceGroupBeanList.get(i).getId() == id) {
                // remove returns the removed group, and its selected flag is checked so the
                // selection falls back to the scan group.
                if (deviceGroupBeanList.remove(i).isSelected()) {
                    setSelectGroup(0);
                }
                return;
            }
        }
    }

    public void deleteDevice(int groupIndex, int deviceIndex) {
        deviceGroupBeanList.get(groupIndex).getDeviceList().remove(deviceIndex);
    }

    /**
     * Adds bean to the group, at the front when addFirst is set; with unique set, an earlier entry
     * of the same address is removed first.
     */
    public void addNewControlBean(DeviceBean bean, int groupIndex, boolean addFirst, boolean unique) {
        List<DeviceBean> list = deviceGroupBeanList.get(groupIndex).getDeviceList();
        // Index of an existing bean with this address, or -1.
        int index = ListUtil.containsDeviceBean(list, bean.getAddress());
        if (unique && index != -1) {
            list.remove(index);
        }
        // The insert position is taken after any removal. With [A, B], adding a new A first and
        // unique removes A, giving [B], then inserts at 0 for [A, B]. Without unique, an address
        // can appear twice.
        list.add(addFirst ? 0 : list.size(), bean);
    }

    /**
     * Adds each picked device once to the group, as a bean of its own with the same state.
     */
    public void addNewControlBean(List<DeviceBean> beans, int groupIndex) {
        List<DeviceBean> list = deviceGroupBeanList.get(groupIndex).getDeviceList();
        for (DeviceBean bean : beans) {
            // Clears the selected flag on every given bean, whether or not it is added.
            bean.setSelected(false);
            if (ListUtil.containsDeviceBean(list, bean.getAddress()) == -1) {
                // Adds a new bean, so the group's entry and the original change independently;
                // only address, name, state and the confirmed flag carry over, and the rest start
                // at their defaults.
                DeviceBean copy = new DeviceBean(bean.getAddress(), bean.getDeviceName(), bean.getState());
                copy.setConfirmConnected(bean.isConfirmConnected());
                list.add(copy);
            }
        }
    }

    public void setSelectGroup(int groupIndex) {
        // Choosing a group drops any device selection, and choosing a device below clears all
        // group flags, so these two calls leave only one kind of selection at a time.
        selectDeviceAddress = null;
        for (int i = 0; i < deviceGroupBeanList.size(); i++) {
            deviceGroupBeanList.get(i).setSelected(i == groupIndex);
        }
    }

    public void setSelectDevice(String address) {
        selectDeviceAddress = address;
        for (DeviceGroupBean group : deviceGroupBeanList) {
            group.setSelected(false);
        }
    }

    public String getSelectDeviceAddress() {
        return selectDeviceAddress;
    }

    public List<String> getSelectConnectedAddressList() {
        List<String> list = new ArrayList<>();
        for (DeviceBean bean : getSelectConnectedDevices()) {
            list.add(bean.getAddress());
        }
        return list;
    }

    public List<String> getSelectConnectedDeviceNameList() {
        List<String> list = new ArrayList<>();
        for (DeviceBean bean : getSelectConnectedDevices()) {
            list.add(bean.getDeviceName());
        }
        return list;
    }

    public List<String> getConnectedAddressList(int groupIndex) {
        List<String> list = new ArrayList<>();
        for (DeviceBean bean : connected(deviceGroupBeanList.get(groupIndex).getDeviceList())) {
            list.add(bean.getAddress());
        }
        return list;
    }

    /**
     * @return 选中的已连接设备中的第一个，没有时为null
     */
    public DeviceBean getFirstDevice() {
        List<DeviceBean> list = getSelectConnectedDevices();
        return list.isEmpty() ? null : list.get(0);
    }

    private List<DeviceBean> getSelectConnectedDevices() {
        if (selectDeviceAddress != null) {
            List<DeviceBean> same = ListUtil.findInGroupBeanList(selectDeviceAddress);
            // Only the first bean found for the address counts; subList is skipped on an empty
            // list.
            return connected(same.isEmpty() ? same : same.subList(0, 1));
        }
        // The first selected group wins; with none selected, the result is empty.
        for (DeviceGroupBean group : deviceGroupBeanList) {
            if (group.isSelected()) {
                return connected(group.getDeviceList());
            }
        }
        return new ArrayList<>();
    }

    /**
     * 已连接的设备，每个地址一项
     */
    private List<DeviceBean> connected(List<DeviceBean> beans) {
        List<DeviceBean> list = new ArrayList<>();
        for (DeviceBean bean : beans) {
            // Keeps the first connected bean for each address: [A connected, B connecting, A
            // connected] gives [A].
            if (bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && ListUtil.containsDeviceBean(list, bean.getAddress()) == -1) {
                list.add(bean);
            }
        }
        return list;
    }
}
