package com.aldelin.sgcp.util;

import android.os.Build;
import android.os.Environment;

/**
 * 系统文件存储路径， 定义系统中的所有文件存储路径，方便统一管理
 */
public class StoragePaths {

    // 系统 SDK 版本
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * 存储根目录
     */
    public static final String STORAGE_ROOT_DIR = (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) ? "/udisk" : Environment.getExternalStorageDirectory()) + "/tq_storage/";

    /**
     * 图片缓存目录
     */
    public static final String IMAGE_CACHE_DIR = STORAGE_ROOT_DIR + "cache/image/";

    /**
     * 文件缓存目录
     */
    public static final String FILE_CACHE_DIR = STORAGE_ROOT_DIR + "cache/file/";

    /**
     * 录音缓存目录
     */
    public static final String RECORDING_CACHE_DIR = STORAGE_ROOT_DIR + "cache/recording/";

    /**
     * 图片附件目录
     */
    public static final String IMAGE_ATTACHMENT_DIR = STORAGE_ROOT_DIR + "attachments/images/";

    /**
     * 日志文件目录
     */
    public static final String LOG_DIR = STORAGE_ROOT_DIR + "logs/";

    /**
     * 录音附件目录
     */
    public static final String RECORDING_ATTACHMENT_DIR = STORAGE_ROOT_DIR + "attachments/recordings/";

    /**
     * 地图目录
     */
    public static final String MAP_DIR = STORAGE_ROOT_DIR + "map/";

}
