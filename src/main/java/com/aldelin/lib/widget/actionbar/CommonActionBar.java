/*
 * Custom title bar view. The three-argument constructor reads styled attributes (title text, color
 * and size, back icon, background, height), inflates a layout into this frame and applies those
 * values to its child views. initAttributes must run before initViews, because initViews pushes
 * the fields read from the TypedArray onto the inflated views. Setters change the title, its color
 * and size, the back icon and the background after construction. Clicks on the back icon reach the
 * optional OnActionBarItemClickListener together with the clicked view's id.
 */
package com.aldelin.lib.widget.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldelin.lib.util.ResourceUtils;
import com.aldelin.lib.util.ScreenUtils;
import com.aldelin.lib.widget.R;

/**
 * 标题栏
 */

public class CommonActionBar extends FrameLayout implements View.OnClickListener {

    private static final String TAG = CommonActionBar.class.getSimpleName();

    private Context context;
    private RelativeLayout rootLayout;//布局根控件
    private LinearLayout menuLeftLayout;//标题栏左侧控件布局
    private LinearLayout titleCenterLayout;//标题文字所在布局
    private LinearLayout menuRightLayout;//标题栏右侧控件布局

    private int actionBarHeight;//标题栏高度
    private Drawable backgroundDrawable;//标题栏背景

    private ImageView backImageView;//当前页面 返回按钮
    private Drawable leftDrawable;//当前页面 返回按钮图标
    private TextView centerTextView;//当前页面 标题文字
    private String centerText;//当前页面 标题文字内容
    private int centerTextSize;//当前页面 标题文字大小
    private int centerTextColor;//当前页面 标题文字颜色

    public CommonActionBar(Context context) {
        // Both shorter constructors chain to the three-argument one, so every path reads
        // attributes and inflates.
        this(context, null);
    }

    public CommonActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Values come from the XML attributes, then the theme's defStyleAttr, then
        // ActionBarDefaultStyle when neither supplies one.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CommonActionBar,
                defStyleAttr, R.style.ActionBarDefaultStyle);
        centerText = a.getString(R.styleable.CommonActionBar_centerText);
        centerTextColor = a.getColor(R.styleable.CommonActionBar_centerTextColor, Color.BLACK);
        // The default title size is 25sp converted to pixels. The size is stored in pixels so that
        // applyTextSize can apply it without scaling it a second time.
        centerTextSize = a.getDimensionPixelSize(R.styleable.CommonActionBar_centerTextSize, ScreenUtils.spToPx(context, 25.0F));

        leftDrawable = a.getDrawable(R.styleable.CommonActionBar_actionBarLeftDrawable);
        backgroundDrawable = a.getDrawable(R.styleable.CommonActionBar_actionBarBackground);
        // The height falls back to the height_48_dp dimension resource and is stored in pixels.
        actionBarHeight = a.getDimensionPixelSize(R.styleable.CommonActionBar_actionBarHeight, getResources().getDimensionPixelSize(R.dimen.height_48_dp));
        // Every value is read before recycle, because the TypedArray must not be used afterwards.
        a.recycle();
        initViews(context);
    }

    /**
     * 初始化标题栏
     */
    public void initViews(Context context) {
        this.context = context;
        // attachToRoot is true, so the layout's children become children of this FrameLayout and
        // findViewById below can locate them.
        LayoutInflater.from(this.context).inflate(R.layout.common_action_bar, this, true);

        rootLayout = (RelativeLayout) findViewById(R.id.rl_action_bar);

        centerTextView = (TextView) findViewById(R.id.tv_title_center);

        menuLeftLayout = (LinearLayout) findViewById(R.id.ll_menu_left);
        titleCenterLayout = (LinearLayout) findViewById(R.id.ll_title_center);
        menuRightLayout = (LinearLayout) findViewById(R.id.ll_menu_right);

        backImageView = (ImageView) findViewById(R.id.iv_menu_back);
        // leftDrawable is null when the attribute is absent, which leaves the back icon empty.
        backImageView.setImageDrawable(leftDrawable);
        // The back icon is the only view wired to onClick here, so the listener receives
        // R.id.iv_menu_back.
        backImageView.setOnClickListener(this);

        setCenterText(centerText);
        setTextColorCentent(centerTextColor);
        setTextSizeCenter(centerTextSize);
        // Runs after rootLayout has been found, so the background goes to the inner layout instead
        // of the frame.
        setBackground(backgroundDrawable);
        setActionBarHeight(actionBarHeight);
    }

    //=============================对外公开的API=============================//

    /**
     * 设置当前页面的标题
     */
    public void setCenterText(String string) {
        applyText(centerTextView, string);
    }

    /**
     * 设置当前页面的标题
     */
    public void setCenterText(int rid) {
        // Uses the context stored by initViews, so this must not be called before the view has
        // been inflated.
        applyText(centerTextView, ResourceUtils.getString(context, rid));
    }

    /**
     * 获取当前标题文字内容
     */
    public String getCenterText() {
        // Reads the displayed text, which is "" after the title has been set to null or empty.
        return centerTextView.getText().toString();
    }

    /**
     * 设置当前标题的文字颜色值
     */
    public void setTextColorCentent(int color) {
        applyTextColor(centerTextView, color);
    }

    /**
     * 设置当前标题的文字大小
     */
    public void setTextSizeCenter(int textSize) {
        applyTextSize(centerTextView, textSize);
    }

    @Override
    public void setBackground(Drawable background) {
        // Before initViews has set rootLayout, the drawable is applied to this frame itself
        // instead.
        if (rootLayout == null) {
            super.setBackgroundDrawable(background);
            return;
        }
        // View.setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            rootLayout.setBackground(background);
        } else {
            rootLayout.setBackgroundDrawable(background);
        }
    }

    /**
     * 设置标题栏高度
     */
    private void setActionBarHeight(int height) {
        this.actionBarHeight = height;
        // Relies on the layout params that rootLayout received from inflation, and changes only
        // their pixel height.
        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        lp.height = height;
        rootLayout.setLayoutParams(lp);
    }

    /**
     * 设置当前页面返回按钮图标
     */
    public void setImgLeft(int rId) {
        // The resource's drawable replaces the icon. The stored leftDrawable field keeps its
        // original attribute value.
        loadImage(rId, leftDrawable, backImageView);
    }

    //=============================对外公开的API=============================//

    //=============================内部辅助功能方法=============================//
    private void applyText(TextView target, String string) {
        // A null or empty title is shown as "". Whitespace-only text is kept as it is.
        target.setText(isNullOrEmpty(string) ? "" : string);
    }

    private void applyTextColor(TextView target, int color) {
        target.setTextColor(color);
    }

    private void applyTextSize(TextView target, int textSize) {
        // Uses COMPLEX_UNIT_PX because the stored sizes are already in pixels.
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    // 加载本地资源图片，找不到时清空图标
    private void loadImage(int rId, Drawable drawable, ImageView target) {
        Drawable draw = null;
        try {
            // A failed lookup is logged and leaves draw null, so the icon is cleared rather than
            // kept.
            draw = ResourceUtils.getDrawable(context, rId);
        } catch (Exception e) {
            Log.i(TAG, "资源没有找到！");
        }
        target.setImageDrawable(draw);
    }

    private boolean isNullOrEmpty(String string) {
        return string == null || "".equals(string);
    }
    //=============================内部辅助功能方法=============================//

    //=============================生命周期控制方法=============================//
    @Override
    protected void onFinishInflate() {
        // Adds nothing beyond the superclass behaviour.
        super.onFinishInflate();
    }
    //=============================生命周期控制方法=============================//

    //=============================标题栏点击事件回调接口、外部赋值=============================//

    /**
     * view的id 对应R文件的静态常量
     */
    OnActionBarItemClickListener listener;

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (listener != null) {
            listener.onItemClick(v, v.getId());
        }
    }

    /**
     * 提供 点击监听接口，点击事件回调
     */
    public void setOnActionBarItemClickListener(OnActionBarItemClickListener listener) {
        // Replaces any earlier listener. Passing null stops callbacks.
        this.listener = listener;
    }

    /**
     * 点击监听事件
     */
    public interface OnActionBarItemClickListener {

        /**
         * 控件的点击事件
         *
         * @param v  View
         * @param id 被点击控件的ID
         */
        void onItemClick(View v, int id);
    }
//=============================标题栏点击事件方法=============================//
}
