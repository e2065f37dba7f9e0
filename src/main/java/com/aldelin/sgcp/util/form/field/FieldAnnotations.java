package com.aldelin.sgcp.util.form.field;

import android.view.View;

import com.aldelin.sgcp.util.form.helper.FormBindHelper;

/**
 * The description of one form field (ActionItem) and the step that puts a value on its view.
 */
public class FieldAnnotations {

    /**
     * Puts value on the view when the view is one whose value is not its text; see
     * FormBindHelper.inflateView.
     */
    public static boolean applyValue(ActionItem item, View view, Object value) {
        return FormBindHelper.inflateView(item, view, value);
    }

    /**
     * One field of a form: the view it is bound to, the names its value goes by and the rules it
     * is checked against.
     */
    public static class ActionItem {
        /** Id of the field's view in the screen's layout. */
        public int viewId;
        /** Name of the field's value in the binder's data map; also the name reported to listeners. */
        public String name;
        /** Name reported to the option listener when an option is picked. */
        public String fieldName;
        /** Request parameter the field's text is collected under. */
        public String key;
        /** Request parameter an option handler writes the picked id under. */
        public String extraKey = "";
        public String label;
        /** Name of the FieldHandler (its @Tags value) that binds the field; empty for plain text. */
        public String handlerName = "";
        /** "visible", "invisible" or "gone" sets the view's visibility; empty leaves it. */
        public String visibility = "";
        public boolean required;
        /** Shown when a required field is empty or the validator rejects the text. */
        public String errorMessage = "";
        /** Name of a static ToastUtil method taking the text and returning whether it is valid. */
        public String validateMethod = "";
        public int minLength = 0;
        public int maxLength = Integer.MAX_VALUE;
        /** Passed to the option dialog: true adds a row that clears the field. */
        public boolean singleChoice;

        public ActionItem(int viewId, String name, String key, String label) {
            this.viewId = viewId;
            this.name = name;
            this.fieldName = name;
            this.key = key;
            this.label = label;
        }

        public ActionItem required(String errorMessage) {
            this.required = true;
            this.errorMessage = errorMessage;
            return this;
        }

        public ActionItem maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public ActionItem validator(String validateMethod, String errorMessage) {
            this.validateMethod = validateMethod;
            this.errorMessage = errorMessage;
            return this;
        }

        /** Hands the field to the named handler, which writes the picked id under the field's key. */
        public ActionItem handler(String handlerName) {
            this.handlerName = handlerName;
            this.extraKey = key;
            return this;
        }
    }
}
