/*
 * Converts log detail objects to and from a JSON envelope with two keys. "class" holds the
 * concrete class name, and "info" holds the object's own JSON as a string. Reading loads the named
 * class and parses "info" into it, so the subclass survives a round trip.
 */
package kd.bos.entity.ctbotp.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 日志明细与json互转：记下明细的类名，读回同一类的对象
 */
public class CtDetailLogInfoFactory {
    private static final String KEY_CLASS = "class";
    private static final String KEY_INFO = "info";

    public static String toJsonString(AbstractCtDetailLogInfo detailInfo, String zipVer) {
        JSONObject json = new JSONObject();
        json.put(KEY_CLASS, detailInfo.getClass().getName());
        // The info is nested as a string inside the outer object, giving a shape like
        // {"class":"...","info":"{...}"}.
        json.put(KEY_INFO, JSON.toJSONString(detailInfo));
        return json.toJSONString();
    }

    public static AbstractCtDetailLogInfo fromJsonString(String logType, String zipVer, String json) {
        // Null or blank input yields null rather than an exception.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        JSONObject obj = JSON.parseObject(json);
        try {
            // An unknown class name is rethrown as IllegalArgumentException wrapping the
            // ClassNotFoundException. A class that does not extend AbstractCtDetailLogInfo fails
            // at the cast with ClassCastException.
            Class<?> type = Class.forName(obj.getString(KEY_CLASS));
            return (AbstractCtDetailLogInfo) JSON.parseObject(obj.getString(KEY_INFO), type);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
