/*
 * Static helpers that each build, style and show one dialog or popup in a single call and return
 * the shown instance, or null when a guard rejects the input. Option, date, area, confirm and
 * download dialogs share one corner radius, width and height scale pattern, plus the public static
 * animation and colour fields declared here. These fields are mutable and read at call time, so
 * changing them affects only dialogs created afterwards. Click callbacks are wrapped so that the
 * dialog is dismissed before the caller's listener runs.
 */
package com.aldelin.lib.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.flyco.a.a.b;
import com.flyco.a.b.a_2;
import com.aldelin.lib.R;
import com.aldelin.lib.util.ResourceUtils;

import java.util.Date;
import java.util.List;

public class DialogUtils {

    /**
     * 动画播放时间（毫秒）
     */
    public static int ENTER_ANIMATION_TIME_MILLS = 300;
    /**
     * Exit animation duration in milliseconds; it is paired with each dismiss animation in the
     * same way the enter time is paired with each show animation.
     */
    public static int EXIT_ANIMATION_TIME_MILLS = 200;
    /**
     * When false, the option, date, area and download dialogs receive null animations, and the
     * confirm dialog skips its animation calls entirely.
     */
    public static boolean SHOW_ANIMATION = true;
    /**
     * Title background and text colours used only by the single and multi option dialogs.
     */
    public static int COLOR_OPTION_TITLE_BG = Color.parseColor("#fffafafa");
    public static int COLOR_OPTION_TITLE_TEXT = Color.parseColor("#8a000000");


    /**
     * 单选对话框
     *
     * @param context     上下文
     * @param items       选项数据
     * @param title       dialog标题
     * @param optionListener 回调通知
     * @return SingleOptionDialog
     */
    public static SingleOptionDialog showSingleOptionDialog(Context context, List<String> items, String title,
                                                            SingleOptionDialog.SingleOptionDialogListener optionListener) {
        // A null or empty list yields no dialog and a null return, so callers must null-check the
        // result.
        if(items == null || items.size() == 0){
            return null;
        }
        SingleOptionDialog dlg = new SingleOptionDialog(context,items);
        // A null title falls back to the default prompt, but an empty string is passed through
        // unchanged and shows a blank title.
        dlg.setOnSingleOptionListener(optionListener).title(title == null ? "请选择" : title)
                .titleTextSizeSP(18)
                .titleBgColor(COLOR_OPTION_TITLE_BG).titleTextColor(COLOR_OPTION_TITLE_TEXT)
                .titleGravity(Gravity.LEFT).itemGravity(Gravity.LEFT).cornerRadius(5).widthScale(0.8f)
                .heightScale(0.75f).layoutAnimation(null)
                .showAnim(SHOW_ANIMATION ? new com.flyco.a.a.a_2() : null, ENTER_ANIMATION_TIME_MILLS)
                .dismissAnim(SHOW_ANIMATION ? new a_2() : null, EXIT_ANIMATION_TIME_MILLS).show();
        return dlg;
    }

    /**
     * 多选对话框
     *
     * @param context     上下文
     * @param items       选项数据
     * @param title       dialog标题
     * @param positionList   选中的位置集合
     * @param optionListener 回调通知
     * @return MultiOptionDialog
     */
    public static MultiOptionDialog showMultiOptionDialog(Context context, List<String> items,
                                                          List<Integer> positionList, String title,
                                                          MultiOptionDialog.MultiOptionDialogListener optionListener) {
        if(items == null || items.size() == 0){
            return null;
        }
        MultiOptionDialog dlg = new MultiOptionDialog(context,items);
        // The selected positions are handed over before the dialog is shown, so the initial check
        // marks are in place when it first appears; a null list is passed through as-is.
        dlg.setOnMultiOptionListener(optionListener).setSelectedPosition(positionList)
                .title(title == null ? "请选择" : title)
                .titleTextSizeSp(18)
                .titleBgColor(COLOR_OPTION_TITLE_BG).titleTextColor(COLOR_OPTION_TITLE_TEXT)
                .titleGravity(Gravity.LEFT).itemGravity(Gravity.LEFT).checkBoxGravity(Gravity.RIGHT)
                .cornerRadius(5).widthScale(0.8f).heightScale(0.75f)
                .layoutAnimation(null)
                .showAnim(SHOW_ANIMATION ? new com.flyco.a.a.a_2() : null, ENTER_ANIMATION_TIME_MILLS)
                .dismissAnim(SHOW_ANIMATION ? new a_2() : null, EXIT_ANIMATION_TIME_MILLS).show();
        return dlg;
    }

    /**
     * 日期选择器
     *
     * @param context     上下文
     * @param pickerType  选择器类型
     * @param selectDate  初始化的日期
     * @param pickerListener 选择日期
     * @return 日期选择器
     */
    public static DatePickerDialog showDatePickerDialog(Context context, int pickerType, Date selectDate,
                                                        DatePickerDialog.DatePickerListener pickerListener) {
        // Unlike the option dialogs, there is no guard here, so a null context or date reaches the
        // dialog directly.
        DatePickerDialog dlg = new DatePickerDialog(context);
        dlg.setOnDatePickerListener(pickerListener);
        dlg.setPickType(pickerType);
        dlg.cornerRadius(5).widthScale(0.9f).heightScale(0.65f)
                .showAnim(SHOW_ANIMATION ? new com.flyco.a.a.a_2() : null, ENTER_ANIMATION_TIME_MILLS)
                .dismissAnim(SHOW_ANIMATION ? new a_2() : null, EXIT_ANIMATION_TIME_MILLS).show();
        // 在show()之后初始化数据
        dlg.initData(selectDate);
        return dlg;
    }

    /**
     * 地址选择对话框
     *
     * @param context         上下文
     * @param items           可选数据
     * @param defaultCodes    默认选择的地址编码
     * @param areaPickListener 监听
     * @return AreaPickerDialog
     */
    public static AreaPickerDialog showAreaPickerDialog(Context context, String[] items, int[] defaultCodes,
                                                        AreaPickerDialog.AreaPickerListener areaPickListener) {
        // Data is loaded after show(), matching the date picker.
        AreaPickerDialog dlg = new AreaPickerDialog(context);
        dlg.setOnAreaPickerListener(areaPickListener);
        dlg.cornerRadius(5).widthScale(0.9f).heightScale(0.65f)
                .showAnim(SHOW_ANIMATION ? new com.flyco.a.a.a_2() : null, ENTER_ANIMATION_TIME_MILLS)
                .dismissAnim(SHOW_ANIMATION ? new a_2() : null, EXIT_ANIMATION_TIME_MILLS).show();
        // Raw items take precedence: when both items and defaultCodes are given, the codes are
        // ignored, and with neither given the no-argument initData is used.
        if (items != null) {
            dlg.initData(items);
        } else if (defaultCodes != null) {
            dlg.initData(defaultCodes);
        } else {
            dlg.initData();
        }
        return dlg;
    }

    /**
     * pop-menu对话框
     *
     * @param activity     activity对象
     * @param anchor   依赖控件
     * @param xOffSet  x方向的偏移量
     * @param yOffSet  y方向的偏移量
     * @param width    pop-menu的宽度
     * @param menuItems      菜单项数据
     * @param menuItemClickListener 监听
     * @return PopupMenu
     */
    public static PopupMenu showPopMenuDialog(Activity activity, View anchor, int xOffSet, int yOffSet, int width,
                                              List<PopupMenu.MenuItem> menuItems,
                                              PopupMenu.OnMenuItemClickListener menuItemClickListener) {
        return showPopMenuDialog(activity, anchor, xOffSet, yOffSet, width, menuItems, menuItemClickListener, true);
    }

    /**
     * pop-menu对话框
     *
     * @param activity     activity对象
     * @param anchor   依赖控件
     * @param xOffSet  x方向的偏移量
     * @param yOffSet  y方向的偏移量
     * @param width    pop-menu的宽度
     * @param menuItems      菜单项数据
     * @param isShowIcon   是否显示图标
     * @param menuItemClickListener 监听
     * @return PopupMenu
     */
    public static PopupMenu showPopMenuDialog(Activity activity, View anchor, int xOffSet, int yOffSet, int width,
                                              List<PopupMenu.MenuItem> menuItems,
                                              PopupMenu.OnMenuItemClickListener menuItemClickListener,
                                              boolean isShowIcon) {
        // A missing activity or anchor, or an empty item list, returns null without creating a
        // popup.
        if(menuItems == null || menuItems.size() == 0 || anchor == null || activity == null){
            return null;
        }
        PopupMenu popupMenu = new PopupMenu(activity);
        int itemHeight = ResourceUtils.getDimensionPixelSize(activity,R.dimen.height_45_dp);
        // 增加高度的误差值
        int adjustHeight = itemHeight / 3;
        // The height is the total of all rows plus the extra third of a row; for example, a 135 px
        // item with four items gives 135*4 + 45 = 585 px.
        popupMenu.setHeight(itemHeight * menuItems.size() + adjustHeight)
                .setWidth(width).showIcon(isShowIcon).dimBackground(true).needAnimationStyle(true)
                .setAnimationStyle(R.style.PopMenuAnimation).addMenuList(menuItems)
                .setOnMenuItemClickListener(menuItemClickListener).showAsDropDown(anchor, xOffSet, yOffSet);
        return popupMenu;
    }

    /**
     * 确认对话框（左按钮：取消，右按钮：确定）
     *
     * @param context       上下文
     * @param msgStr     提示消息
     * @param title      标题
     * @param rightOnClickListener 右按钮点击监听
     * @return ConfirmDialog
     */
    public static ConfirmDialog showConfirmDialog(Context context, String msgStr, String title,
                                                  View.OnClickListener rightOnClickListener) {
        // The left button uses the default cancel text and has no listener, so it only dismisses
        // the dialog.
        return showConfirmDialog(context, msgStr, title, "取消", "确定", null, rightOnClickListener);
    }

    /**
     * 确认对话框
     *
     * @param context       上下文
     * @param msgStr     提示消息
     * @param title      标题
     * @param leftBtnText      左按钮文案
     * @param rightBtnText      右按钮文案
     * @param rightOnClickListener 右按钮点击监听
     * @return ConfirmDialog
     */
    public static ConfirmDialog showConfirmDialog(Context context, String msgStr, String title,
                                           String leftBtnText, String rightBtnText,
                                           View.OnClickListener rightOnClickListener) {
        // Custom button texts take effect only if both are non-empty, as checked in the full
        // overload.
        return showConfirmDialog(context, msgStr, title, leftBtnText, rightBtnText, null, rightOnClickListener);
    }

    /**
     * 确认对话框（左按钮：取消，右按钮：确定）
     *
     * @param context       上下文
     * @param msgStr     提示消息
     * @param title           标题
     * @param leftOnClickListener  左按钮点击监听
     * @param rightOnClickListener 右按钮点击监听
     * @return ConfirmDialog
     */
    public static ConfirmDialog showConfirmDialog(Context context, String msgStr, String title,
                                           View.OnClickListener leftOnClickListener,
                                           View.OnClickListener rightOnClickListener) {
        // Keeps the default button texts but lets the caller react to the left button as well.
        return showConfirmDialog(context, msgStr, title, "取消", "确定", leftOnClickListener, rightOnClickListener);
    }

    /**
     * 确认对话框
     *
     * @param context       上下文
     * @param msgStr     提示消息
     * @param title           标题
     * @param leftBtnText      左按钮文案
     * @param rightBtnText     右按钮文案
     * @param leftOnClickListener  左按钮点击监听
     * @param rightOnClickListener 右按钮点击监听
     * @return ConfirmDialog
     */
    public static ConfirmDialog showConfirmDialog(Context context, String msgStr, String title,
                                           String leftBtnText, String rightBtnText,
                                           final View.OnClickListener leftOnClickListener,
                                           final View.OnClickListener rightOnClickListener) {
        final ConfirmDialog dialog = new ConfirmDialog(context);
        // With animations off, no animation is set on the confirm dialog.
        if(SHOW_ANIMATION){
            dialog.showAnim(new b(), ENTER_ANIMATION_TIME_MILLS);
            dialog.dismissAnim(new a_2(), EXIT_ANIMATION_TIME_MILLS);
        }

        // If either text is null or empty, neither is applied and the dialog keeps its own button
        // labels.
        if(!TextUtils.isEmpty(leftBtnText) && !TextUtils.isEmpty(rightBtnText)){
            dialog.btnText(leftBtnText, rightBtnText);
        }
        // A null title is replaced by the R.string.warn resource; the message is centred and the
        // width is 85% of the screen scale.
        dialog.title(title == null ? ResourceUtils.getString(context, R.string.warn) : title).cornerRadius(5)
                .content(msgStr).contentGravity(Gravity.CENTER).style(1).btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f).show();

        // Both buttons dismiss the dialog first and then call the caller's listener, passing null
        // as the view, so listeners must not rely on their View argument.
        dialog.setOnBtnClickL(
                new com.flyco.dialog.b.a_2() {//取消
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        if(leftOnClickListener != null){
                            leftOnClickListener.onClick(null);
                        }
                    }
                },
                new com.flyco.dialog.b.a_2() {//确定
                    @Override
                    public void onBtnClick() {
                        // The right button clears the dismiss animation before dismissing, unlike
                        // the left button path.
                        dialog.dismissAnim(null);
                        dialog.dismiss();
                        if(rightOnClickListener != null) {
                            rightOnClickListener.onClick(null);
                        }
                    }
                });
        return dialog;
    }

    /**
     * 弹出模态框
     *
     * @param context     上下文
     * @param items       选项列表
     * @param anchor  依赖控件
     * @param actionSheetDialogListener 监听
     * @return ActionSheetDialog
     */
    public static com.flyco.dialog.d.a_2 showActionSheetDialog(Context context, List<String> items, String cancelText,
                                                          View anchor,
                                                          final ActionSheetDialogListener actionSheetDialogListener) {
        // An empty or null list returns null without building the sheet.
        if(items == null || items.size() == 0){
            return null;
        }
        // The list is copied into an array because the sheet is constructed from a String[], and
        // the click handler uses this same array to look up the label at the clicked position.
        final String[] stringItems = new String[items.size()];
        for(int i = 0; i < items.size(); i++) {
            stringItems[i] = items.get(i);
        }
        final com.flyco.dialog.d.a_2 dialog = new com.flyco.dialog.d.a_2(context, stringItems, anchor);
        int colorPrimary = ResourceUtils.getColor(context, R.color.colorPrimary);
        int gray = ResourceUtils.getColor(context, R.color.gray);
        int white = ResourceUtils.getColor(context, R.color.white);
        // Two different styling chains are used depending on whether a cancel text is supplied;
        // passing null takes the first branch, while any string, even an empty one, takes the
        // second.
        if(cancelText == null){
            dialog.a(false).d(colorPrimary).b(18.0f).e(colorPrimary).c(18.0f).c(white).show();
        } else {
            dialog.a(cancelText).a(16.0f).b(gray).d(colorPrimary).b(18.0f).e(colorPrimary).c(18.0f).a(white).c(white)
                    .show();
        }

        // The sheet is dismissed before the listener runs, and the listener receives both the
        // position and the text at that position in stringItems.
        dialog.a(new com.flyco.dialog.b.b() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if(actionSheetDialogListener != null){
                    actionSheetDialogListener.onActionSheetItemClick(position, stringItems[position]);
                }
            }
        });
        return dialog;
    }

    /**
     * 显示下载进度的对话框
     *
     * @param context     上下文
     * @param title           标题
     * @param isShowDownLoadInfo  是否显示：{@link R.id#ll_progress_size}的信息
     * @param isShowBottomBtn  是否显示底部按钮
     * @param btnText     底部按钮文本信息
     * @param listener    下载完成后按钮点击的监听
     * @param canCancel    是否可取消
     */
    public static DownloadProgressDialog showDownloadProgressDialog(Context context, String title, boolean isShowDownLoadInfo,
                                                             boolean isShowBottomBtn, String btnText,
                                                             DownloadProgressDialog.OnBtnClickListener listener,
                                                             boolean canCancel) {
        final DownloadProgressDialog dialog = new DownloadProgressDialog(context);
        // The enter and exit animations are set before the builder chain, so they are in place
        // when show() runs at the end of it.
        dialog.showAnim(SHOW_ANIMATION ? new b() : null, ENTER_ANIMATION_TIME_MILLS);
        dialog.dismissAnim(SHOW_ANIMATION ? new a_2() : null, EXIT_ANIMATION_TIME_MILLS);
        // canCancel is inverted into the force flag; passing false makes the dialog non-cancelable
        // and keeps it open after its button is clicked.
        dialog.title(title).btnText(btnText).widthScale(0.85f).setIsShowDetail(isShowDownLoadInfo)
                .setIsShowBottomBtn(isShowBottomBtn).onBtnClickListener(listener).setIsForce(!canCancel).show();
        return dialog;
    }

    /**
     * 显示进度条
     *
     * @param context  上下文
     * @param message  提示信息
     * @param maxProgress  最大进度值
     * @param cancelable 是否可取消
     */
    public static ProgressDialog showHorizontialProgressDialog(Context context, String message, int maxProgress,
                                                               boolean cancelable) {
        // Uses the platform ProgressDialog in horizontal style; progress runs from 0 to
        // maxProgress and is updated by the caller through the returned object.
        ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMessage(message);
        pDialog.setMax(maxProgress);
        pDialog.setCancelable(cancelable);
        pDialog.show();
        return pDialog;
    }

    /**
     * 显示旋转样式的进度框
     *
     * @param context  上下文
     * @param message  提示信息
     * @param cancelable 是否可取消
     */
    public static ProgressDialog showSpinningProgressDialog(Context context, String message, boolean cancelable) {
        // The spinner style has no max value; it shows only the message until it is dismissed.
        ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(message);
        pDialog.setCancelable(cancelable);
        pDialog.show();
        return pDialog;
    }

    /**
     * Receives the clicked position together with the item text copied from the original list.
     */
    public interface ActionSheetDialogListener {
        void onActionSheetItemClick(int index, String string);
    }
}
