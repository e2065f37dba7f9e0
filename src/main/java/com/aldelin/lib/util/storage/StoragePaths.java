package com.aldelin.lib.util.storage;

import android.os.Environment;

/**
 * 存储路径常量类
 */
public interface StoragePaths {

    /**
     * SD卡路径
     */
    static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    /**
     * APP存储总路径<br>
     * {SD卡路径}/tq_storage/
     */
    static final String appStoragePath = externalStoragePath + "/tq_storage/";
    /**
     * APP图片缓存路径<br>
     * {SD卡路径}/tq_storage/cache/image/
     */
    static final String imageCachePath = appStoragePath + "cache/image/";

    /**
     * APP音频缓存路径<br>
     * {SD卡路径}/tq_storage/cache/audio/
     */
    static final String audioCachePath = appStoragePath + "cache/audio/";

    /**
     * APP视频缓存路径<br>
     * {SD卡路径}/tq_storage/cache/video/
     */
    static final String videoCachePath = appStoragePath + "cache/video/";

    /**
     * APP文件缓存路径<br>
     * {SD卡路径}/tq_storage/cache/files/
     */
    static final String filesCachePath = appStoragePath + "cache/files/";

    /**
     * 日志缓存路径<br>
     * {SD卡路径}/tq_storage/cache/logs/
     */
    static final String logsCachePath = appStoragePath + "cache/logs/";

    /**
     * 附件图片文件存储路径<br>
     * {SD卡路径}/tq_storage/attachments/images/
     */
    static final String attachmentImagesPath = appStoragePath + "attachments/images/";
    /**
     * 附件录音文件存储路径<br>
     * {SD卡路径}/tq_storage/attachments/recordings/
     */
    static final String attachmentRecordingsPath = appStoragePath + "attachments/recordings/";
    /**
     * apk存储地址
     *
     * {SD卡路径}/tq_storage/apk
     */
    static final String apkPath = appStoragePath + "apk";

    /**
     * 图片裁剪临时存储地址<br>
     *
     * {SD卡路径}/ImageSelector/CropImage/
     */
    static final String cropImagePath = externalStoragePath + "/ImageSelector/CropImage/";
}
