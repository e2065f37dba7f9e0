/*
 * Builds BaseDialog instances from one layout with a title bar, a content area and a button row. A
 * DialogBuilder creates its dialog and inflates the layout in its constructor, collects title,
 * message, list items, custom view and buttons through chained setters, and only places them into
 * the layout in build; show builds and displays unless an empty item list was given. A static
 * list, filled by BaseDialog.show and emptied by its dismiss listener, records dialogs on screen;
 * dismissAllShown, the item listener and untagged buttons close dialogs from its end. The list
 * adapter turns touches on each row into press animations and item callbacks.
 */
package com.aldelin.sgcp.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;

import java.util.ArrayList;
import java.util.List;

public class DialogHelper extends BaseDialog {

    protected DialogHelper() {
        super(null);
    }

    /**
     * 对话框产生器
     *
     */
    public static class DialogBuilder {

        /**
         * Static, so one value is shared by every builder. Each new builder resets it to false;
         * an ItemClickListener keeps the mode it was given in setChoiceItems.
         */
        private static boolean multiChoice = false;
        public static boolean enabled = true;
        /**
         * 对话框对象
         */
        private BaseDialog dialog = null;
        /**
         * 上下文
         */
        private Context context = null;
        /**
         * 文本颜色
         */
        private final int messageColor = Color.rgb(112, 146, 190);
        /**
         * 内容对象
         */
        private View contentView = null;
        /**
         * 标题对象
         */
        private FrameLayout titleLayout = null;
        /**
         * 内容容器
         */
        private FrameLayout contentLayout = null;
        /**
         * 按钮对象
         */
        private LinearLayout buttonsLayout = null;
        /**
         * title
         */
        private String title = null;
        /**
         * message
         */
        private String message = null;
        /**
         * 是否显示自带的关闭按钮
         */
        private boolean showCloseIcon = false;
        /**
         * 自定义view
         */
        private View customView = null;
        /**
         * 页脚
         */
        private View footerView = null;
        /**
         * 按钮数组
         */
        private ArrayList<Button> buttons = null;
        private ListView listView = null;
        private String[] items = new String[0];
        /**
         * When set, its playback is stopped by the title close icon before the dialog closes.
         */
        public AudioRecordPlayer recorder = null;
        /**
         * 是否允许显示，设置了空的选项列表时为false
         */
        private boolean canShow;

        /**
         * Shared by all builders and BaseDialog instances; entries are appended on show and
         * removed on dismiss, so the last entry is the most recently shown dialog still tracked.
         */
        private static List<BaseDialog> shownDialogs = new ArrayList<BaseDialog>();


        /**
         * 构造方法
         *
         * @param context
         */
        public DialogBuilder(Context context) {
            multiChoice = false;
            canShow = true;
            this.context = context;
            initDialog();
        }

        private void initDialog() {
            // The dialog exists from construction on, so setHeight, setCancelable and addButton,
            // which tags buttons with it, can act on it before build.
            dialog = new BaseDialog(context);

            contentView = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
            // Uses the dialog's width at this moment; a later setWidth on the dialog does not
            // change this minimum.
            contentView.setMinimumWidth(dialog.getWidth());

            // 标题
            titleLayout = (FrameLayout) contentView.findViewById(R.id.dialog_title_layout);
            // 内容
            contentLayout = (FrameLayout) contentView.findViewById(R.id.dialog_content_layout);
            // 按钮
            buttonsLayout = (LinearLayout) contentView.findViewById(R.id.dialog_buttons_layout);

            buttons = new ArrayList<Button>();

            // The icon stays hidden unless build sees showCloseIcon, but its listener is wired for
            // every builder.
            titleLayout.findViewById(R.id.dialog_title_close_icon).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (getRecorder() != null) {// 关闭对话框时停止播放
                        stopRecorder(recorder);
                    }
                    // CommonVariable.isstate decides whether STREAM_MUSIC is muted (true) or
                    // unmuted (false) as the dialog closes.
                    if (CommonVariable.isstate) {
                        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    } else {
                        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                    hideKeyboardAndDismiss();
                }
            });

            dialog.setCanceledOnTouchOutside(false);

        }

        /**
         * @return the recorder
         */
        public AudioRecordPlayer getRecorder() {
            return recorder;
        }

        /**
         * @param recorder the recorder to set
         */
        public void setRecorder(AudioRecordPlayer recorder) {
            this.recorder = recorder;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 设置对话框padding大小
         *
         * @param padding
         * @return
         */
        public DialogBuilder setContentPadding(int padding) {
            // Applies at once to the content container, unlike title and message, which wait for
            // build.
            contentLayout.setPadding(padding, padding, padding, padding);
            return this;
        }

        public DialogBuilder setTitleResource(int resId) {
            title = context.getString(resId);
            return this;
        }

        public DialogBuilder showCloseIcon() {
            this.showCloseIcon = true;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setMessageResource(int resId) {
            message = context.getString(resId);
            return this;
        }

        /**
         * 自定义视图
         *
         * @param view
         * @return
         */
        public DialogBuilder setCustomView(View view) {
            customView = view;
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        /**
         * 设置选项列表。multiChoice为true时在首项加入"清除选择"项，
         * 点击此项时回调中position为-1且isAll为true
         *
         * @param items
         * @return
         */
        public DialogBuilder setChoiceItems(String[] items, boolean multiChoice, ItemClickListener listener) {
            // Both the static flag and the listener's own flag are set; onItemClick later reads
            // only the listener's copy.
            DialogBuilder.multiChoice = multiChoice;
            if (listener != null) {
                listener.listMultiChoice = multiChoice;
            }
            if (!DialogBuilder.multiChoice) {
                return setItems(items, listener);
            } else {
                // Example: with multiChoice, {"A","B"} becomes {clear label,"A","B"}; an empty
                // array becomes a one-entry list holding only the clear label, so canShow stays
                // true.
                String[] its = new String[items.length + 1];
                its[0] = context.getString(R.string.bi_clear_selection);
                for (int i = 1; i < its.length; i++) {
                    its[i] = items[i - 1];
                }
                return setItems(its, listener);
            }
        }

        /**
         * Null or empty items only mark the builder as not showable. show then does nothing, but
         * build still returns a dialog.
         */
        public DialogBuilder setItems(String[] items, ItemClickListener listener) {
            if (null == items || 0 == items.length) {
                canShow = false;
            } else {
                this.items = items;
                // Each call creates a new ListView; build places only the latest one in the
                // content area.
                listView = new ListView(context);
                // The same listener serves both the adapter's own touch handling and the
                // ListView's item clicks.
                listView.setAdapter(new ChoiceAdapter(listener));
                listView.setOnItemClickListener(listener);
                listView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                listView.setCacheColorHint(Color.TRANSPARENT);
                listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.sgcp_gray_hide)));
                listView.setDividerHeight(2);
                listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            return this;
        }

        public abstract static class ItemClickListener implements AdapterView.OnItemClickListener {

            private boolean listMultiChoice = false;

            public abstract boolean onChoice(AdapterView<?> parent, View view, int position, boolean isAll);

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 先关闭最近显示的对话框，再回调onChoice
                dismissAllShown(false);
                // In multi-choice mode raw positions shift down by one for the clear entry, e.g.
                // raw 2 reaches onChoice as 1.
                if (listMultiChoice) {
                    int p = -1;
                    boolean isAll = false;
                    if (position == 0) {
                        isAll = true;
                    } else {
                        p = position - 1;
                    }
                    // The boolean returned by onChoice is not used here; the dialog was already
                    // dismissed above.
                    onChoice(parent, view, p, isAll);
                } else {
                    onChoice(parent, view, position, false);
                }
            }
        }

        /**
         * view点击的回调类
         *
         */
        public abstract static class ButtonClickListener implements View.OnClickListener {

            /**
             * Return true to keep the dialog open; false lets onClick dismiss it.
             */
            public abstract boolean onButtonClick(View view);

            @Override
            public void onClick(View view) {
                if (!onButtonClick(view)) {
                    // addButton tags every builder button with its dialog, so the untagged
                    // fallback only applies to buttons made with createButton and wired by the
                    // caller.
                    Object obj = view.getTag();
                    if (obj != null) {
                        BaseDialog dialog = (BaseDialog) obj;
                        dialog.dismiss();
                    } else {
                        // 按钮未关联对话框时关闭最近显示的对话框
                        dismissAllShown(false);
                    }
                }
            }
        }

        /**
         * Makes a fresh row on every getView call, ignoring convertView, and reports taps itself
         * from a touch listener on the row's text.
         */
        private class ChoiceAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            /**
             * touchSlop holds the platform's scaled slop in pixels; touchDownY is a single field
             * shared by all rows, holding the Y of the latest ACTION_DOWN.
             */
            int touchSlop = 0;
            float touchDownY = 0f;

            @Override
            public long getItemId(int position) {
                return position;
            }

            private ItemClickListener listener = null;

            public ChoiceAdapter(ItemClickListener listener) {
                this.listener = listener;
                touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final LinearLayout layout = new LinearLayout(context);
                layout.setGravity(Gravity.CENTER);
                layout.setBackgroundColor(context.getResources().getColor(R.color.sgcp_gray_hide));
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) context.getResources().getDimension(R.dimen.abc_action_button_min_width_material));

                final TextView tv = new TextView(context);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(R.dimen.text_xmedium));
                tv.setText(items[position]);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.BLACK);
                tv.setBackgroundColor(context.getResources().getColor(R.color.white));
                tv.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Starting the press animation on DOWN gives the release branch below
                            // an animation on the view to test and replace.
                            v.startAnimation(createPressAnimation(true));
                            touchDownY = event.getY();
                        }
                        if (event.getAction() == MotionEvent.ACTION_CANCEL
                                || event.getAction() == MotionEvent.ACTION_UP) {
                            // Only vertical travel in the TextView's own coordinates counts; e.g.
                            // with touchSlop 24, down at y=10 and up at y=30 gives 20 and counts
                            // as a tap, up at y=40 gives 30 and does not.
                            final int distance = (int) Math.abs(event.getY() - touchDownY);
                            // If the shrink has finished, the grow-back starts now; otherwise it
                            // replaces the running shrink through setAnimation.
                            if (v.getAnimation().hasEnded()) {
                                v.startAnimation(createPressAnimation(false));
                            } else {
                                v.setAnimation(createPressAnimation(false));
                            }
                            v.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // ACTION_CANCEL goes through the same check, so a cancelled
                                    // touch that moved less than touchSlop still reports a tap.
                                    if (distance >= touchSlop) {
                                        // 移动距离超过阈值时不视为点击
                                    } else {
                                        if (listener != null) {
                                            // The tap reaches the listener only after the 200 ms
                                            // release animation ends, so ItemClickListener
                                            // dismisses the dialog at that point, not when the
                                            // finger lifts.
                                            listener.onItemClick(listView, v, position, getItemId(position));
                                        }
                                    }
                                    // Drops the end state kept by setFillAfter so the row returns
                                    // to normal size.
                                    v.clearAnimation();
                                }
                            });
                        }
                        // Returning true claims the whole gesture for this TextView from
                        // ACTION_DOWN on.
                        return true;
                    }
                });

                layout.addView(tv, layoutParams);
                return layout;
            }

            /**
             * true builds the shrink to 95% width and 80% height around the center, false the
             * reverse; both last 200 ms and keep their end state until cleared.
             */
            private ScaleAnimation createPressAnimation(boolean flag) {
                ScaleAnimation sa = null;
                if (flag) {
                    sa = new ScaleAnimation(1.f, 0.95f, 1.f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    sa = new ScaleAnimation(0.95f, 1.f, 0.8f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                }
                int duration = 200;
                sa.setDuration(duration);
                sa.setFillEnabled(true);
                sa.setFillAfter(true);
                return sa;
            }
        }

        public DialogBuilder setPositiveButton(ButtonClickListener listener) {
            // With zero or one button present the new one is appended; with two or more the list
            // is cleared first, e.g. negative then positive gives [cancel, confirm], and a third
            // call leaves only the new button.
            if (buttons.size() > 1) {
                buttons.clear();
            }
            // 2: 确认按钮
            addButton(2, listener);
            return this;
        }

        public DialogBuilder setNegativeButton(ButtonClickListener listener) {
            if (buttons.size() > 1) {
                buttons.clear();
            }
            // 1: 取消按钮
            addButton(1, listener);
            return this;
        }

        public DialogBuilder addButton(int type, ButtonClickListener listener) {
            Button button = createButton(context, type);
            button.setTag(dialog);
            // A null listener gets a stub returning false, so the button always dismisses its
            // dialog.
            if (listener == null) {
                button.setOnClickListener(new ButtonClickListener() {

                    @Override
                    public boolean onButtonClick(View view) {
                        return false;
                    }

                });
            } else {
                button.setOnClickListener(listener);
            }
            buttons.add(button);
            return this;
        }

        /**
         * Types other than 1 and 2 give a button with no text or background.
         */
        public static Button createButton(final Context context, int type) {
            Button button = new Button(context);
            if (type == 2) {
                button.setText(R.string.confirm);
                button.setBackgroundResource(R.drawable.common_btn_confirm_selector);
            } else if (type == 1) {
                button.setText(R.string.cancel);
                button.setBackgroundResource(R.drawable.common_btn_cancel_selector);
            }
            return button;
        }

        public DialogBuilder setHeight(int height) {
            dialog.setHeight(height);
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /**
         * 最终创建对话框对象
         *
         * @return
         */
        public BaseDialog build() {

            if (title != null) {
                TextView titleTv = (TextView) titleLayout.findViewById(R.id.dialog_title);
                titleTv.setShadowLayer(2, 2, 2, 0xaaaaaaaa);
                titleTv.setVisibility(View.VISIBLE);
                titleTv.setText(title);
            }
            if (showCloseIcon) {
                titleLayout.findViewById(R.id.dialog_title_close_icon).setVisibility(View.VISIBLE);
            }

            if (message != null) {
                TextView messageTv = (TextView) contentLayout.findViewById(R.id.dialog_message);
                messageTv.setText(message);
                messageTv.setPadding(0, 30, 0, 30);
                messageTv.setTextColor(messageColor);
                messageTv.setVisibility(View.VISIBLE);
            }

            // Order matters: the list removes the message view, and a custom view then removes the
            // list, so a custom view wins over a list, and a list over a message.
            if (listView != null) {
                contentLayout.removeAllViews();
                contentLayout.addView(listView);
            }

            if (customView != null) {
                contentLayout.removeAllViews();
                contentLayout.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (footerView != null) {
                contentLayout.addView(footerView);
            }
            // 添加按钮到按钮容器
            if (buttons.size() != 0) {
                layoutButtons();
            }
            dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return dialog;
        }

        public void show() {
            if (canShow) {
                final BaseDialog dialog = build();
                dialog.show();
            }
        }

        /**
         * 添加到已显示的dialog列表
         *
         * @param dialog
         */
        public static void addShownDialog(BaseDialog dialog) {
            shownDialogs.add(dialog);
        }

        /**
         * 从已显示的dialog列表中删除
         *
         * @param dialog
         */
        public static void removeShownDialog(BaseDialog dialog) {
            shownDialogs.remove(dialog);
        }

        public static List<BaseDialog> getShownDialogs() {
            return shownDialogs;
        }

        /**
         * 按钮布局
         */
        private void layoutButtons() {
            // Clearing first lets buttons from an earlier build be added again without still
            // having a parent.
            buttonsLayout.removeAllViews();
            if (buttons.size() == 1) {
                Button button = buttons.get(0);
                // These MATCH_PARENT params are replaced just below; a single button ends up
                // WRAP_CONTENT with 3 and 10 px margins.
                button.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.setMargins(3, 10, 3, 10);
                button.setLayoutParams(layoutParams);

                buttonsLayout.setVisibility(View.VISIBLE);
                buttonsLayout.addView(button);
            } else if (buttons.size() == 2) {
                // One params object with width 0 and weight 1 is shared by both buttons, splitting
                // the row evenly.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2);
                layoutParams.weight = 1;
                layoutParams.setMargins(5, 5, 5, 5);
                for (Button button : buttons) {
                    button.setLayoutParams(layoutParams);

                    buttonsLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.addView(button);
                }
            } else {
                // Three or more buttons each get the dialog width divided by count plus one; e.g.
                // width 972 with 3 buttons gives 243 each, 729 in total.
                int width = dialog.getWidth() / (buttons.size() + 1);
                for (int i = 0; i < buttons.size(); i++) {
                    Button button = buttons.get(i);
                    button.setLayoutParams(new LinearLayout.LayoutParams(width, -2));

                    buttonsLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.addView(button);
                }
            }

        }

        public boolean isShowing() {
            return dialog.isShowing();
        }

        public void hideKeyboardAndDismiss() {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCustomView() != null) {
                imm.hideSoftInputFromWindow(getCustomView().getWindowToken(), 0);
            }

            // Closes the most recently shown dialog in the shared list, which is not necessarily
            // this builder's dialog when several are open.
            dismissAllShown(false);
        }

        /**
         * 停止播放
         *
         * @param recorder
         */
        private void stopRecorder(AudioRecordPlayer recorder) {
            recorder.stopPlayback();
        }

        /**
         * 关闭已经显示的dialog，allDismiss为false时只关闭最近显示的一个
         *
         * @param allDismiss
         */
        public static void dismissAllShown(boolean allDismiss) {
            try {
                while (shownDialogs.size() > 0) {
                    // Pops from the end, and entries that are not showing are dropped without
                    // counting; e.g. [A showing, B hidden] with allDismiss false removes B, then
                    // dismisses A and returns with an empty list.
                    BaseDialog dialog = shownDialogs.remove(shownDialogs.size() - 1);
                    if (dialog != null && dialog.isShowing()) {
                        // dismiss runs BaseDialog's listener, whose removeShownDialog call finds
                        // nothing because the entry was popped above.
                        dialog.dismiss();
                        if (!allDismiss) {
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the loop and is only logged.
                ErrorLogger.log(ex);
            }
        }
    }
}
