/*
 * Hosts a web page inside the organization-drawer screen and links that page to native dialogs,
 * camera, gallery, file upload, file download, location and navigation. The page calls JsBridge
 * methods. Native code stores each result in a field (dateString, picPath, selectedFilePath,
 * downloadFilePath, latitude, longitude) and then runs a named page function such as getDate(),
 * setImgUrl(), setFileUrl(), setLocation() or completDownload(), so the page can read the value
 * back through a bridge getter. Bridge calls arrive off the UI thread, so view work is routed
 * through handler or webView.post. Closing the drawer checks the current organization's level to
 * open a statistics screen or to ask the page to refresh, and finish() rebuilds the global
 * organization list.
 */
package com.aldelin.sgcp.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BasicDataMoudleStatisticsActivity;
import com.aldelin.sgcp.android.activity.LaunchActivity;
import com.aldelin.sgcp.android.activity.LoginActivity;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.UrlUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.location.LocationCallback;
import com.aldelin.sgcp.util.location.LocationHelper;
import com.aldelin.sgcp.util.file.FileUtils;
import com.aldelin.sgcp.util.file.HttpDownloader;
import com.aldelin.sgcp.util.filepicker.FilePickerDialog;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.dialog.BaseDialog;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder.ItemClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * drawerLayout, orgListView, organizations and leftOrgLayout are inherited from GridActivity.
 * handler is inherited as well, but this class assigns it in onCreate.
 */
public class BaseWebView extends GridActivity implements LocationCallback {

  /**
   * Each request code marks which startActivityForResult call a result belongs to, so
   * onActivityResult can route it. TIME_PICKER_REQUEST_CODE delivers into uploadMessage.
   */
  private static final int CAMERA_REQUEST_CODE = 7777;
  private static final int IMAGE_REQUEST_CODE = 6767;
  private static final int CAMERA_THUMBNAIL_REQUEST_CODE = 8787;
  private static final int TIME_PICKER_REQUEST_CODE = 1;
  private WebView webView;
  /**
   * Holds the last picked date as "dateValue,date" until the page reads it through
   * getDateString().
   */
  private String dateString;
  /**
   * Bounds for the limited date picker. The three-argument showDatePicker writes them before it
   * sends the message that reads them.
   */
  private String startDate;
  private String endDate;
  /**
   * picPath and selectedFilePath hold the server replies from image and file uploads. The page
   * reads them after setImgUrl() or setFileUrl() is called.
   */
  private String picPath;
  private String selectedFilePath;
  /**
   * Path of the most recently started download. It starts empty, so getDownloadFilePath() returns
   * "" before any download.
   */
  private String downloadFilePath = "";
  private BaseDialog photoDialog;
  private FilePickerDialog fileBrowser;
  private ImagePicker imagePicker = new ImagePicker();
  private FileUploadCallback fileUploadCallback = new FileUploadCallback();
  private Moudle moudle;
  /**
   * Pending callback for a picked Uri. onActivityResult clears it after one delivery.
   */
  private ValueCallback<Uri> uploadMessage;
  private Activity activity;
  private double latitude;
  private double longitude;
  /**
   * optType and searchValue come from the launching intent and reach the page joined together by
   * getWebParam().
   */
  private boolean optType;
  private String searchValue;
  /**
   * Stays -1 until the drawer closes while the current organization has a level.
   */
  private int orgLevel = -1;
  /**
   * Last string returned by getOrg().
   */
  private String cachedOrg;
  private ProgressBar progressBar;
  /**
   * Every override only defers to super, apart from onPageFinished. That one turns network images
   * back on, which pairs with blocking them in initWebView.
   */
  WebViewClient webViewClient = new WebViewClient() {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(
        WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      webView.getSettings().setBlockNetworkImage(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(
        WebView view, HttpAuthHandler handler, String host, String realm) {
      super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(
        WebView view, String realm, String account, String args) {
      super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  };
  /**
   * showOrgSelected posts this through handler so the drawer opens on the handler's thread, not on
   * the bridge thread.
   */
  Runnable openDrawerRunnable = new Runnable() {
    @SuppressLint("InlinedApi")
    @Override
    public void run() {
      drawerLayout.openDrawer(Gravity.START);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Kept so inner classes and bridge methods can reach the activity as a Context or Activity.
    activity = this;
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    Intent intent = getIntent();

    optType = intent.getBooleanExtra("optType", false);
    searchValue = intent.getStringExtra("searchValue");

    String filePath = intent.getStringExtra("urlPath");
    // The raw List is passed unchanged to setOrganizations, and only when the extra is present.
    List organizationList = (List) intent.getSerializableExtra("selectOrg");
    if (organizationList != null) {
      setOrganizations(organizationList);
    }
    // arg1 selects the drawer lock mode: 0 locks it closed and 1 unlocks it. what selects a date
    // picker. Both new Message() and Message.obtain() leave arg1 at 0, so the date-picker messages
    // also lock the drawer closed.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.arg1 == 0) {
          drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (msg.arg1 == 1) {
          drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // 291 shows an unlimited picker. 564 shows the same picker limited by startDate and
        // endDate. Both store the choice and then call the page's getDate().
        if (msg.what == 291) {
          final String dateValue = (String) msg.obj;
          new DatePickerHelper(activity) {
            @Override
            public void onDateSelected(String date, View v) {
              // For example, dateValue "begin" and a picked date give "begin,<picked date>". The
              // page splits this to know which field the date is for.
              dateString = dateValue + "," + date;
              webView.loadUrl("javascript:getDate()");
            }
          }.show();
        }
        if (msg.what == 564) {
          final String dateValue = (String) msg.obj;
          new DatePickerHelper(activity) {
            @Override
            public void onDateSelected(String date, View v) {
              dateString = dateValue + "," + date;
              webView.loadUrl("javascript:getDate()");
            }
          }.setMinDate(startDate).setMaxDate(endDate).show();
        }
        super.handleMessage(msg);
      }
    };
    // GridActivity's onCreate runs before content_frame is looked up below, so the frame must
    // exist by the time it returns.
    super.onCreate(savedInstanceState);
    // moudle stays null when the extra is missing. It is only forwarded to the statistics screen
    // when the drawer closes.
    if (intent != null && (Moudle) intent.getSerializableExtra("moudle") != null) {
      moudle = (Moudle) intent.getSerializableExtra("moudle");
    }

    View rootView = LayoutInflater.from(this).inflate(R.layout.activity_base_web, null);

    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
    frameLayout.addView(rootView);
    initWebView(rootView);
    RelativeLayout pageContainer = (RelativeLayout) rootView.findViewById(R.id.linear);
    // A non-empty urlPath is loaded exactly as given. Otherwise the "path" extra is expanded by
    // UrlUtil.buildUrl.
    if (TextUtils.isEmpty(filePath)) {
      pageContainer.addView(loadPage(UrlUtil.buildUrl(getIntent().getStringExtra("path"))));
    } else {
      pageContainer.addView(loadPage(filePath));
    }
    orgListView.refreshList();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new drawer listener replaces the old one on every resume. Only closing the drawer has an
    // effect.
    drawerLayout.setDrawerListener(new ActionBarDrawerToggle(
        this,
        drawerLayout, /* DrawerLayout对象 */
        R.drawable.login_logo, /* nav drawer icon to replace 'Up' caret */
        R.string.pass, /* "open drawer" description */
        R.string.cancel /* "close drawer" description */
        ) {

      @Override
      public void onDrawerClosed(View drawerView) {
        // With a level, orgLevel is updated. Level 10 or higher (for example 12) replaces this
        // screen with the statistics screen. Level 0 asks the page to run orgSelect(). Levels 1 to
        // 9 do nothing. A null level leaves orgLevel unchanged.
        if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel() != null) {
          orgLevel =
              CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId();
          if (orgLevel >= 10) {
            Intent intent = new Intent(BaseWebView.this, BasicDataMoudleStatisticsActivity.class);
            intent.putExtra("moudle", moudle);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            finish();
          } else if (orgLevel == 0) {
            // The page call is posted to handler instead of being run inside the drawer callback.
            handler.post(new Runnable() {
              @Override
              public void run() {
                webView.loadUrl("javascript:orgSelect()");
              }
            });
          }
        }
      }

      @Override
      public void onDrawerOpened(View drawerView) {
      }
    });
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void initWebView(View rootView) {
    progressBar = (ProgressBar) rootView.findViewById(R.id.progeressBar);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    // Images stay blocked until onPageFinished lifts the block, so text and layout render first.
    webView.getSettings().setBlockNetworkImage(true);
    // A cached copy is used whenever one exists, even a stale one. The network is used only when
    // no cache entry exists.
    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web database and app cache files share one folder under the app's private files directory.
    String dir = getFilesDir().getAbsolutePath() + File.separator + "appCaches";
    Log.i("test", "cachePath:" + dir);
    webView.getSettings().setDatabasePath(dir);
    webView.getSettings().setAppCachePath(dir);
    webView.getSettings().setAppCacheEnabled(true);
    webView.requestFocus();
    // -1 is MATCH_PARENT for both width and height. The rule places the page just under the
    // progress bar.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
    layoutParams.addRule(RelativeLayout.BELOW, R.id.progeressBar);
    webView.setLayoutParams(layoutParams);
    // Exposes JsBridge's @JavascriptInterface methods to page script under this name. Renaming it
    // breaks every page call.
    webView.addJavascriptInterface(new JsBridge(), "aldelin");
    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Activity.setProgress uses a 0 to 10000 scale, so a page progress of 50 becomes 5000.
        activity.setProgress(newProgress * 100);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setProgress(newProgress);
        // The bar is shown on every update and hidden only when progress reaches exactly 100.
        if (newProgress == 100) {
          progressBar.setVisibility(View.GONE);
        }
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
        localBuilder.setTitle("消息提示")
            .setMessage(message)
            .setPositiveButton("确定", null);
        localBuilder.setCancelable(false);
        localBuilder.setIcon(R.drawable.ic_launcher);
        localBuilder.create().show();
        result.confirm();
        return true;
      }
    });
    webView.setWebViewClient(webViewClient);
  }

  /**
   * Starts loading uri and returns the same webView so the caller can add it to a layout. It needs
   * initWebView to have run first.
   */
  public WebView loadPage(String uri) {
    webView.loadUrl(uri);
    return webView;
  }

  @Override
  public void onLocationSuccess(double lat, double lon, String address) {
    longitude = lon;
    latitude = lat;
    webView.post(new Runnable() {

      @Override
      public void run() {
        ToastUtil.show("定位成功", true);
        webView.loadUrl("javascript:setLocation()");
      }

    });
  }

  @Override
  public void onLocationError(int errorCode, String errorInfo) {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      case IMAGE_REQUEST_CODE:
        // 图库返回
        if (resultCode == Activity.RESULT_OK) {
          // The gallery returns the picked image's Uri in data.
          saveBitmapFromUri(data.getData());
        }
        break;
      case CAMERA_REQUEST_CODE:
        // 相机返回
        if (resultCode == Activity.RESULT_OK) {
          // The camera wrote the full photo to the Uri set as EXTRA_OUTPUT, so the Uri is read
          // back from imagePicker rather than from data.
          saveBitmapFromUri(imagePicker.getImageUri());
        }
        break;
      case CAMERA_THUMBNAIL_REQUEST_CODE:
        // 相机返回
        if (resultCode == Activity.RESULT_OK) {
          // Without EXTRA_OUTPUT, the camera returns only a small Bitmap under the "data" extra.
          // It is saved as a JPEG in the image cache and then uploaded.
          Bundle extras = data.getExtras();
          if (extras != null) {
            Bitmap bitmap = (Bitmap) extras.getParcelable("data");
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            String imgPath = "";
            try {
              String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
              imgPath = StoragePaths.IMAGE_CACHE_DIR + "IMG_" + fileName + ".jpg";
              File file = FileUtils.createFile(imgPath);
              FileOutputStream fos = new FileOutputStream(file);
              try {
                bitmap.compress(format, 100, fos);
              } finally {
                fos.close();
              }
            } catch (FileNotFoundException e) {
              ErrorLogger.logException(e);
              return;
            } catch (NullPointerException e) {
              ErrorLogger.logException(e);
              return;
            } catch (IOException e) {
              ErrorLogger.logException(e);
              return;
            }
            File image = new File(imgPath);
            imagePicker.uploadImage(image);
          }
        }
        break;
      case TIME_PICKER_REQUEST_CODE:
        // With no pending callback the result is dropped. A cancelled or empty result delivers
        // null, so the waiting callback still completes.
        if (uploadMessage == null) {
          return;
        }
        Uri result =
            data == null || resultCode != RESULT_OK ? null : data.getData();
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
        break;
      default:

        break;
    }
  }

  /**
   * Decodes the image, writes it as a JPEG at quality 100 to IMAGE_CACHE_DIR named IMG_ plus a
   * yyyyMMdd_HHmmss stamp, and uploads that copy. A null pathUri does nothing.
   */
  private void saveBitmapFromUri(Uri pathUri) {
    if (pathUri != null) {
      Bitmap bitmap = null;
      try {
        bitmap = ToastUtil.decodeBitmap(this, pathUri);
      } catch (IOException e) {
        e.printStackTrace();
      }
      Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
      String imgPath = "";
      try {
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imgPath = StoragePaths.IMAGE_CACHE_DIR + "IMG_" + fileName + ".jpg";
        File file = FileUtils.createFile(imgPath);
        FileOutputStream fos = new FileOutputStream(file);
        try {
          // When decoding failed, this returns before upload. The finally block still closes the
          // stream first.
          if (bitmap == null) return;
          bitmap.compress(format, 100, fos);
        } finally {
          fos.close();
        }
        ErrorLogger.logMessage(bitmap.getWidth() + ":" + bitmap.getHeight());
      } catch (FileNotFoundException e) {
        ErrorLogger.logException(e);
        return;
      } catch (NullPointerException e) {
        ErrorLogger.logException(e);
        return;
      } catch (IOException e) {
        ErrorLogger.logException(e);
        return;
      }
      File image = new File(imgPath);
      imagePicker.uploadImage(image);
    }
  }

  /**
   * Opens the gallery or camera for results handled in onActivityResult, and uploads images. As
   * the upload's EventRecorder, it receives the server reply.
   */
  private class ImagePicker implements EventRecorder {

    private Uri imageUri;

    public void openGallery() {
      Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
      galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          "image/*");
      activity.startActivityForResult(galleryIntent, IMAGE_REQUEST_CODE);
    }

    /**
     * If the photo folder cannot be created, createImageFile returns null and the camera is not
     * opened.
     */
    public void openCamera() {
      Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
      File file = createImageFile();
      if (file == null) return;
      int targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
      // For target SDK 24 and up, a FileProvider content Uri with authority packageName +
      // ".fileProvider" is used, and the camera is granted read access. Older targets get a plain
      // file Uri.
      if (targetSdkVersion > 23) {
        imageUri = FileProvider.getUriForFile(activity, activity.getPackageName()
            + ".fileProvider", file);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        imageUri = Uri.fromFile(file);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      }
      activity.startActivityForResult(i, CAMERA_REQUEST_CODE);
    }

    /**
     * Builds a path under IMAGE_ATTACHMENT_DIR without creating the file. Names are stamped to the
     * second, so two photos taken in the same second share a name.
     */
    private File createImageFile() {
      File photoDir = new File(StoragePaths.IMAGE_ATTACHMENT_DIR);
      File photo = null;
      if (!photoDir.exists() && !photoDir.mkdirs()) {
        ErrorLogger.logMessage("failed to create directory");
        return null;
      }
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      String imageFileName = "IMG_" + timeStamp + ".jpg";
      photo = new File(photoDir.getPath() + File.separator + imageFileName);
      return photo;
    }

    /**
     * A null image does nothing. The single code 3333 is handed to HttpSender and comes back in
     * recordEvent to mark this reply.
     */
    public void uploadImage(File image) {
      if (image == null) return;
      List<File> images = new ArrayList<File>();
      images.add(image);
      int[] codes = new int[] { 3333 };
      HttpSender sender = new HttpSender(BaseWebView.this,
          HttpClientManager.getInstance().getHttpClient(),
          activity.getString(R.string.action_upload_img), null, images, false, true,
          ImagePicker.this, codes);
      HttpClientManager.getInstance().sendRequest(sender);
    }

    public Uri getImageUri() {
      return imageUri;
    }

    @Override
    public void recordEvent(String value, int... codes) {
      // Only replies tagged 3333 are used. The reply becomes picPath, and the page is told to read
      // it through setImgUrl().
      if (codes[0] == 3333) {
        picPath = value;
        webView.loadUrl("javascript:setImgUrl()");
      }
    }

    @Override
    public void recordError(String error, int... codes) {
      ToastUtil.show(error, false);
    }
  }

  /**
   * Copies files picked in the file browser into the file cache, uploads the copies, and passes
   * the server reply to the page.
   */
  private class FileUploadCallback implements EventRecorder {

    /**
     * Does nothing for a null or empty list.
     */
    public void uploadFiles(List<File> files) {
      if (files == null || files.size() == 0) return;
      List<File> uploadFiles = new ArrayList<File>();
      int i = 1;
      for (File file : files) {
        try {
          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
          // subfix is the text after the last dot. For example, "report.pdf" as the first file
          // gives stamp + "1.pdf". A name without a dot uses the whole name as subfix.
          String subfix = file.getName().substring(file.getName().lastIndexOf(".") + 1);
          File fileCache =
              FileUtils.createFile((StoragePaths.FILE_CACHE_DIR + timeStamp + i + "." + subfix));
          FileUtils.copyFile(file, fileCache);
          uploadFiles.add(fileCache);
          // The counter rises only after a successful copy, so a failed file is skipped without
          // leaving a gap.
          i++;
        } catch (FileNotFoundException e) {
          ErrorLogger.logException(e);
        } catch (NullPointerException e) {
          ErrorLogger.logException(e);
        } catch (IOException e) {
          ErrorLogger.logException(e);
        }
      }
      // The upload is sent even when every copy failed and uploadFiles is empty.
      int[] codes = new int[] { 3333 };
      HttpSender sender = new HttpSender(BaseWebView.this, HttpClientManager.getInstance()
          .getHttpClient(), activity.getString(R.string.action_upload_file), null,
          uploadFiles, false, true, FileUploadCallback.this, codes);
      HttpClientManager.getInstance().sendRequest(sender);
    }

    @Override
    public void recordEvent(String value, int... codes) {
      if (codes[0] == 3333) {
        selectedFilePath = value;
        webView.loadUrl("javascript:setFileUrl()");
      }
    }

    @Override
    public void recordError(String error, int... codes) {
      ToastUtil.show(error, false);
    }
  }

  /**
   * Methods called from page script. They run on the WebView's bridge thread, so WebView calls are
   * posted to the UI thread.
   */
  public class JsBridge {

    @JavascriptInterface
    public String getWebParam() {
      // For example, optType true with searchValue "abc" gives "true_abc". A null searchValue
      // gives "false_null".
      return optType + "_" + searchValue;
    }

    @JavascriptInterface
    public void freshWebParam() {
      optType = false;
      searchValue = "";
    }

    @JavascriptInterface
    public String getOrg() {
      // Builds "id,name,level". The level part is empty when the organization has none.
      String temp = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()
          + "," + CommonVariable.CURRENTORGLIST.getCurrentOrg()
              .getOrgName()
          + "," + (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel() == null ? ""
              : CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId());
      // cachedOrg ends up equal to temp either way, so the freshly built string is always
      // returned.
      boolean isOrgChanged = cachedOrg != null && cachedOrg.equals(temp) ? false : true;
      if (cachedOrg == null || isOrgChanged) {
        cachedOrg = temp;
      }
      return cachedOrg;
    }

    @JavascriptInterface
    public void showOrgSelected() {
      handler.post(openDrawerRunnable);
    }

    @JavascriptInterface
    public void goForward() {
      // WebView navigation must run on the UI thread, so goForward, goBack and reload post their
      // call.
      webView.post(new Runnable() {
        @Override
        public void run() {
          webView.goForward();
        }
      });
    }

    @JavascriptInterface
    public void goBack() {
      webView.post(new Runnable() {
        @Override
        public void run() {
          webView.goBack();
        }
      });
    }

    @JavascriptInterface
    public void reload() {
      webView.post(new Runnable() {
        @Override
        public void run() {
          webView.reload();
        }
      });
    }

    @JavascriptInterface
    public void lockOpen() {
      // Goes through handler because the drawer can only be changed on its thread. arg1 0 means
      // locked closed.
      Message msg = new Message();
      msg.arg1 = 0;
      handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void unLockOpen() {
      Message msg = new Message();
      msg.arg1 = 1;
      handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void showMsg(String msg) {
      ToastUtil.show(msg, false);
    }

    @JavascriptInterface
    public void backToLogin() {
      // Opens the login or launch screen chosen by the global version type and shows a
      // duplicate-user toast. The current screen is not finished.
      redirectByVersion(CommonVariable.versionType);
      ToastUtil.show(R.string.error_duplicate_user, true);
    }

    @JavascriptInterface
    public void showPhotoPickDialog() {
      // The dialog is built once and then reused. Position 0 opens the camera and position 1 opens
      // the gallery. A dialog that is already showing is not shown again.
      if (photoDialog == null) {
        String[] items = activity.getResources().getStringArray(R.array.population_photo);
        photoDialog = new DialogBuilder(activity)
            .showCloseIcon()
            .setTitleResource(R.string.operation)
            .setItems(items, new ItemClickListener() {
              @Override
              public boolean onChoice(AdapterView<?> parent, View view, int position, boolean checked) {
                switch (position) {
                  case 0:
                    imagePicker.openCamera();
                    break;
                  case 1:
                    // 图库
                    imagePicker.openGallery();
                    break;
                  default:
                    break;
                }
                return false;
              }
            })
            .build();
      }
      if (!photoDialog.isShowing()) {
        photoDialog.show();
      }
    }

    @JavascriptInterface
    public void showFileBrowerDialog() {
      // The browser is built once. Every selection change uploads the whole current choice list
      // again.
      if (fileBrowser == null) {
        fileBrowser = new FilePickerDialog(activity) {

          @Override
          public void onSelectionChanged(ArrayList<File> choices) {
            super.onSelectionChanged(choices);
            fileUploadCallback.uploadFiles(choices);
          }
        };
      }
      fileBrowser.show();
    }

    @JavascriptInterface
    public void startLocationManager() {
      // Does not start location updates. onBack reads a stored or last known position and pushes
      // it to the page.
      onBack();
    }

    @JavascriptInterface
    public double getLongitude() {
      return longitude;
    }

    @JavascriptInterface
    public double getLatitude() {
      return latitude;
    }

    @JavascriptInterface
    public String getPicPath() {
      return picPath;
    }

    @JavascriptInterface
    public void showDatePicker(String dateValue) {
      // Dialogs must be shown on the handler's thread, so only the date key is sent in a 291
      // message.
      Message msg = Message.obtain();
      msg.what = 291;
      msg.obj = dateValue;
      handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void showDatePicker(String dateValue, String startDate, String endDate) {
      // The bounds are stored before the 564 message is sent, so the handler reads them when it
      // builds the picker.
      BaseWebView.this.startDate = startDate;
      BaseWebView.this.endDate = endDate;
      Message msg = Message.obtain();
      msg.obj = dateValue;
      msg.what = 564;
      handler.sendMessage(msg);
    }

    @JavascriptInterface
    public String getDateString() {
      return dateString;
    }

    @JavascriptInterface
    public void back() {
      // Calls the overridden finish(), which also resets the organization list.
      finish();
    }

    @JavascriptInterface
    public void load(String url) {
      // Null or empty URLs are ignored. Others are expanded by UrlUtil.buildUrl and loaded on the
      // UI thread.
      if (url != null && !url.equals("")) {
        final String target = UrlUtil.buildUrl(url);
        webView.post(new Runnable() {
          @Override
          public void run() {
            webView.loadUrl(target);
          }
        });
      }
    }

    @JavascriptInterface
    public boolean checkNetwork() {
      ConnectivityManager manager =
          (ConnectivityManager) GlobalApplication.getInstance()
              .getApplicationContext()
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = manager.getActiveNetworkInfo();
      // True only when an active network exists and reports itself connected.
      return networkInfo != null && networkInfo.isConnected() ? true : false;
    }

    @JavascriptInterface
    public String getSelectedFilePath() {
      return selectedFilePath;
    }

    @JavascriptInterface
    public String downloadFile(String url) {
      // Takes the file name from the part after the last '&'. For example, "x?id=5&name=a.pdf"
      // gives fileName "a.pdf" and webPath "x?id=5". A URL without '&' makes substring(0, -1)
      // throw.
      int fileNamePos = url.lastIndexOf("&") + 1;
      String linkd = url.substring(fileNamePos, url.length());
      int i = linkd.indexOf("=");
      String fileName = linkd.substring(i + 1, linkd.length());
      String webPath = url.substring(0, fileNamePos - 1);
      DownloadHelper downloadHelper = new DownloadHelper();
      // Returns the local save path at once, while the download continues in the background.
      return downloadHelper.download(webPath, fileName);
    }

    @JavascriptInterface
    public String getDownloadFilePath() {
      return downloadFilePath;
    }
  }

  public void redirectByVersion(String versionType) {
    // The argument is replaced by the global value, so only CommonVariable.versionType decides the
    // target. Any other value opens nothing.
    versionType = CommonVariable.versionType;
    if ("cmcc".equals(versionType)) {
      Intent intent = new Intent(activity, LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

    }
    if ("cdma".equals(versionType)) {
      Intent intent = new Intent(activity, LaunchActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

    }
  }

  /**
   * The stamp is fixed when the helper is created. downloadFile creates a new helper for each
   * call, so each download gets its own stamp.
   */
  private class DownloadHelper {

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");;
    private String timeStamp = sdf.format(new Date());

    public String download(String url, String fileName) {
      // The path is STORAGE_ROOT_DIR + yyyyMMddHHmmss stamp + the last segment of fileName, with
      // no separator. For example, "a.pdf" becomes root + stamp + "a.pdf".
      String filePath = StoragePaths.STORAGE_ROOT_DIR + timeStamp + new File(fileName).getName();
      downloadFilePath = filePath;
      FileDownloadTask task = new FileDownloadTask(url, filePath);
      task.execute();
      return filePath;
    }
  }

  /**
   * Streams url into savePath on a worker thread and then tells the page through
   * completDownload().
   */
  private class FileDownloadTask extends AsyncTask<Integer, Integer, File> {

    String url;
    String savePath;

    public FileDownloadTask(String url, String savePath) {
      this.url = url;
      this.savePath = savePath;
    }

    protected void onPreExecute() {};

    protected void onDownloadProgress(Integer... value) {};

    protected void onDownloadFinished(File result) {
      // A failed download makes no page call. The path sent to the page comes from the shared
      // downloadFilePath field, which holds the most recently started download.
      if (result == null) return;
      // Escape the path so it stays a single JavaScript string literal
      String escapedPath = downloadFilePath.replace("\\", "\\\\").replace("'", "\\'");
      // For example, the path a'b is sent as completDownload('a\'b').
      webView.loadUrl("javascript:completDownload('" + escapedPath + "')");
    };

    @Override
    protected File doInBackground(Integer... params) {
      // A null stream shows a toast and returns null, so onPostExecute skips the page call.
      InputStream inputStream = HttpDownloader.openStream(url);
      FileOutputStream fos = null;
      if (inputStream == null) {
        ToastUtil.show("文件下载失败", false);
        return null;
      }
      File file = new File(savePath);
      try {
        // Copies in 1 KB chunks and publishes the number of chunks written, not bytes or a
        // percentage.
        int len = -1, count = 0;
        byte[] buffer = new byte[1024];
        fos = new FileOutputStream(file);
        while ((len = inputStream.read(buffer)) != -1) {
          fos.write(buffer, 0, len);
          publishProgress(count++);
        }
        fos.flush();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      } finally {
        try {
          if (inputStream != null) {
            inputStream.close();
          }
          if (fos != null) {
            fos.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return file;
    };

    /**
     * AsyncTask runs this and onPostExecute on the UI thread, so the page call in
     * onDownloadFinished is allowed.
     */
    protected void onProgressUpdate(Integer... values) {
      onDownloadProgress(values);
    };

    protected void onPostExecute(File result) {
      onDownloadFinished(result);
    };
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView.getUrl() == null || webView.getUrl().contains("view")
          || webView.getUrl().contains("edit") || webView.getUrl().contains("add")) {
        if (webView.canGoBack()) {
          webView.goBack();
          return true;
        }
        webView.loadUrl("javascript:backToList()");
        return true;
      }
      // Finishing does not return, so the back key still reaches super.onKeyDown.
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void finish() {
    if (organizations != null && organizations.size() > 0) {
      organizations.clear();
    }
    AppHandlerHolder.leftContainer.removeAllViews();
    OrganizationDao dao = new OrganizationDao(this);
    CommonVariable.CURRENTORGLIST =
        dao.findChildOrganizations(CommonVariable.currentUser.getOrganization()
            .getId());
    dao.close();
    if (drawerLayout.isDrawerOpen(leftOrgLayout)) {
      drawerLayout.closeDrawer(leftOrgLayout);
    }
    super.finish();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // true also removes disk cache files, not only memory.
    webView.clearCache(true);
  }

  private void onBack() {
    // Saved coordinates in the "location_info" preferences take priority. A value that is not a
    // number makes parseDouble throw.
    SharedPreferences sp =
        getSharedPreferences("location_info", Activity.MODE_PRIVATE);
    String longitude = sp.getString("longitude", "");
    String latitude = sp.getString("latitude", "");
    if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
      updateLocation(Double.parseDouble(longitude), Double.parseDouble(latitude));
    } else {
      // Without saved values, the location client's last known fix is used. If there is none, only
      // a toast is shown.
      AMapLocation aLocation =
          LocationHelper.getInstance().getLocationClient().getLastKnownLocation();
      if (aLocation != null) {
        updateLocation(aLocation.getLongitude(), aLocation.getLatitude());
      } else {
        webView.post(new Runnable() {

          @Override
          public void run() {
            ToastUtil.show("获取位置信息失败,GPS信号弱", true);
          }
        });

      }
    }
  }

  /**
   * Parameters are ordered longitude first. The page is told through setLocation() and reads the
   * values back through the getters.
   */
  private void updateLocation(double longitude, double latitude) {
    this.longitude = longitude;
    this.latitude = latitude;
    webView.post(new Runnable() {

      @Override
      public void run() {
        ToastUtil.show("获取成功", true);
        webView.loadUrl("javascript:setLocation()");
      }
    });
  }

}
