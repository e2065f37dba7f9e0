/*
 * Builds a labelled input row: a title TextView with a red-asterisk or blank icon on its left,
 * then a SelectorDrawableEditText that takes the remaining width through a layout weight of 1. The
 * attribute constructor reads the custom attributes into fields first, because initViews,
 * createTitle and createEditText read those fields while building the children. The title must be
 * built before the field, since createEditText sets the title's icon. Text, hint, enabled state
 * and click, touch and focus listeners set on this view are passed to the inner field.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DialerKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;

public class InputView extends LinearLayout {

    private final String namespaceUri = "http://schemas.android.com/apk/res/android";
    private boolean requiredIconShown;

    /**
     * Icon size in pixels for the one-argument constructor; the attribute constructor replaces it
     * with a dimension resource.
     */
    private int requiredIconSize = 45;
    private TextView titleView = null;
    private SelectorDrawableEditText editText = null;
    private Context context = null;
    private String title = null;
    private int textSize = 10;
    private int maxLength = 0;
    private String hintText = null;
    private boolean readOnly = false;
    /**
     * Picks the switch branch in createEditText, where 0 to 4 choose a key set and any other value
     * leaves the field as its attributes set it. The attribute constructor defaults it to -1,
     * while the one-argument constructor leaves 0, which means plain text.
     */
    private int inputType;
    private boolean keyboardAllowed = false;
    private InputBoxTouchListener inputBoxTouchListener = null;
    private OnClickListener inputClickListener;

    public InputView(Context context) {
        super(context);
        super.onSaveInstanceState();
        initViews(context, null);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        requiredIconSize = context.getResources().getDimensionPixelSize(R.dimen.requiredicon_height);
        // The title comes from the android:text attribute, read as a resource reference, with the
        // empty string resource as the fallback.
        title =
                context.getString(attrs.getAttributeResourceValue(namespaceUri, "text", R.string.empty));
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputView);
        readOnly = a.getBoolean(6, false);
        requiredIconShown = a.getBoolean(4, false);
        // The styleable entries are read by index; if no text size is given, it defaults to the
        // text_xlarge dimension.
        textSize = a.getDimensionPixelSize(5, context.getResources().getDimensionPixelSize(R.dimen.text_xlarge));
        hintText = a.getString(3);
        keyboardAllowed = a.getBoolean(2, false);
        maxLength = a.getInteger(1, 0);
        inputType = a.getInteger(0, -1);
        a.recycle();
        initViews(context, attrs);
        editText.setId(getId());
    }

    // Errors while restoring the saved state are ignored
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            super.onRestoreInstanceState(state);
        } catch (Exception e) {
        }
    }

    private void initViews(final Context context, final AttributeSet attrs) {
        // The context must be stored first, because both child builders create their views from
        // this field.
        this.context = context;
        createTitle(context);
        addView(titleView);
        createEditText(attrs, context);
        addView(editText);
        setPadding(0, context.getResources().getInteger(R.integer.inputview_padding), 0,
                context.getResources().getInteger(R.integer.inputview_padding));
    }

    private void createTitle(final Context context) {
        final LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleView = new TextView(InputView.this.context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setLayoutParams(titleParams);
        titleView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_enter));
        // The margin still takes effect after setLayoutParams because the same params object is
        // changed in place.
        titleParams.rightMargin = 5;
        if (title != null) {
            // A title that already has an ASCII or full-width colon is shown unchanged; otherwise
            // a full-width colon is added, so "Name" becomes "Name：".
            if (title.contains(":") || title.contains("：")) {
                titleView.setText(title);
            } else {
                titleView.setText(String.format("%s：", title));
            }
        }
    }

    private void createEditText(final AttributeSet attrs, final Context context) {
        final LinearLayout.LayoutParams editParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        if (attrs == null) {
            editText = new SelectorDrawableEditText(InputView.this.context);
        } else {
            // Passing attrs gives the field the same XML attributes as this view, android:text
            // among them, which is the text cleared below.
            editText = new SelectorDrawableEditText(InputView.this.context, attrs);
        }


        if (editText.getVisibility() != VISIBLE) {
            editText.setVisibility(VISIBLE);
        }
        editText.setBackgroundResource(R.color.Transparent);
        editText.setTextColor(Color.BLACK);
        editText.setHint(hintText == null ? "" : hintText);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // That inherited text is cleared.
        editText.setText("");

        // A read-only field opens no keyboard unless keyboardAllowed is set, takes no focus from
        // touch, shows no cursor, and changes background and text colour between its normal and
        // pressed states.
        if (readOnly) {
            if (!keyboardAllowed) {
                editText.setInputType(InputType.TYPE_NULL);
            }
            editText.clearFocus();
            editText.setFocusableInTouchMode(false);
            editText.setCursorVisible(false);
            editText.setSelectorDrawables(context.getResources().getDrawable(R.drawable.inputview_right_normal),
                    context.getResources().getDrawable(R.drawable.inputview_right_press));
            editText.setSelectorTextColors(Color.BLACK, GlobalApplication.getInstance().getResources().getColor(R.color.sgcp_issue_button_red));
        }

        if (readOnly) {
            if (editText.getHint() != null) {
                editText.setHint(editText.getHint());
            } else {
                editText.setHint(R.string.please_selecter);
            }
        }
        // The icon is always attached; when the field is not required it holds only a space, so
        // the title text keeps the same offset either way.
        titleView.setCompoundDrawablesWithIntrinsicBounds(createRequiredIcon(requiredIconSize), null, null, null);

        // Zero means no length limit.
        if (maxLength != 0) {
            setInputMaxLength(maxLength);
        }
        titleView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_enter));
        editText.setLayoutParams(editParams);
        switch (inputType) {
            case 0://default
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 1://number
                // setKeyListener also sets the input type from getInputType, and only the
                // characters from getAcceptedChars get through; this branch allows digits only.
                editText.setKeyListener(new DialerKeyListener() {
                    public int getInputType() {
                        return InputType.TYPE_CLASS_NUMBER;
                    }

                    protected char[] getAcceptedChars() {
                        return "0987654321".toCharArray();
                    }
                });
                break;
            case 2://身份证
                // Allows digits, '-' and 'X', with a text-password input type so the entry is
                // masked.
                editText.setKeyListener(new DialerKeyListener() {
                    public int getInputType() {
                        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    }

                    protected char[] getAcceptedChars() {
                        return "0987654321-X".toCharArray();
                    }
                });
                break;
            case 3://phone number
                editText.setKeyListener(new DialerKeyListener() {
                    public int getInputType() {
                        return InputType.TYPE_CLASS_NUMBER;
                    }

                    protected char[] getAcceptedChars() {
                        return "0987654321-".toCharArray();
                    }

                });
                break;
            case 4://字母数字
                editText.setKeyListener(new DialerKeyListener() {
                    public int getInputType() {
                        return InputType.TYPE_CLASS_TEXT;
                    }

                    protected char[] getAcceptedChars() {
                        return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                    }

                });
                break;
            default:
                break;
        }
        // This runs after the switch because setKeyListener there resets the input type; it keeps
        // read-only fields without a keyboard at TYPE_NULL.
        if (readOnly && !keyboardAllowed) {
            editText.setRawInputType(InputType.TYPE_NULL);
        }

    }

    public void setInputMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Replaces every existing input filter with this single length filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private BitmapDrawable createRequiredIcon(int size) {
        // The font is size minus 10 but never below half the size, so the asterisk fits the
        // square: a size of 90 gives 80.
        int fontSize = size - 10;
        if (fontSize < size / 2) {
            fontSize = size / 2;
        }
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Align.CENTER);
        FontMetrics fontMetrics = paint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        // Centres the font's full top-to-bottom box vertically in the square and turns its lower
        // edge into a baseline by subtracting the descent; Align.CENTER with x at size / 2 centres
        // the glyph horizontally.
        float baseline = size - (size - textHeight) / 2 - fontMetrics.bottom;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        //创建一个Canvas
        Canvas canvas = new Canvas(bitmap);
        if (requiredIconShown) {
            canvas.drawText("*", size / 2, baseline, paint);
        } else {
            canvas.drawText(" ", size / 2, baseline, paint);
        }
        return new BitmapDrawable(bitmap);
    }

    public TextView getTextView() {
        return titleView;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setTitle(String title) {
        // Unlike the constructor, this adds no colon.
        titleView.setText(title);
    }

    public EditText getEditText() {
        return editText;
    }


    /**
     * The icon bitmap is drawn once from the flag's value, so it must be rebuilt for a change to
     * show.
     */
    public void setRequireIconDisplay(boolean isShown) {
        this.requiredIconShown = isShown;
        titleView.setCompoundDrawablesWithIntrinsicBounds(createRequiredIcon(requiredIconSize), null, null, null);
    }

    public String getContent() {
        return editText.getText().toString();
    }


    /**
     * Gives the same result as getContent.
     */
    public String getText() {
        return getContent();
    }


    public void setContent(String content) {
        editText.setText(content);
    }


    public void setText(String content) {
        editText.setText(content);
    }

    public void setText(CharSequence content) {
        editText.setText(content);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling the row also enables or disables the inner field.
        editText.setEnabled(enabled);
    }


    @Override
    public void setOnClickListener(OnClickListener l) {
        // Until initViews has run the field is null, so a listener set then is dropped and not
        // stored.
        if (null == editText) return;
        inputClickListener = l;
        editText.setOnClickListener(inputClickListener);
    }

    public OnClickListener getOnClickListener() {
        return inputClickListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Touch and focus listeners go only to the inner field; the container keeps neither.
        editText.setOnTouchListener(l);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }

    public interface InputBoxTouchListener {

    }

    public void setOnInputBoxTouchListener(InputBoxTouchListener inputBoxTouchListener) {
        this.inputBoxTouchListener = inputBoxTouchListener;
    }
}
