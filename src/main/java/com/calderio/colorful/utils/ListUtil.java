package com.calderio.colorful.utils;

import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.constants.Global;
import com.calderio.colorful.data.CommonControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Look-ups over device lists and device names.
 */
public class ListUtil {

    /**
     * @return 该地址在列表中的位置，不存在时为-1
     */
    public static int containsDeviceBean(List<DeviceBean> list, String address) {
        // Returns the first match. The comparison is case-sensitive, and each bean's address must
        // be non-null.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return 所有组中该地址的设备
     */
    public static List<DeviceBean> findInGroupBeanList(String address) {
        // The same address can sit in several groups, giving one bean per group. The list is empty
        // when the address is in none.
        List<DeviceBean> list = new ArrayList<>();
        for (DeviceGroupBean group : CommonControl.getInstance().getDeviceGroupBeanList()) {
            for (DeviceBean bean : group.getDeviceList()) {
                if (bean.getAddress().equals(address)) {
                    list.add(bean);
                }
            }
        }
        return list;
    }

    /**
     * A controller supports the built-in scenes when its model code, the part of its name after
     * Global.NAME_FILTER, contains 'S'.
     */
    public static boolean isContainsBuiltInScene(List<String> names) {
        return containsModelFeature(names, 'S');
    }

    /**
     * A controller has an external microphone when its model code contains 'M'.
     */
    public static boolean isContainsSupportedMic(List<String> names) {
        return containsModelFeature(names, 'M');
    }

    private static boolean containsModelFeature(List<String> names, char feature) {
        for (String name : names) {
            // Null names and names without the prefix are skipped. The letter is searched for only
            // after the prefix and is case-sensitive. One matching name is enough, and an empty
            // list gives false.
            if (name != null && name.startsWith(Global.NAME_FILTER) && name.indexOf(feature, Global.NAME_FILTER.length()) != -1) {
                return true;
            }
        }
        return false;
    }
}
