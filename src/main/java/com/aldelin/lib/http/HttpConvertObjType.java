/*
 * Describes how a string HTTP result is turned into objects: it holds a target class and one of
 * four mode codes, and parseConvertObject maps the mode onto a JsonUtils call. The mode starts at
 * OBJECT, and setType only accepts codes 1 to 4, so the stored mode always stays in that range.
 * Callers build an instance, optionally change the mode, then pass each response string to
 * parseConvertObject.
 */
package com.aldelin.lib.http;

import android.text.TextUtils;

import com.aldelin.lib.util.JsonUtils;

/**
 * <pre>
 *     desc   : 对象转化处理类别，多选一
 * </pre>
 */
public class HttpConvertObjType {
    /**
     * http请求转化成对象
     **/
    public static final int OBJECT = 1;
    /**
     * http请求转化成对象（带时间格式）
     **/
    public static final int OBJECT_DATE_FORMAT = 2;
    /**
     * http请求转化成对象列表
     **/
    public static final int OBJECT_LIST = 3;
    /**
     * http请求转化成对象列表（带时间格式）
     **/
    public static final int OBJECT_LIST_DATE_FORMAT = 4;

    /**
     * Class handed to every JsonUtils call; both constructors set it and nothing in this class
     * changes it afterwards.
     */
    private Class<?> mConvertClass;
    private int mConvertType = OBJECT;

    /**
     * 自定义转化方式
     *
     * @param convertType  转化类型
     * @param convertClass 转化类
     */
    public <T> HttpConvertObjType(int convertType, Class<T> convertClass) {
        this.mConvertClass = convertClass;
        // Going through setType means an invalid code passed here is dropped, and the mode stays
        // OBJECT.
        setType(convertType);
    }

    /**
     * 使用默认转化方式
     *
     * @param convertClass 转化类
     */
    public <T> HttpConvertObjType(Class<T> convertClass) {
        // Only the class is set here, so the mode keeps its OBJECT default.
        this.mConvertClass = convertClass;
    }

    public Class<?> getConvertClass() {
        return mConvertClass;
    }

    public void setType(int convertType) {
        // An out-of-range code such as 0 or 5 is ignored and the previous mode is kept, so no
        // error is raised.
        if (convertType >= OBJECT
                && convertType <= OBJECT_LIST_DATE_FORMAT) {
            this.mConvertType = convertType;
        }
    }

    public int getType() {
        return mConvertType;
    }

    /**
     * 请求结果转化成想要类别的对象
     *
     * @param result 字符串请求结果
     * @return 返回转化后的对象
     */
    public Object parseConvertObject(String result) {
        Object convertObject = null;
        // A null or empty result skips parsing and returns null without calling JsonUtils.
        if (!TextUtils.isEmpty(result)) {
            // Each mode uses a different JsonUtils entry point: 1 parses one object, 2 uses the
            // new-Gson variant, 3 the cached list parser and 4 the plain list parser.
            switch (getType()) {
                case OBJECT:
                    convertObject = JsonUtils.fromJson(result, getConvertClass());
                    break;

                case OBJECT_DATE_FORMAT:
                    convertObject = JsonUtils.fromJsonWithNewGson(result, getConvertClass());
                    break;

                case OBJECT_LIST:
                    convertObject = JsonUtils.fromJsonListCached(result, getConvertClass());
                    break;

                case OBJECT_LIST_DATE_FORMAT:
                    convertObject = JsonUtils.fromJsonList(result, getConvertClass());
                    break;

                // The fallback parses a single object, the same as OBJECT.
                default:
                    convertObject = JsonUtils.fromJson(result, getConvertClass());
                    break;
            }
        }
        return convertObject;
    }
}
