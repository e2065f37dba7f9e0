/*
 * Collects request parameters in four separate maps: plain values, one file per key, a list of
 * files per key, and a list of strings per key. The typed setters convert or wrap their input
 * before storing it. One key may sit in several maps at once, so get and hasKey search them in a
 * fixed order (strings, single files, file lists, same-key strings), while removeKey clears the
 * key from all four. setAllParams merges another instance map by map. The save directory and name
 * are only stored and returned here.
 */
package com.aldelin.lib.http;

import com.aldelin.lib.util.params.FileHolder;
import com.aldelin.lib.util.params.SameKeyParamMap;
import com.aldelin.lib.util.params.FileParamMap;
import com.aldelin.lib.util.params.ParamMap;
import com.aldelin.lib.util.params.MultiFileParamMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     desc   : HTTP请求配置参数
 * </pre>
 */
public class RequestParams {
    /**
     * Filled by the set overloads; each primitive type goes through its own ParamMap put method,
     * so the stored form of numbers and booleans is decided in ParamMap.
     */
    private ParamMap mStringParams;
    private FileParamMap mFileParams;
    private MultiFileParamMap mFileListParams;
    /**
     * Maps a key to a list of strings, so one key can carry several values.
     */
    private SameKeyParamMap mSameKeyParams;

    /**
     * Save location settings, kept alongside the parameters; this class only stores and returns
     * them.
     */
    private String mSaveDir;
    private String mSaveName;

    public RequestParams() {
        mStringParams = new ParamMap();
        mFileParams = new FileParamMap();
        mFileListParams = new MultiFileParamMap();
        mSameKeyParams = new SameKeyParamMap();
    }


    public void set(String key, String value) {
        mStringParams.putTracked(key, value);
    }

    public void set(String key, int value) {
        mStringParams.putInt(key, value);
    }

    public void set(String key, long value) {
        mStringParams.putLong(key, value);
    }

    public void set(String key, boolean value) {
        mStringParams.putBoolean(key, value);
    }

    public void set(String key, float value) {
        mStringParams.putFloat(key, value);
    }

    public void set(String key, double value) {
        mStringParams.putDouble(key, value);
    }

    public void setSameKeyParams(String key, String value) {
        // The list is created on first use and appended to afterwards. Setting "id" to 1 and then
        // 2 gives ["1", "2"] under one key, and duplicate values are kept.
        List<String> values = (List) mSameKeyParams.get(key);
        if (values == null) {
            values = new ArrayList<>();
            mSameKeyParams.put(key, values);
        }
        values.add(value);
    }

    public void setSameKeyParams(String key, int value) {
        // Each primitive overload turns the value into text with String.valueOf (true becomes
        // "true") and reuses the String version.
        setSameKeyParams(key, String.valueOf(value));
    }

    public void setSameKeyParams(String key, long value) {
        setSameKeyParams(key, String.valueOf(value));
    }

    public void setSameKeyParams(String key, boolean value) {
        setSameKeyParams(key, String.valueOf(value));
    }

    public void setSameKeyParams(String key, float value) {
        setSameKeyParams(key, String.valueOf(value));
    }

    public void setSameKeyParams(String key, double value) {
        setSameKeyParams(key, String.valueOf(value));
    }

    /**
     * 设置文件，一个key一个文件
     *
     * @param key  键
     * @param file 文件
     */
    public void set(String key, File file) {
        // The File is wrapped in a FileHolder so this map holds the same type as the FileHolder
        // overload.
        mFileParams.put(key, new FileHolder(file));
    }

    public void set(String key, FileHolder value) {
        mFileParams.put(key, value);
    }

    public void setSameKeyFile(String key, FileHolder value) {
        // Repeated calls with the same key build up a list: the first call creates it holding this
        // file, and later calls append to it.
        List<FileHolder> values = (List) mFileListParams.get(key);
        if (values == null) {
            values = new ArrayList<>();
            values.add(value);
            mFileListParams.put(key, values);
        } else {
            values.add(value);
        }
    }

    public void setSameKeyFile(String key, File file) {
        List<FileHolder> values = (List) mFileListParams.get(key);
        if (values == null) {
            values = new ArrayList<>();
            values.add(new FileHolder(file));
            mFileListParams.put(key, values);
        } else {
            values.add(new FileHolder(file));
        }
    }

    public void setSameKeyFile(String key, List<File> files) {
        // A null or empty list is ignored, and whatever is already stored under the key stays as
        // it is.
        if (files == null || files.size() == 0) {
            return;
        }
        // Unlike the single-file overloads, this builds a fresh list and puts it under the key
        // instead of appending to the list already stored there.
        List<FileHolder> values = new ArrayList<>();
        for (File item : files) {
            values.add(new FileHolder(item));
        }

        mFileListParams.put(key, values);
    }

    public void setSameKeyFile2(String key, List<FileHolder> files) {
        if (files == null || files.size() == 0) {
            return;
        }

        // Has the same empty check as the File version, but the FileHolder list is passed to put
        // as given instead of being rebuilt.
        mFileListParams.put(key, files);
    }

    public void setSaveDir(String saveDir) {
        mSaveDir = saveDir;
    }

    public void setSaveName(String saveName) {
        mSaveName = saveName;
    }

    public ParamMap getAllParamStrs() {
        // Copies the strings into a new ParamMap, so adding entries to the result leaves this
        // instance alone. getInternalStringMap returns the live map instead.
        ParamMap stringParams = new ParamMap();
        stringParams.putAll(mStringParams);
        return stringParams;
    }

    public SameKeyParamMap getSameKeyParams() {
        return mSameKeyParams;
    }

    public FileParamMap getFileParams() {
        return mFileParams;
    }

    public MultiFileParamMap getMultiFileParams() {
        return mFileListParams;
    }

    public String getSaveDir() {
        return mSaveDir;
    }

    public String getSaveName() {
        return mSaveName;
    }

    public void setAllStrParams(ParamMap params) {
        mStringParams.putAll(params);
    }

    public void setAllParams(RequestParams params) {
        // A null source is ignored.
        if (params == null) {
            return;
        }

        // The string part is read through the live getInternalStringMap rather than the copying
        // getAllParamStrs; each of the four maps is merged with its own putAll.
        mStringParams.putAll(params.getInternalStringMap());
        mFileParams.putAll(params.getFileParams());
        mFileListParams.putAll(params.getMultiFileParams());
        mSameKeyParams.putAll(params.getSameKeyParams());
    }

    public ParamMap getInternalStringMap() {
        return mStringParams;
    }

    public String getString(String key) {
        return (String) mStringParams.get(key);
    }

    public FileHolder getFileBody(String key) {
        return mFileParams.get(key);
    }

    public File getFile(String key) {
        return mFileParams.get(key).getFile();
    }

    public List<FileHolder> getSameKeyFileBody(String key) {
        return (List) mFileListParams.get(key);
    }

    public Object get(String key) {
        // The search order decides the result when a key sits in several maps: a string value wins
        // over a single file, a single file over a file list, and a file list over same-key
        // strings.
        if (mStringParams.containsKey(key)) {
            return mStringParams.get(key);
        } else if (mFileParams.containsKey(key)) {
            return mFileParams.get(key);
        } else if (mFileListParams.containsKey(key)) {
            return mFileListParams.get(key);
        } else if (mSameKeyParams.containsKey(key)) {
            return mSameKeyParams.get(key);
        }

        return null;
    }

    /**
     * 检查参数列表中是否已经存在某个key
     *
     * @param key 键
     */
    public boolean hasKey(String key) {
        // Uses the same four maps as get, so hasKey is true exactly when get would search a map
        // that contains the key.
        if (mStringParams.containsKey(key)) {
            return true;
        } else if (mFileParams.containsKey(key)) {
            return true;
        } else if (mFileListParams.containsKey(key)) {
            return true;
        } else if (mSameKeyParams.containsKey(key)) {
            return true;
        }

        return false;
    }

    /**
     * 移除键值
     *
     * @param key 键
     */
    public void removeKey(String key) {
        // Each map is checked on its own rather than in an else chain, so a key stored in several
        // maps is removed from every one of them.
        if (mStringParams.containsKey(key)) {
            mStringParams.remove(key);
        }

        if (mFileParams.containsKey(key)) {
            mFileParams.remove(key);
        }

        if (mFileListParams.containsKey(key)) {
            mFileListParams.remove(key);
        }

        if (mSameKeyParams.containsKey(key)) {
            mSameKeyParams.remove(key);
        }
    }

    @Override
    public String toString() {
        // Joins the four maps' text forms with commas, in field order.
        return mStringParams.toString() + "," + mFileParams.toString() + "," +
                mFileListParams.toString() + "," + mSameKeyParams.toString();
    }
}
