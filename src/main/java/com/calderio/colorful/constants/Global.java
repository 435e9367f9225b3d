/*
 * Shared string constants: the shared preferences file name, named keys, a device-name prefix for
 * filtering scan results, privacy policy pages and a skin key.
 */
package com.calderio.colorful.constants;

public interface Global {
    // 项目偏好设置表项
    String SharedPreferencesKey = "SmartLedApp";
    // 用户自定义颜色列表
    String CUSTOM_COLOR_LIST = "custom_color_list";
    // 用户自定义调光列表
    String CUSTOM_DEGREE_LIST = "custom_degree_list";
    /**
     * Interface fields are implicitly public static final, so every caller reads the same fixed
     * values.
     */
    String IS_AUTO_CONNECT = "is_auto_connect";
    String FIRST_ENTER = "first_enter";
    // 第一次进入公告界面
    String FIST_BULLETIN = "first_bulletin";
    // 搜索名称过滤
    String NAME_FILTER = "MELK-";
    // 隐私声明链接
    String COMMON_PRIVACY_POLICY = "http://vendor-one.example/download/PrivacyPolicy/";
    /**
     * Further privacy policy pages besides the common one above, one constant for each named
     * variant.
     */
    String DUO_CO_STRIP_PRIVACY_POLICY = "http://vendor-two.example/download_Mgc/111CUSTOMERONE/AppOne/PrivacyPolicy/";
    String DAOYI_PRIVACY_POLICY = "http://vendor-two.example/download_Mgc/264CUSTOMERTWO/AppTwo/PrivacyPolicy/";
    String PIXELS_PLAY_PRIVACY_POLICY = "http://vendor-two.example/download_PixelsPlay/PrivacyPolicy/";
    String JSBC_PRIVACY_POLICY = "http://vendor-two.example/download_Custom/265CUSTOMERTHREE/PrivacyPolicy/";
    String SMARTLED_PRIVACY_POLICY = "http://vendor-two.example/download_Mgc/MagicLantern/PrivacyPolicy";
    String SKIN = "skin";
}
