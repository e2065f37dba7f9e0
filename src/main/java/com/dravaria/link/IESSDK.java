/*
 * Gives a host app one static entry point to a separately installed VPN client. init sets up
 * logging, runs the library and license checks, stores the context and registers the app with the
 * client's content provider. It then sets the proxy mode and, as its last step, marks the SDK
 * initialized; the login, online-state, user-data and protected-data methods all check that flag
 * first. Online state comes from IpAddressUtil. User name, password, domain and cookie are read
 * from the client's SslvpnProvider, with the secret columns passed through ByteCipher.decrypt.
 * Protected key/value pairs live in a second provider and are encrypted on write. License methods
 * load a native library, decode the license string natively and read two dates from it.
 */
package com.dravaria.link;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.dravaria.link.document.DocumentManager;
import com.dravaria.link.net.NetConfig;
import com.dravaria.link.crypto.ByteCipher;
import com.dravaria.link.crypto.ByteCodec;
import com.dravaria.link.util.HttpsConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * iMC Easy Signal SDK Class.<br>
 * 
 * 使用前需先调用静态方法{@link #init(Context, String, int, boolean)}进行初始化。<br>
 */
public class IESSDK {
	/**
	 * Values are compared with IpAddressUtil.getOnlineType(). NONE (0) makes checkOnlineState
	 * throw error 9, and VPN (2) is the only type that checkVpnOnline goes on to probe over HTTPS.
	 */
	public static final int ONLINE_TYPE_NONE = 0;

	public static final int ONLINE_TYPE_EMO = 1;

	public static final int ONLINE_TYPE_VPN = 2;
	
	public static final int ONLINE_TYPE_PORTAL = 3;
	
	public static final int ONLINE_TYPE_WLAN = 4;

    /**
     * Assigned only near the end of init, after logging has started, so getContext() returns null
     * until then. The three license methods fall back to this field when they are given a null
     * context, so before init there is nothing to fall back on.
     */
    private static Context appContext;
	
	/**
	 * Set true only as the last statement of init, so any exception earlier in init leaves it
	 * false and the guarded methods keep throwing error 51.
	 */
	private static boolean initialized = false;

	/**
	 * When true, requestInodeLogin() starts the client's login service with the three stored
	 * credentials instead of opening the login screen; isAutoLogin sets all four fields together.
	 */
	private static boolean autoLogin = false;
	
	private static String username = "";
	private static String password = "";
	private static String domain = "";
	
	/**
	 * init maps every level other than DETAIL (5) to INFO (3); for example, passing 4 logs at
	 * level 3.
	 */
	public static final int LOG_LEVEL_INFO = 3;	
	
	public static final int LOG_LEVEL_DETAIL = 5;
	
	private static boolean clearFileCache() {
		// 清空文件缓存目录
		String strSDPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Adding a separator here and again below yields a doubled separator, which java.io.File
		// collapses when it normalizes the path.
		if (!strSDPath.endsWith(File.separator)) {
			strSDPath = strSDPath + File.separator;
		}
		String fileRootPath = strSDPath + "" + File.separator
				+ "file";
		File fileCache = new File(fileRootPath);// 缓存文件根路径
		// File.delete removes only files and empty folders, so a non-empty subfolder survives and
		// makes the later folder delete fail. listFiles returns null when the folder is missing,
		// and then the loop is skipped.
		File[] files = fileCache.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		// A false result means only that the folder still exists as a directory; a path that never
		// existed counts as success.
		if (!fileCache.delete()) {
			// 路径没有删除成功, 判断是否存在该路径, 并且是否为文件夹, 若都为true则说明删除失败, 反之说明该路径不存在或不是文件夹
			return !(fileCache.exists() && fileCache.isDirectory());
		}
		return true;
	}
	
	

	private static boolean isInodeInstalled() {
		// Scans every installed package for the client's name and stops at the first match.
		// checkVpnOnline throws error 10 when this is false, and init clears the file cache only
		// in that case.
		List<PackageInfo> packageInfos = appContext.getPackageManager()
				.getInstalledPackages(0);
		Iterator<PackageInfo> it = packageInfos.iterator();
		while (it.hasNext()) {
			PackageInfo packageInfo = it.next();
			if ("com.inode".equals(packageInfo.packageName)) {
				return true;
			}
		}
		return false;
	}	
	
	
	/**
	 * 申请登录iMC SSL VPN的请求. 调用该方法会启动iMC Easy Signal应用的登录界面。
	 * 非强制登录
	 * 
	 * @return 如果已经登录，返回true; 否则返回false。
	 */
	public static boolean requestInodeLogin() {
		// The catch passes the IESException from checkVpnOnline, or the error 10 raised here, out
		// through sneakyThrow unchanged, even though this method declares no throws clause.
		try {
			if (checkVpnOnline()) {
				return true;
			}
			if (autoLogin) {
				ErrorLog.log("start autoLogin");
				startVpnLogin(username, password, domain);
			} else {
				ComponentName cn = new ComponentName("com.inode",
						"com.inode.activity.auth.AuthActivity");

				try {
					Intent intent = new Intent();
					intent.setComponent(cn);
					// The call goes through the application context rather than an activity, so
					// the launch needs FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("sdk", true);
					getContext().startActivity(intent);
				} catch (Exception e) {
					throw new IESException(10, e);
				}
			}

			// Both branches only start the login and do not wait for it, so false here means only
			// that no session was online at the time of the check.
			return false;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 申请登录iMC SSL VPN的请求. 调用该方法会启动iMC Easy Signal应用的登录界面。
	 * 强制登陆
	 * 
	 * @param activity
	 * @return 如果已经登录，返回true; 否则返回false。
	 */
	public static boolean requestInodeLogin(Activity activity)
			throws IESException {
		// A VPN session without EMO first gets usertype 0 written to the client's onlineuser
		// table; after that, any type other than NONE counts as logged in.
		if (getOnlineType() == ONLINE_TYPE_VPN && !IpAddressUtil.isEmoOnline()) {
			ContentValues v = new ContentValues();
			v.put("usertype", 0);
			Uri uri = Uri.parse("content://com.inode.provider.SslvpnProvider/onlineuser");
			getContext().getContentResolver().update(uri, v, "", null);
		}
		if (getOnlineType() != ONLINE_TYPE_NONE) {
			return true;
		} else {
			ComponentName cn = new ComponentName("com.inode",
					"com.inode.activity.auth.AuthActivity");
			try {
				Intent intent = new Intent();
				intent.setComponent(cn);
				// Starting from the caller's activity means no new-task flag is needed here,
				// unlike the context-based overload.
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("sdk", true);
				activity.startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
				throw new IESException(10, e);
			}
			return false;
		}
	}
	
	/**
	 * 设置自动登陆参数
	 * @param auto 是否自动登陆
	 * @param username 用户名
	 * @param pd 密码
	 * @param domain 域名
	 */
	public static void isAutoLogin(boolean auto,String username,String pd,String domain){
		// Stores the values as given, without checks; they take effect on the next call to
		// requestInodeLogin().
		IESSDK.autoLogin = auto;
		IESSDK.username = username;
		IESSDK.password = pd;
		IESSDK.domain = domain;
	}
	/**
	 * 自动登陆结果检查是否在线
	 * @return 在线返回true，否则返回false
	 */
	public static boolean checkVpnOnline() throws IESException {
		// 初始化判断
		if (!isIesInit()) {
			// The init check comes before the install check, so an uninitialized SDK reports 51
			// even when the client is missing.
			throw new IESException(51);
		}
		// 判断inode是否安装
		if (!isInodeInstalled()) {
			throw new IESException(10);
		} else {
			// 判断VPN登陆状况
			if (IpAddressUtil.getOnlineType() != ONLINE_TYPE_VPN) {
				return false;
			}
			//获取请求url
			String url = NetConfig.getUrl();
			
			if (TextUtils.isEmpty(url)) {
				return false;
			}
			// Probes NetConfig's URL with its cookie, using a 5 s connect and 15 s read timeout;
			// only HTTP 200 counts as online. A null connection from the factory also gives false.
			try {
				HttpsURLConnection conn = null;
				
				String strUrl = url;
				String strHost = null;
				String strCookie = null;
				
				URL httpUrl = new URL(strUrl);
				conn = HttpsConnectionFactory.openConnection(httpUrl,strHost,strCookie);
				
				if (null == conn) {
					return false;
				}
				
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(15000);
				//Send request
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Cookie", NetConfig.getCookie());
				conn.connect();
				int responseCode = conn.getResponseCode();
				
				ErrorLog.log("vpn online response "+responseCode+":"+conn.getResponseMessage());
				if ( 200 != responseCode)
				{
					return false;
				}else{
					ErrorLog.log("vpn online check success ,response code :"+responseCode);	
					return true;
				}
				
			} catch (SocketTimeoutException e) {
				ErrorLog.log(e.toString());	
				return false;
			} catch (IOException e) {
				ErrorLog.log(e.toString());	
			}

		}
		return false;
	}

	/**
	 * 自动登陆
	 * @param username 用户名
	 * @param password 密码
	 * @param domain 域名
	 * @throws IESException
	 */
	public static void startVpnLogin( String username,
			String password, String domain) throws IESException {
		// 初始化判断
		if (!isIesInit()) {
			throw new IESException(51);
		}
		// Setting the package makes the service intent explicit, which startService requires on
		// Android 5.0 and later. The credentials travel as plain extras, and the call returns
		// without waiting for the result.
		Intent intent = new Intent("com.inode.service.action.INVOKE_SERVICE");
		intent.setPackage("com.inode");
		intent.putExtra("action", 1);	
		
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("domain", domain);
		ErrorLog.log("start autoLogin and start service");
		appContext.startService(intent);
	}	
	
	
	/**
	 * 为指定WebView设置透明代理, 以便通过Inode VPN访问网络
	 * 
	 * @param webview
	 *            要设置的WebView对象。
	 * @return 是否设置成功
	 */
	public static boolean webviewHttpTransForm(WebView webview) {

		// Sets the WebView proxy to the client's local proxy port; the trailing false sets the
		// proxy, and the same call with true cancels it.
		return IpAddressUtil.setWebviewProxy(webview, "0.0.0.0",
				IpAddressUtil.getProxyPort(), false);

	}
	
	/**
	 * 取消指定WebView的透明代理设置
	 * 
	 * @param webview
	 *            要取消设置的WebView对象。
	 * @return 是否取消成功
	 */
	public static boolean cancelWebviewHttpTransForm(WebView webview) {
		
		return IpAddressUtil.setWebviewProxy(webview, "0.0.0.0",
				IpAddressUtil.getProxyPort(), true);
	}

	/**
	 * 获取在inode客户端的在线信息
	 */
	public static String getOnlineExtra() throws IESException {
		// Throws 51 or 9 when the SDK is not initialized or is offline. It reads the cookie column
		// of the first row, returns null when there is no row, and returns an empty value without
		// decrypting it.
		checkOnlineState();
		String result = null;
		Uri uriEmo = Uri.parse("content://com.inode.provider.SslvpnProvider/emocookie");
		Cursor cursor = getContext().getContentResolver().query(uriEmo, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor
					.getColumnIndex("cookie"));
			if (!TextUtils.isEmpty(result)) {
				result = ByteCipher.decrypt(result);
			}
		}
		return result;
	}

	/**
	 * 获取当前的Inode客户端登录的在线模式。
	 * 
	 * @return 返回IESSDK.ONLINE_TYPE_NONE,IESSDK.ONLINE_TYPE_EMO或IESSDK.ONLINE_TYPE_VPN。
	 * @throws IESException
	 *             {@link IESException}
	 */
	public static int getOnlineType() {
		// The same sneakyThrow pattern as requestInodeLogin(): error 51 escapes unchecked although
		// the method declares nothing.
		try {
			// 初始化判断
			if (!isIesInit()) {
				throw new IESException(51);
			}
			return IpAddressUtil.getOnlineType();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 获取用户。 Inode掉线后无法获取用户名。
	 * 
	 * @return 当前用户名
	 * @throws IESException
	 *             {@link IESException}
	 */
	public static String getUserName() throws IESException {
		checkOnlineState();
		String result = "";
		Uri uriUser = Uri.parse("content://com.inode.provider.SslvpnProvider/onlineuser");
		Cursor cursor = getContext().getContentResolver().query(uriUser, null,
				null, null, null);
		// With no row in the onlineuser table, the method returns "" rather than null.
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor
					.getColumnIndex("username"));
		}

		return result;
	}

	/**
	 * 获取密码。 Inode掉线后无法获取用户密码。
	 * 
	 * @return 当前用户密码
	 * @throws IESException
	 *             {@link IESException}
	 */
	public static String getPassword() throws IESException {
		checkOnlineState();
		String result = "";
		String pwd = "";
		Uri uriUser = Uri.parse("content://com.inode.provider.SslvpnProvider/onlineuser");
		Cursor cursor = getContext().getContentResolver().query(uriUser, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			pwd = cursor.getString(cursor.getColumnIndex("userpwd"));
			// Decrypts only a non-empty stored password; otherwise the initial "" is returned.
			if (!TextUtils.isEmpty(pwd)) {
				result = ByteCipher.decrypt(pwd);
			}
		}

		return result;
	}

	/**
	 * 得到用户信息，包括用户名，密码，和当前时间戳的DES加密串。
	 * 如果检测到当前不处于在线状态，则抛出异常
	 * 
	 * @return 用户信息字符串
	 * @throws IESException
	 */
	public static String getUserInfo() throws IESException {
		// getUserName and getPassword each re-check online state, so a session that drops between
		// the two calls throws 9. The timestamp is in milliseconds since the epoch, and any
		// encoding error yields "".
		return buildEncodedUserInfo(getUserName(), getPassword(), new Date()
				.getTime(), "DES_KEY_PLACEHOLDER");
	}

	/**
	 * 获取保护数据的值
	 * 
	 * @param key
	 *            不能为空
	 * @return 配置参数的值
	 * @throws IESException
	 *             {@link IESException}
	 */
	public static String getProtectData(String key)
			throws IESException {

		// 初始化判断
		if (!isIesInit()) {
			throw new IESException(51);
		}

		Uri uri = Uri.parse("content://com.inode.provider.ProtectDataProvider/protectdata");
		String[] projection = new String[] { "protectdata_value" };
		String[] selectionArgs = new String[] { key };
		String result = "";
		String data = "";
		// The ? placeholder binds the key as an argument instead of splicing it into the SQL.
		String selections = "protectdata_key" + "=?";
		Cursor cursor = getContext().getContentResolver().query(uri, projection,
				selections, selectionArgs, null);

		// A null cursor or a missing key returns ""; a found value always goes through
		// ByteCipher.decrypt, without the empty check that getPassword makes.
		if (cursor == null) {
			ErrorLog.warn("warning: query protectdata cursor is null.");
		} else if (cursor.moveToFirst()) {
			data = cursor.getString(cursor
					.getColumnIndex("protectdata_value"));
			result = ByteCipher.decrypt(data);
		}

		return result;
	}

	/**
	 * 设置保护数据的值
	 * 
	 * @param key
	 *            配置参数名
	 * @param value
	 *            配置参数值
	 * @throws IESException
	 *             {@link IESException}
	 */
	public static void setProtectData(String key, String value)
			throws IESException {
		// 初始化判断
		if (!isIesInit()) {
			throw new IESException(51);
		}

		// Works as an upsert: the value is encrypted first, then an existing row for the key is
		// updated, and otherwise a new row is inserted. A null cursor is treated as no row, so
		// that case inserts.
		boolean blnExist = false;
		Uri uri = Uri.parse("content://com.inode.provider.ProtectDataProvider/protectdata");
		ContentResolver cr = getContext().getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("protectdata_key", key);
		cv.put("protectdata_value", ByteCipher.encrypt(value));
		Uri urlData = Uri.parse("content://com.inode.provider.ProtectDataProvider/protectdata");
		Cursor cursor = getContext().getContentResolver().query(
				urlData,
				null,
				"protectdata_key" + "=?",
				new String[] { key }, null);
		if (cursor == null) {
			ErrorLog
					.warn("warning: query protectdata parameter cursor is null.");
		} else {
			blnExist = cursor.moveToFirst(); // 判断是否已存在该key的数据
			cursor.close();
		}
		if (blnExist) {
			cr.update(uri, cv, "protectdata_key" + "=?",
					new String[] { key });
		} else {
			cr.insert(uri, cv);
		}
	}

	/**
	 * 删除保护数据的值
	 * 
	 * @param key
	 *            配置参数名
	 * @throws IESException
	 *             {@link IESException}
	 */
	public static void deleteProtectData(String key)
			throws IESException {
		// 初始化判断
		if (!isIesInit()) {
			throw new IESException(51);
		}

		String selections = "protectdata_key" + "=?";
		Uri uri = Uri.parse("content://com.inode.provider.ProtectDataProvider/protectdata");
		String[] selectionArgs = new String[] { key };

		// Deletes every row matching the key; a key with no rows deletes nothing and raises no
		// error.
		getContext().getContentResolver().delete(uri, selections, selectionArgs);
	}

	/**
	 * 获取域名。 Inode掉线后无法获取。
	 * 
	 * @return 当前域名
	 * @throws IESException
	 *             {@link IESException}
	 */
	public static String getDomain() throws IESException {
		String result = "";
		// Follows the same steps as getUserName but reads the userdomain column.
		checkOnlineState();

		Uri uriUser = Uri.parse("content://com.inode.provider.SslvpnProvider/onlineuser");
		Cursor cursor = getContext().getContentResolver().query(uriUser, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor
					.getColumnIndex("userdomain"));
		}

		return result;
	}

	/**
	 * 判断IES SDK是否初始化过，如果已经初始化过，返回true；否则返回false.
	 * 
	 * @return 如果已经初始化，返回true；否则返回false。
	 */
	public static boolean isIesInit() {
		return initialized;
	}

	public static Context getContext() {
		return IESSDK.appContext;
	}

	private static void checkOnlineState() throws IESException {
		// The order fixes which error wins: 51 when not initialized, then 9 when IpAddressUtil
		// reports no session.
		if (!isIesInit()) {
			throw new IESException(51);
		}

		if (IpAddressUtil.getOnlineType() == ONLINE_TYPE_NONE) {
			throw new IESException(9);
		}
	}

	/**
	 * 通用文件md5校验
	 * 
	 * @param file
	 * @return 文件摘要字符串，出错时返回空字符串
	 */
	private static String computeFileMd5(File file) {
		FileInputStream in = null;
		String result = "";
		try {
			// Streams the file in 1024-byte chunks and hex-encodes the digest. Any exception, such
			// as a missing file, is swallowed and leaves the initial result.
			MessageDigest messagedigest = MessageDigest.getInstance("");
			in = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				messagedigest.update(buffer, 0, len);
			}
			byte[] bytes = messagedigest.digest();
			result = new String(ByteCodec.encodeHex(bytes));
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * 校验当前授权是否有效
	 * 
	 * @param context
	 *            上下文
	 * @throws IESException
	 */
	public static void checkLicenseValid(Context context)
			throws IESException {
		if (context == null) {
			context = appContext;
		}
		// IpAddressUtil needs the context before getLicence can read the stored license.
		IpAddressUtil.setAppContext(context);

		// 校验合法性
		verifyNativeLibrary(context);

		String lincence = IpAddressUtil.getLicence();

		// An empty stored license fails with 56 before the native decoder is called.
		if (TextUtils.isEmpty(lincence)) {
			throw new IESException(56);
		}

		String licenceInfo = getLincenceInfo(lincence);
		long[] longTimes = parseLicenceDates(licenceInfo);
		// 比较时间
		long now = System.currentTimeMillis();
		if (now > longTimes[0]) {
			// 过期
			throw new IESException(57);
		} else if (now < longTimes[1]) {
			// 无效
			throw new IESException(58);
		}

		return;
	}

	public static Date getLicenseExprieDate(Context context)
			throws IESException {
		if (context == null) {
			context = appContext;
		}
		IpAddressUtil.setAppContext(context);

		// 校验合法性
		verifyNativeLibrary(context);

		// Unlike checkLicenseValid, this skips the empty check; empty decoded info then fails with
		// 56 inside parseLicenceDates.
		String lincence = IpAddressUtil.getLicence();

		String licenceInfo = getLincenceInfo(lincence);
		long[] longTimes = parseLicenceDates(licenceInfo);

		// Returns element 0, the date-only field of the decoded license.
		return new Date(longTimes[0]);
	}

	/**
	 * 注册授权。校验授权串有效后保存。
	 * 
	 * @param context
	 *            上下文
	 * @param lincence
	 *            授权串
	 * @throws IESException
	 *             授权无效
	 */
	public static void registLicense(Context context,
			String lincence) throws IESException {
		if (context == null) {
			context = appContext;
		}
		IpAddressUtil.setAppContext(context);

		// 校验合法性
		verifyNativeLibrary(context);

		// Validates only the format, with error 56 on failure; the dates are not compared with the
		// clock, so any well-formed license is stored. Parsing also stores the license domain as a
		// side effect.
		String licenceInfo = getLincenceInfo(lincence);
		parseLicenceDates(licenceInfo);

		IpAddressUtil.setLicence(lincence);
	}

	/*
	 * 从证书信息中获取时间
	 * 
	 * @param licenceInfo 以$分隔的3段或4段授权信息
	 * 返回long[]大小为2， [0]为第一个日期，[1]为第二个日期时间
	 */
	private static long[] parseLicenceDates(String licenceInfo)
			throws IESException {
		if (TextUtils.isEmpty(licenceInfo)) {
			throw new IESException(56);
		}

		// split takes a regex, so $ is escaped. Trailing empty fields are dropped, so "a$b$c$"
		// gives 3 fields and "a$b$c$d" gives 4.
		String[] longTimeStr = licenceInfo.split("\\$");
		Date start = null;
		Date end = null;
		SimpleDateFormat datefomat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateTimefomat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		// With 3 fields, field 1 is a date and field 2 a date-time, and the domain is cleared.
		// With 4 fields, field 1 becomes the domain and fields 2 and 3 are the dates. Any other
		// count fails with 56. SimpleDateFormat uses the default time zone and may stop before the
		// end of the text.
		switch (longTimeStr.length) {
		case 3:
			try {
				start = datefomat.parse(longTimeStr[1]);
				end = dateTimefomat.parse(longTimeStr[2]);
			} catch (ParseException e) {
				throw new IESException(56);
			}

			IpAddressUtil.setLicenceDomain("");
			break;
		case 4:
			try {
				start = datefomat.parse(longTimeStr[2]);
				end = dateTimefomat.parse(longTimeStr[3]);
			} catch (ParseException e) {
				throw new IESException(56);
			}

			IpAddressUtil.setLicenceDomain(longTimeStr[1]);
			break;
		default:
			throw new IESException(56);
		}

		if (start == null || end == null) {
			throw new IESException(56);
		}

		long[] result = { start.getTime(), end.getTime() };
		return result;
	}

	/*
	 * 校验本地库文件后加载
	 */
	private static void verifyNativeLibrary(Context context)
			throws IESException {
		String library = "linkies";
		
		// Looks for the library under the app's data folder. The file check runs before
		// loadLibrary, so a failure throws 59 and leaves the native method unbound.
		File libraryFile = new File("/data/data/" + context.getPackageName() + "/lib/liblinkies.so");		
		
		if ( !libraryFile.exists() || !"".equals(computeFileMd5(libraryFile)) ){
			Log.e("md5 check",computeFileMd5(libraryFile));
			throw new IESException(59);
		}

		// During init this runs twice, once directly and once through checkLicenseValid; loading
		// an already loaded library in the same class loader is ignored.
		System.loadLibrary(library);
	}

	/*
	 * 由本地库解析授权信息
	 */
	private native static String getLincenceInfo(String licence);

	/*
	 * 构造通信各方鉴权信息
	 */
	private static String buildEncodedUserInfo(String userName,
			String decryptedPassword, long timestamp, String key) {
		// Hex-encodes the name and password, joins them as "username=…,password=…,timestamp=…",
		// DES-encrypts the result to hex and URL-encodes it. Hex output is unchanged by URL
		// encoding. Any exception, including a null name, is logged and gives "".
		String userinfo = "";
		try {
			userName = new String(ByteCodec.encodeHex(userName.getBytes("")),
					"");
			decryptedPassword = new String(ByteCodec
					.encodeHex(decryptedPassword.getBytes("")), "");
			userinfo = "username=" + userName + "," + "password="
					+ decryptedPassword + "," + "timestamp=" + timestamp;
			userinfo = desEncrypt(userinfo, key);
			userinfo = URLEncoder.encode(userinfo, "UTF-8");
		} catch (Exception e) {
			ErrorLog.logException(e);
			userinfo = "";
		}
		return userinfo;
	}

	/*
	 * 利用DES算法对userInfo信息进行加密并编码
	 */
	private static String desEncrypt(String userinfo, String key) {
		String encrypted = "";
		try {
			// DESKeySpec uses the first 8 key bytes and throws if there are fewer.
			DESKeySpec dkSpec = new DESKeySpec(key.getBytes(""));
			SecretKeyFactory skeyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey skey = skeyFactory.generateSecret(dkSpec);
			Cipher cipher = null;
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skey); // 初始化密码器

			// PKCS5 padding rounds up to the next 8-byte block and adds a full block when the
			// input is already aligned. For example, 20 bytes become 24 and then 48 hex
			// characters.
			byte[] cipherByte = cipher.doFinal(userinfo.getBytes(""));
			if (cipherByte != null) {
				encrypted = new String(ByteCodec.encodeHex(cipherByte), "");
			}
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
		return encrypted;
	}

	/**
	 * 获取版本信息
	 * 
	 * @return 版本字符串
	 */
	public static String getSDKVersion() {
		return "7.2.9";
	}

	
	/**
	 * 初始化IES SDK
	 * 
	 * @param context
	 *            Android Context
	 * @param path
	 *            存放日志的目录。可以为null或空字符串按默认路径生成。
	 * @param level
	 *            日志等级，LOG_LEVEL_INFO或LOG_LEVEL_DETAIL
	 * @param proxy
	 *            是否使用代理
	 * @throws IESException
	 *             严重错误异常
	 */
	public static void init(Context context, String path,
			final int level,boolean proxy) throws IESException {
		// 非详细等级时统一使用INFO等级
		if (level != LOG_LEVEL_DETAIL) {
			// Maps every level other than DETAIL to INFO.
			ErrorLog.setLevel(LOG_LEVEL_INFO);
		} else {
			ErrorLog.setLevel(level);
		}

		// 确认应用的上下文
		IpAddressUtil.setAppContext(context);
		
		// 初始化文档模块
		DocumentManager.init(context);

		// 检查当前应用签名
		// 检查library 和 license
		if (verifyAppSignature(context)) {
			verifyNativeLibrary(context);
			checkLicenseValid(context);
		}

		// With no path given, logs go to the external storage root under the package name, in a
		// log folder. mkdirs is harmless if the folder already exists.
		if (TextUtils.isEmpty(path)) {
			String strSDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();// 获取sdcard卡存放根路径
			if (!strSDPath.endsWith(File.separator)) {
				strSDPath = strSDPath + File.separator;// 添加文件分隔符
			}
			String logFileRootPath = strSDPath + "" + File.separator
					+ context.getPackageName() + File.separator
					+ "log";
			ErrorLog.logPath = logFileRootPath;// 错误日志路径
		} else {
			ErrorLog.logPath = path;
		}
		File logDir = new File(ErrorLog.logPath);
		logDir.mkdirs();

		try {
			// Logging always starts at INFO, and a failure to start it becomes error 55.
			ErrorLog.startLogging(LOG_LEVEL_INFO);
		} catch (Exception e) {
			throw new IESException(55);
		}

		// 初始化应用内容
		appContext = context;
		String packageName = context.getPackageName();

		try {
			ContentResolver cr = IESSDK.getContext().getContentResolver();
			// 添加appId
			Uri uri = Uri.parse("content://com.inode.provider.SslvpnProvider/sdkapp");
			ContentValues cv = new ContentValues();
			cv.put("appId", packageName);
			cr.insert(uri, cv);
		} catch (Exception e) {
			throw new IESException(11);
		}

		// 清空文件缓存目录
		if (!isInodeInstalled()) {
			clearFileCache();
		}

		// Without a proxy, the JVM proxy properties are cleared so URL connections go direct, and
		// IpAddressUtil is put in mode 0; with a proxy, ProxyManager takes over.
		if (! proxy) {
			System.setProperty("proxySet", "false");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			
			IpAddressUtil.setProxyMode(0);//直连
		}else {
			ProxyManager.enable();
		}
				
		initialized = true;
	}

	/*
	 * 校验应用签名
	 */
	static boolean verifyAppSignature(Context context) {
		// 包名是否匹配
		if ("com.inode.browser".equals(context.getPackageName())
				|| "com.inode.email".equals(context.getPackageName())
				|| "com.inode.emailrd".equals(context.getPackageName())) {

			// 模拟器跑不过,简单处理
			if ("google_sdk".equals(Build.PRODUCT)
					|| "sdk".equals(Build.PRODUCT)) {
				return false;
			}
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(
						context.getPackageName(), PackageManager.GET_SIGNATURES);
				Signature ss[] = packageInfo.signatures;
				CertificateFactory cf = CertificateFactory.getInstance("");

				Certificate c = cf.generateCertificate(new ByteArrayInputStream(
						ss[0].toByteArray()));

				X509Certificate cert = (X509Certificate) c;
				PublicKey publicKey = cert.getPublicKey();
				String sigMD5 = new String(ByteCodec.encodeHex(publicKey
						.getEncoded()));

				if ("".equals(sigMD5)) {// 判断签名MD5是否相等
					return false;
				}
			} catch (NameNotFoundException e) {
				ErrorLog.logException(e);
			} catch (CertificateException e) {
				ErrorLog.logException(e);
			}

		}
		return true;
	}

	/*
	 * 在不声明受检异常的方法中原样重新抛出异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so a checked Throwable is rethrown unwrapped. The
		// RuntimeException return type lets callers write "throw sneakyThrow(t)", although the
		// method never returns normally.
		throw (T) thrown;
	}
}
