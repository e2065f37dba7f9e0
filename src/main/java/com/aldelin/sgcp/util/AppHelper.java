/*
 * Collects static helpers that read the logged-in user from CommonVariable.currentUser, build
 * paging request parameters, convert HTML, launch an APK install and store location data in
 * preferences. The user and organization readers return an empty string, and the boolean checks
 * return false, when the user or its organization is absent. They can therefore be called before
 * currentUser is set.
 */
package com.aldelin.sgcp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;

import com.aldelin.lib.util.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AppHelper {
    public static String getCurrentUserId() {
        return CommonVariable.currentUser != null ? CommonVariable.currentUser.getId() : "";
    }

    public static String getCurrentOrgId() {
        return CommonVariable.currentUser != null && CommonVariable.currentUser.getOrganization() != null ? CommonVariable.currentUser.getOrganization().getId() : "";
    }

    public static String getCurrentUserMobile() {
        return CommonVariable.currentUser != null ? CommonVariable.currentUser.getMobile() : "";
    }


    public static String getCurrentOrgName() {
        return CommonVariable.currentUser != null && CommonVariable.currentUser.getOrganization() != null ? CommonVariable.currentUser.getOrganization().getOrgName() : "";
    }


    public static String getCurrentUserName() {
        return CommonVariable.currentUser != null ? CommonVariable.currentUser.getName() : "";
    }

    public static String getCurrentUserLoginName() {
        return CommonVariable.currentUser != null ? CommonVariable.currentUser.getUserName() : "";
    }

    public static String getCurrentOrgDepartmentNo() {
        return CommonVariable.currentUser != null && CommonVariable.currentUser.getOrganization() != null ? CommonVariable.currentUser.getOrganization().getDepartmentNo() : "";
    }

    /**
     * 如果结尾是逗号，去掉结尾的逗号
     */
    public static String trimTrailingComma(StringBuilder builder) {
        // Only one trailing comma is removed, so "a,b,," becomes "a,b,", and a null builder gives
        // an empty string.
        if (builder != null && builder.length() > 0 && builder.toString().endsWith(",")) {
            String string = builder.toString();
            return string.substring(0, string.lastIndexOf(","));
        }
        return builder != null ? builder.toString() : "";
    }

    public static Map<String, String> buildPageQuery(int pageNo, String sortField) {
        // Fixes the page size at 20; with pageNo 2 and sortField f, the map holds page=2, rows=20,
        // sidx=f and sord=desc.
        return buildPageQueryWithSort(pageNo, "20", sortField);
    }

    public static Map<String, String> buildPageQueryWithSort(int pageNo, String pageSize, String sortField) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNo));
        params.put("rows", String.valueOf(pageSize));
        params.put("sidx", sortField);
        // The sort direction is always descending, and these helpers offer no way to change it.
        params.put("sord", "desc");
        return params;
    }

    @SuppressWarnings("deprecation")
    public static Spanned toSpannedHtml(String htmlStr) {
        // API 24 and later need the overload that takes flags, while older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlStr);
        }
    }

    /**
     * HTML转成纯文本
     */
    public static String htmlToPlainText(String content) {
        // Order matters here. Paragraph and line-break tags become CRLF before the catch-all
        // pattern strips every remaining tag, and "&.dquo;" turns both curly-quote entities into a
        // straight quote. A "<p>" with no attributes does not match the first pattern and is
        // simply removed, and null content throws.
        return content.replaceAll("<p .*?>", "\r\n")
                .replaceAll("<br\\s*/?>", "\r\n")
                .replaceAll("\\<.*?>", "")
                .replaceAll("&.dquo;", "\"")
                .replaceAll("&nbsp;", " ");
    }

    /**
     * 当前用户是否是职能部门
     */
    public static boolean isFunctionalDepartment() {
        return CommonVariable.currentUser != null &&
                CommonVariable.currentUser.getOrganization() != null &&
                CommonVariable.currentUser.getOrganization().getOrgType() != null &&
                "职能部门".equals(CommonVariable.currentUser.getOrganization().getOrgType().getDisplayName());
    }


    /**
     * 当前机构是否为顶级机构
     */
    public static boolean isTopLevelOrg() {
        return CommonVariable.currentUser != null && CommonVariable.currentUser.getOrganization() != null
                && CommonVariable.currentUser.getOrganization().getOrgLevel() != null
                && CommonVariable.currentUser.getOrganization().getOrgLevel().getInternalId() == 0;
    }


    public static boolean installApk(Context context, String filePath) {
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            ToastUtils.showToast("没有找到安装包", false);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From API 24 the file is shared through a FileProvider whose authority is the package
        // name plus ".fileProvider", which must match the provider the app declares, and the
        // installer is granted read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //兼容7.0
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", targetFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            // Older releases get a fresh intent with a file URI and FLAG_ACTIVITY_NEW_TASK. The
            // newer branch sets no new-task flag, so there the context must be able to start an
            // activity without it.
            intent = new Intent();
            //执行动作
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            //执行的数据类型
            intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
        // A return of true means the install screen was requested, not that installation finished.
        return true;
    }

    /**
     * 保存定位信息
     */
    public static void saveLocationInfo(Context context, String longitude, String latitude, String address) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("location_info", Context.MODE_PRIVATE);
        // Values go to the private "location_info" file, and apply() writes them to disk
        // asynchronously. String.valueOf stores a null longitude or latitude as the text "null",
        // while a null address is stored as null.
        sharedPreferences.edit().putString("longitude", String.valueOf(longitude))
                .putString("latitude", String.valueOf(latitude))
                .putString("address", address).apply();
    }
}
