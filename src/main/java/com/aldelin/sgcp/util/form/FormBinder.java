/*
 * Binds a form's fields, described by ActionItem entries, to views inside a container and reads
 * their text back for validation. bindFields walks the field map in insertion order and sets each
 * view's visibility. bindField then either hands the field to a named FieldHandler or fills the
 * view from getValue, which checks subclass-supplied tag values before the data map. collectValues
 * reads the text of the views kept in viewsByKey, and validate checks that result against the
 * rules in fieldsByKey. bindFields must run before collectValues, validate, putData or
 * skipFieldAt, since it fills the maps they use.
 */
package com.aldelin.sgcp.util.form;

import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.binding.widget.CheckBoxBinder.ValueWriter;
import com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder.OptionSelectListener;
import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;
import com.aldelin.sgcp.util.form.helper.FormBindHelper;
import com.aldelin.sgcp.widget.InputView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FormBinder {
    
    /**
     * Optional hook that is told about each view as it is bound; while it is null, no one is
     * notified.
     */
    private FieldListener changeListener;
    /**
     * Field descriptions keyed by integer, kept in insertion order; they are loaded once from
     * FormBindHelper and reused after that.
     */
    private LinkedHashMap<Integer, ActionItem> fieldMap;
    private HashMap<String, Object> dataMap;
    /**
     * Values keyed by view id, where negative ids hold old values; getValue checks these before
     * dataMap.
     */
    private SparseArray<Object> tagValues;
    /**
     * While this is true, bindField passes null instead of looking up a value.
     */
    private boolean rendering;
    private final String VISIBLE_STATE = "visible";
    private final String INVISIBLE_STATE = "invisible";
    private final String GONE_STATE = "gone";
    /**
     * When this is true, the next prepareCaches rebuilds dataMap and tagValues from the factory
     * methods.
     */
    private boolean reset;
    private String key;
    private HashMap<String, String> textValues;
    /**
     * Views of fields bound without a handler, by field key; collectValues reads them, and they
     * are the targets for error display and focus.
     */
    private HashMap<String, View> viewsByKey = new HashMap<String, View>();
    /**
     * Values added by putExtraValue; collectValues merges them over view texts that have the same
     * key.
     */
    private HashMap<String, String> extraValues = new HashMap<String, String>();
    /**
     * Field keys that validate passes over; skipValidation keeps the list free of duplicates.
     */
    private ArrayList<String> skippedKeys = new ArrayList<String>();
    private ArrayList<String> ignoredKeys;
    /**
     * Every bound field by key, handler-managed ones included; this is the set validate walks
     * through.
     */
    private HashMap<String, ActionItem> fieldsByKey = new HashMap<String, ActionItem>();
    private HashMap<String, FieldHandler> handlers;
    private OptionSelectListener listener = null;
    private ValueWriter currentField = null;
    
    public FormBinder() {
        changeListener = null;
        handlers = FormBindHelper.getDefaultHandlers();
        // The default writer puts the value into the field only when the field is a TextView; any
        // other field type is left unchanged.
        currentField = new ValueWriter() {
            @Override
            public <T> void write(T field, String value) {
                if (field instanceof TextView) {
                    ((TextView) field).setText(value);
                }
            }
        };
    }
    
    public void bindFields(View container, String key) {
        // The previous key, which is null on the first call, is passed to removeHandler before it
        // is replaced.
        FormBindHelper.removeHandler(this.key);
        this.key = key;
        // Only the first call loads annotations; a later call with a different key keeps the map
        // loaded from the first key.
        fieldMap = fieldMap == null ? FormBindHelper.getFieldAnnotations(key) : fieldMap;
        prepareCaches();
        
        for (Map.Entry<Integer, ActionItem> en : fieldMap.entrySet()) {
            ActionItem act = en.getValue();
            View fieldView = container.findViewById(act.viewId);
            applyVisibility(act.visibility, fieldView);
            bindField(fieldView, act);
        }
        
        rendering = false;
    }
    
    /**
     * Any visibility string other than the three known states leaves the view's current visibility
     * as it is.
     */
    private void applyVisibility(String v, View fieldView) {
        if (v.equals(VISIBLE_STATE)) {
            fieldView.setVisibility(View.VISIBLE);
        } else if (v.equals(INVISIBLE_STATE)) {
            fieldView.setVisibility(View.INVISIBLE);
        } else if (v.equals(GONE_STATE)) {
            fieldView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the existing caches unless reset is set; otherwise it asks the subclass factories,
     * whose defaults return null, so dataMap may stay null until bindField creates an empty one.
     */
    private void prepareCaches() {
        dataMap = !reset && dataMap != null ? dataMap : createDataMap();
        tagValues = !reset && tagValues != null ? tagValues : createTagValues();
        reset = false;
    }

    /**
     * The order matters: the listener and fieldsByKey see the field before its value is set, so
     * even handler-managed fields take part in validate.
     */
    public void bindField(View view, ActionItem act) {
        if (dataMap == null) dataMap = new HashMap<String, Object>();

        if (view != null) {
            if (changeListener != null) changeListener.onBind(view, act);
            registerField(act);
            Object value = rendering ? null : getValue(act, false);
            // A named handler takes over the field completely; its view is then not stored in
            // viewsByKey, so collectValues skips it unless a value arrives through putExtraValue.
            if (handlers != null && ToastUtil.isNotEmpty(act.handlerName)) {
                handlers.get(act.handlerName).handle(act, view, value, this);
                return;
            }
            if (ToastUtil.isNotEmpty(act.key)) viewsByKey.put(act.key, view);
            applyValue(view, act, value);
        } else {
            ToastUtil.show("View with key " + act.name + " is not found", false);
        }
    }

    private void registerField(ActionItem act) {
        fieldsByKey.put(act.key, act);
    }
    
    /**
     * FormBindHelper.inflateView gets the first chance. When it reports the view as not handled
     * and the value is non-null, the value's toString is written through setText, using reflection
     * for views outside TextView and InputView. Any failure is logged, and the view is left as it
     * was.
     */
    private void applyValue(View view, ActionItem act, Object value) {
        try {
            boolean found = FormBindHelper.inflateView(act, view, value);
            if (!found && value != null) {
                if (view instanceof TextView) {
                    ((TextView) view).setText(value.toString());
                } else if (view instanceof InputView) {
                    ((InputView) view).setText(value.toString());
                } else {
                    Method setText = view.getClass().getMethod("setText", String.class);
                    setText.invoke(view, value.toString());
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Looks up the tag value by view id first and falls back to dataMap by field name; only a null
     * tag value falls through. For example, viewId 42 and name "phone" read tag 42 or data key
     * "phone", and with useOldTagKey they read tag -42 or "ocphone".
     */
    public final Object getValue(ActionItem act, boolean useOldTagKey) {
        if (tagValues != null) {
            int tagKey = useOldTagKey ? -act.viewId : act.viewId;
            Object tagValue = tagValues.get(tagKey);
            if (tagValue == null) {
                if (dataMap != null) {
                    String key = useOldTagKey ? "oc" + act.name : act.name;
                    return dataMap.get(key);
                } else {
                    return null;
                }
            } else {
                return tagValue;
            }
        } else {
            if (dataMap != null) {
                String key = useOldTagKey ? "oc" + act.name : act.name;
                return dataMap.get(key);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the same map instance on every call, cleared and refilled, so an earlier result
     * changes too. Spaces are removed from every view text, so "138 0000 1111" becomes
     * "13800001111". Then extraValues overwrite matching keys, and ignoredKeys are removed last.
     */
    public Map<String, String> collectValues() {
        if (textValues == null) {
            textValues = new HashMap<String, String>();
        } else {
            textValues.clear();
        }
        
        for(Map.Entry<String, View> entry : viewsByKey.entrySet()) {
            String text = "";
            View view = entry.getValue();
            if (view instanceof TextView) {
                text = ((TextView) entry.getValue()).getText().toString();
            } else if (view instanceof InputView) {
                text = ((InputView) entry.getValue()).getText().toString();
            } else {
                try {
                    Method getter = view.getClass().getMethod("getText");
                    text = getter.invoke(view).toString();
                } catch (NoSuchMethodException e) {
                    ToastUtil.show("Can not find the method named getText in the view:" + view.getClass().getName(), true);
                    ErrorLogger.log(e);
                    break;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    break;
                }
            }
            textValues.put(entry.getKey(), text.replace(" ", ""));
        }
        
        textValues.putAll(extraValues);
        
        if (ignoredKeys != null) {
            for (String ignoredKey : ignoredKeys) {
                textValues.remove(ignoredKey);
            }
        }
        return textValues;
    }
    
    /**
     * Stops at the first failing field and returns false after showing a message and focusing that
     * field. fieldsByKey is a HashMap, so binding order does not decide which failure is reported
     * when several fields fail.
     */
    public boolean validate(Map<String, String> values) {
        for(Map.Entry<String, ActionItem> entry : fieldsByKey.entrySet()) {
            String fieldKey = entry.getKey();
            if (skippedKeys.contains(fieldKey)) {
                continue;
            }
            ActionItem act = entry.getValue();
            String text = values.get(fieldKey);
            boolean required = act.required;
            String emptyMessage = act.errorMessage;
            String validateMethodName = act.validateMethod;
            
            // For a required field, empty text shows errorMessage on the edit box, or by toast for
            // other views. Non-empty text must pass the length check and then the named validator,
            // if there is one.
            if (required) {
                if (ToastUtil.isNotEmpty(text)) {
                    if (!validateLength(text, act)) return false;
                    if (ToastUtil.isNotEmpty(validateMethodName)) {
                        if (!runValidator(validateMethodName, text)) {
                            if (!emptyMessage.equals("")) ToastUtil.show(emptyMessage, false);
                            focusView(fieldKey);
                            return false;
                        }
                    }
                } else {
                    View view = viewsByKey.get(fieldKey);
                    if (view instanceof EditText) {
                        ((EditText) view).setError(emptyMessage);
                    } else if (view instanceof InputView) {
                        ((InputView) view).getEditText().setError(emptyMessage);
                    } else {
                        ToastUtil.show(emptyMessage, false);
                    }
                    focusView(fieldKey);
                    return false;
                }
            } else {
                // Optional fields are checked only when they have text and a validator name;
                // without a validator name, even the length limits are not applied.
                if (ToastUtil.isNotEmpty(text) && ToastUtil.isNotEmpty(validateMethodName)) {
                    if (!validateLength(text, act)) return false;
                    if (!runValidator(validateMethodName, text)) {
                        if (!emptyMessage.equals("")) ToastUtil.show(emptyMessage, false);
                        focusView(fieldKey);
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Both bounds are inclusive. With minLength 6 and maxLength 18, "abc" (length 3) and a
     * 19-character text fail, while lengths 6 to 18 pass. A failure focuses the field.
     */
    private boolean validateLength(String text, ActionItem act) {
        boolean isValid = false;
        if (text.length() > act.maxLength) {
            ToastUtil.show("The text's length is illegal", false);
        } else if (text.length() < act.minLength)  {
            ToastUtil.show("The text's length is illegal", false);
        } else {
            isValid = true;
        }
        
        if (!isValid) focusView(act.key);
        return isValid;
    }

    /**
     * Looks up a static method on ToastUtil by name, taking one String, and uses its Boolean
     * result. If the lookup or the call fails, it reports the name and returns true, so the field
     * counts as valid.
     */
    private boolean runValidator(String validateMethod, String value) {
        try {
            Method method = ToastUtil.class.getDeclaredMethod(validateMethod, new Class[] { String.class });
            return (Boolean) method.invoke(null, new Object[] { value });
        } catch (Exception e) {
            ToastUtil.show("Can not found the method to validate the data, the method name is " + validateMethod, false);
            ErrorLogger.log(e);
            return true;
        }
    }

    /**
     * Only EditText views, or the EditText inside an InputView, receive focus; other views and
     * unknown keys are ignored.
     */
    private void focusView(String key) {
        View view = viewsByKey.get(key);
        if (view != null) {
            if (view instanceof EditText) {
                ((EditText) view).requestFocus();
            } else if (view instanceof InputView) {
                 ((InputView) view).getEditText().requestFocus();
            }
        }
    }

    public void putExtraValue(String key,String value){
        extraValues.put(key,value);
    }
    
    /**
     * Needs dataMap to exist, which bindField ensures, as does prepareCaches when createDataMap
     * returns a map.
     */
    public void putData(String name, Object value) {
        dataMap.put(name, value);
    }
    
    public void removeData(String name, Object value) {
        dataMap.remove(name);
    }

    public void skipValidation(String key) {
        if (!skippedKeys.contains(key)) {
            skippedKeys.add(key);
        }
    }
    
    /**
     * The index is used as a key into fieldMap, not as a position, and fields without a key are
     * not skipped; fieldMap must already be loaded.
     */
    public void skipFieldAt(int index) {
        ActionItem skipAct = fieldMap.get(index);
        if (skipAct != null && ToastUtil.isNotEmpty(skipAct.key)) {
            skipValidation(skipAct.key);
        }
    }
    
    /**
     * Subclass hook for the starting data map; with the null default, bindField creates an empty
     * map instead.
     */
    protected HashMap<String, Object> createDataMap() {
        return null;
    };
    
    /**
     * Subclass hook for values keyed by view id; with the null default, getValue reads dataMap
     * only.
     */
    protected SparseArray<Object> createTagValues() {
        return null;
    };

    /**
     * Stored only so FieldHandler implementations can fetch it through getListener; the binder
     * itself does not call it.
     */
    public void setListener(OptionSelectListener listener) {
        this.listener = listener;
    }
    
    public OptionSelectListener getListener() {
        return this.listener;
    }
    
    public void setChangeListener(FieldListener changeListener) {
        this.changeListener = changeListener;
    }

    public ValueWriter getCurrentField() {
        return currentField;
    }
    
    /**
     * Called for each found view before its field is registered and filled.
     */
    public static interface FieldListener {
        void onBind(View fieldView, ActionItem act);
    }
    
}
