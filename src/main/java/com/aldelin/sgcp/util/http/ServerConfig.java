package com.aldelin.sgcp.util.http;

import android.app.Activity;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ToastUtil;

/**
 * Connection settings read once, when the class first loads, from the "LoginActivity" preferences,
 * with string resources as fallback.
 */
public class ServerConfig {

    /**
     * An empty or missing "host" preference falls back to R.string.host.
     */
    public static String host = GlobalApplication.getInstance().getSharedPreferences("LoginActivity", Activity.MODE_PRIVATE).getString("host", "").equals("") ? GlobalApplication.getInstance().getString(R.string.host) : GlobalApplication.getInstance().getSharedPreferences("LoginActivity", Activity.MODE_PRIVATE).getString("host", "");
    /**
     * A stored port of 0, or none at all, uses the R.string.port text. Otherwise the stored int is
     * turned into its decimal string.
     */
    public static String port = (GlobalApplication.getInstance().getSharedPreferences("LoginActivity", Activity.MODE_PRIVATE).getInt("port", 0) == 0 ? GlobalApplication.getInstance().getString(R.string.port) : GlobalApplication.getInstance().getSharedPreferences("LoginActivity", Activity.MODE_PRIVATE).getInt("port", 0)).toString();

    /**
     * Parsed from string resources, so text that is not a number throws at class load.
     */
    public static final int connectTimeout = Integer.valueOf(ToastUtil.getString(R.string.conncetion_time_out));
    public static final int socketTimeout = Integer.valueOf(ToastUtil.getString(R.string.so_time_out));
    public static String rowsPerPage = ToastUtil.getString(R.string.rows_in_page);

}
