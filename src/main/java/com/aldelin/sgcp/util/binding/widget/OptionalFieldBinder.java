/*
 * Binds a form field whose value is picked from a list of options. It shows the current value as
 * text on the view and opens a choice dialog on click. Options come from provider.getValue(item,
 * false): either a List of PropertyDictSimple or NameValuePair, or a String domain name. For a
 * domain, dictionaries are read from the local cache or, if that is empty, fetched over HTTP and
 * stored through OrganizationDao first. handle must run before the other methods, since it sets
 * the provider and context they read. A choice sets the view text, stores a key through
 * putExtraValue and notifies the FormBinder's listener; dictMode is instance state shared between
 * showOptionDialog and its dialog callback.
 */
package com.aldelin.sgcp.util.binding.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.annotation.Tags;
import com.aldelin.sgcp.util.form.FieldHandler;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations;
import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.dialog.DialogHelper.DialogBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Field handler registered under the "optional" tag; one instance keeps the provider, context and
 * dictMode from its latest handle or dialog call.
 */
@Tags(values = "optional")
public class OptionalFieldBinder implements FieldHandler {

    /**
     * Set on every handle call and read later by lookups, click handling and dialog callbacks.
     */
    FormBinder provider;
    /**
     * Option key with special meaning: when an option's key equals this, its display text is bound
     * instead of the key.
     */
    final String emptyValueKey = "-100";
    /**
     * True when the last dialog's options were PropertyDictSimple, false for NameValuePair; an
     * empty option list leaves the previous value in place.
     */
    boolean dictMode = false;
    Context context;

    //Notified when an option is chosen in the dialog
    public interface OptionSelectListener {

        /**
         * On a cancelled choice, key is null and display is "".
         */
        void onOptionSelected(String fieldName, int index, String key, String display);

    }

    /**
     * Resolves the field's current value into display text plus a key, stores the key as an extra
     * value, writes the text to the view and attaches the click handler.
     */
    @Override
    public void handle(final ActionItem item, final View view,
            Object bean, FormBinder formBinder) {
        provider = formBinder;
        context = view.getContext();
        // A field with no option source is disabled, though the click listener is still bound
        // below.
        if (provider.getValue(item, false) == null) {
            view.setEnabled(false);
        }
        // Stays null when there is no current value, so the view text is set to null.
        String value = null;
        Object returnValue = provider.getValue(item, true);
        if (returnValue != null) {
            value = "";
            String extraKey = null;
            // For a dictionary entry, the display name is shown and its id becomes the key; an
            // empty display name triggers a lookup by id.
            if (returnValue instanceof PropertyDictSimple) {
                PropertyDictSimple dict = (PropertyDictSimple)returnValue;
                value = dict.getDisplayName();
                extraKey = dict.getId() + "";
                if (!ToastUtil.isNotEmpty(value)) {
                    //search data again, not only in memory
                    value = getPropertyDictName(item, dict.getId(), view, bean);
                }
            } else if (returnValue instanceof NameValuePair) {
                NameValuePair nameValue = (NameValuePair)returnValue;
                // Example: pair ("-100", "None") gives key "None"; pair ("3", "Blue") gives key
                // "3".
                extraKey =
                        nameValue.getName().equals(emptyValueKey) ? nameValue.getValue() : nameValue
                                .getName();
                if (ToastUtil.isNotEmpty(nameValue.getValue())) {
                    value = nameValue.getValue();
                } else {
                    // With no display text on the pair, the text is looked up by its name in a
                    // NameValuePair option list.
                    value = getPropertyDictValue(item, nameValue.getName());
                }
            } else if (returnValue instanceof String) {
                value = returnValue.toString();
                extraKey = value;
            }
            // Value types other than the three handled here leave extraKey null, so nothing is
            // stored.
            if (ToastUtil.isNotEmpty(item.extraKey) && extraKey != null) {
                formBinder.putExtraValue(item.extraKey, extraKey);
            }
        }
        // Runs before the text is set, so the text set next is what the view ends up showing.
        FieldAnnotations.applyValue(item, view, bean);
        if (view instanceof InputView) {
            ((InputView)view).setText(value);
        } else if (view instanceof TextView) {
            ((TextView)view).setText(value);
        } else { //reflect the setText(CharSequence text) method
            // Other views must expose a public setText(CharSequence); if the call fails, the error
            // is logged and the text is left as it was.
            try {
                Method m =
                        view.getClass().getMethod("setText", CharSequence.class);
                m.invoke(view, value);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        bindClick(view, item);
    }

    /**
     * Finds the display name for a dictionary id. It returns it at once from the cached
     * dictionaries or a list source, or returns "" and fills the view later once a network fetch
     * completes.
     */
    private String getPropertyDictName(final ActionItem item, final String id, final View view,
            final Object bean) {
        ErrorLogger.log("looking for the property name");
        final Object dataSource = provider.getValue(item, false);
        String parameters = null;
        if (dataSource instanceof String) {
            parameters = dataSource.toString();
            List<PropertyDict> dictCache = ToastUtil.getCachedDictionaries(parameters);
            // If the cache has entries but none match the id, control falls through to the list
            // check, which fails for a String source, so "" is returned without fetching.
            if (dictCache.size() > 0) {
                if (dictCache.get(0) instanceof PropertyDictSimple) {
                    for (PropertyDict dict : dictCache) {
                        if (TextUtils.equals(dict.getId(), id)) {
                            return dict.getDisplayName();
                        }
                    }
                }
            } else {
                // Final copy so the asynchronous callback can store the fetched dictionaries under
                // this domain.
                final String domain = parameters;
                List<BasicNameValuePair> construction = new ArrayList<BasicNameValuePair>();
                construction.add(new BasicNameValuePair("domainName", parameters));
                HttpSender sender =
                        new HttpSender(
                                context,
                                HttpClientManager.getInstance().getHttpClient(),
                                context.getString((R.string.action_dicts)),
                                construction,
                                null,
                                false,
                                true,
                                new EventRecorder() {
                                    @Override
                                    public void recordError(String error, int... type) {
                                    }

                                    @Override
                                    public void recordEvent(String event, int... type) {
                                        try {
                                            List<Object> optionData = new ArrayList<Object>();
                                            // The response body is parsed as a JSON array of
                                            // PropertyDictSimple.
                                            List<?> dataOptions =
                                                    new Gson().fromJson(event,
                                                            new TypeToken<List<PropertyDictSimple>>() {
                                                            }.getType());
                                            optionData.addAll(dataOptions);
                                            if (optionData.size() > 0) {
                                                // Replaces the cached dictionaries for the domain,
                                                // so later lookups and dialogs for it read from the
                                                // cache instead of fetching.
                                                new OrganizationDao(context)
                                                        .replaceDictionaries(
                                                                (List<PropertyDict>)dataOptions,
                                                                domain);
                                                if (dataOptions.size() > 0) {
                                                    // Each entry whose id matches updates the view by
                                                    // the same steps as handle and rebinds the click
                                                    // handler.
                                                    for (PropertyDictSimple dict : (List<PropertyDictSimple>)dataOptions) {
                                                        if (TextUtils.equals(dict.getId(), id)) {
                                                            String value = dict.getDisplayName();
                                                            FieldAnnotations
                                                                    .applyValue(item, view, bean);
                                                            if (view instanceof InputView) {
                                                                ((InputView)view).setText(value);
                                                            } else if (view instanceof TextView) {
                                                                ((TextView)view).setText(value);
                                                            } else {
                                                                try {
                                                                    Method m =
                                                                            view.getClass()
                                                                                    .getMethod(
                                                                                            "setText",
                                                                                            CharSequence.class);
                                                                    m.invoke(view, value);
                                                                } catch (Exception e) {
                                                                    ErrorLogger.log(e);
                                                                }
                                                            }
                                                            bindClick(view, item);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any parse or storage failure only shows a short
                                            // toast.
                                            Toast.makeText(context, context.getString(R.string.dict_convert_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new int[] {
                                    0
                                });
                HttpClientManager.init(context).sendRequestWithProgress(sender);
                // Placeholder text until the callback above fills in the real name.
                return "";
            }
        }
        // A list source is searched directly; only the first element's type is checked before the
        // whole list is treated as PropertyDictSimple.
        if (dataSource != null && (dataSource instanceof List<?>)) {
            List<?> data = (List<?>)dataSource;
            if (data.size() > 0) {
                if (data.get(0) instanceof PropertyDictSimple) {
                    for (PropertyDictSimple dict : (List<PropertyDictSimple>)data) {
                        if (TextUtils.equals(dict.getId(), id)) {
                            return dict.getDisplayName();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Linear search of a NameValuePair option list by name. It returns "" for a null key, a
     * missing or non-list source, an empty list, a first element of another type, or no match.
     */
    private String getPropertyDictValue(final ActionItem item, final String key) {
        if (key == null) {
            return "";
        }
        final Object dataSource = provider.getValue(item, false);
        if (dataSource != null && (dataSource instanceof List<?>)) {
            List<?> data = (List<?>)dataSource;
            if (data.size() > 0) {
                if (data.get(0) instanceof NameValuePair) {
                    for (NameValuePair dict : (List<NameValuePair>)data) {
                        if (key.equals(dict.getName())) {
                            return dict.getValue();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Replaces any earlier click listener, so calling it again after an asynchronous fetch does
     * not stack handlers.
     */
    private void bindClick(final View view, final ActionItem item) {
        //suppose all the View will handle click event with OnClickListener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions(item, v);
            }
        });
    }

    /**
     * Loads the options for the field and opens the choice dialog. For a domain source with an
     * empty cache, the dialog is opened from the fetch callback instead of here.
     */
    private void showOptions(final ActionItem item, final View view) {
        Object data = provider.getValue(item, false);
        // No option source: a toast is shown and no dialog opens.
        if (data == null) {
            Toast.makeText(context, "Can not find data set for the optional dialog", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        List<Object> optionData = new ArrayList<Object>();
        if (data instanceof String) {
            final String domain = data.toString();
            optionData.addAll(ToastUtil.getCachedDictionaries(domain));
            // An empty cache triggers a fetch; the method returns without showing anything until
            // the response arrives.
            if (optionData.size() <= 0) {
                List<BasicNameValuePair> construction = new ArrayList<BasicNameValuePair>();
                construction.add(new BasicNameValuePair("domainName", domain));
                HttpSender sender =
                        new HttpSender(
                                context,
                                HttpClientManager.getInstance().getHttpClient(),
                                context.getString((R.string.action_dicts)),
                                construction,
                                null,
                                false,
                                true,
                                new EventRecorder() {
                                    @Override
                                    public void recordError(String error, int... type) {
                                    }

                                    @Override
                                    public void recordEvent(String event, int... type) {
                                        try {
                                            List<Object> fetchedOptions = new ArrayList<Object>();
                                            List<?> dataOptions =
                                                    new Gson().fromJson(event,
                                                            new TypeToken<List<PropertyDictSimple>>() {
                                                            }.getType());
                                            fetchedOptions.addAll(dataOptions);
                                            // An empty response opens no dialog and caches
                                            // nothing.
                                            if (fetchedOptions.size() > 0) {
                                                //cache the data
                                                new OrganizationDao(context)
                                                        .replaceDictionaries(
                                                                (List<PropertyDict>)dataOptions,
                                                                domain);
                                                showOptionDialog(fetchedOptions, item, view,
                                                        context.getString(R.string.please_selecter));
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(context, context.getString(R.string.dict_convert_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new int[] {
                                    0
                                });
                HttpClientManager.init(context).sendRequestWithProgress(sender);
                return;
            }
        } else {
            // A source that is not a List fails this cast with ClassCastException, which is caught
            // and reported by toast.
            try {
                optionData = (List<Object>)data;
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.dict_convert_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        showOptionDialog(optionData, item, view, context.getString(R.string.please_selecter));
    }

    /**
     * Builds the choice list from the options, shows it, and on a choice writes the text to the
     * view, stores the bound key and notifies the form's listener.
     */
    private void showOptionDialog(final List<Object> options, final ActionItem item,
            final View view, String title) {
        final String extraKey = item.extraKey;
        final String fieldName = item.fieldName;
        String[] optionItems;
        // The first element decides the mode for the whole list; every later element is cast to
        // the same type.
        if (options.size() > 0) {
            if (options.get(0) instanceof PropertyDictSimple) {
                dictMode = true;
            } else if (options.get(0) instanceof NameValuePair) {
                dictMode = false;
            } else {
                // Any other option type stops the dialog with an exception.
                throw new IllegalArgumentException(
                        "The optional dialog only support NameValuePair and PropertyDictSimple object");
            }
        }
        optionItems = dictMode ? displayNamesOf(options) : valuesOf(options);
        // An empty option list ends here with no dialog.
        if (optionItems.length == 0) {
            return;
        }
        new DialogBuilder(context).setTitle(title)
                .showCloseIcon()
                .setChoiceItems(optionItems, item.singleChoice, new DialogBuilder.ItemClickListener() {

                    @Override
                    public boolean onChoice(AdapterView<?> parent,
                            View v, int position, boolean cancelled) {
                        String key;
                        String value;
                        String valueToBind;
                        // Example: PropertyDictSimple id 7 named "Red" gives key "7", value "Red",
                        // bound "7"; pair ("-100", "Any") gives key "-100", value "Any", bound
                        // "Any".
                        if (!cancelled) {
                            Object current = options.get(position);
                            key = dictMode ? "" + ((PropertyDictSimple)current).getId() : ((NameValuePair)current)
                                    .getName();
                            value = dictMode ? ((PropertyDictSimple)current).getDisplayName() : ((NameValuePair)current)
                                    .getValue();
                            //the empty value
                            valueToBind =
                                    key.equals(emptyValueKey) ? value : key;
                        } else {
                            // Cancelling clears the view text and binds "" under the extra key.
                            key = null;
                            value = "";
                            valueToBind = value;
                        }
                        // TextView and its subclasses (including EditText) take the text directly.
                        if (view instanceof TextView) {
                            ((TextView)view).setText(value);
                        } else { //reflect the setText(String text) method
                            // getDeclaredMethod only finds setText(String) declared on the view's
                            // own class, not inherited ones; setAccessible allows a non-public
                            // one. Failure becomes a RuntimeException.
                            try {
                                Method m =
                                        view.getClass().getDeclaredMethod("setText",
                                                String.class);
                                m.setAccessible(true);
                                m.invoke(view, value);
                            } catch (Exception e) {
                                throw new RuntimeException("The custom view must implement the "
                                        + "setText(String text) method");
                            }
                        }
                        // Stored under the item's extraKey, captured when the dialog was built.
                        provider.putExtraValue(extraKey, valueToBind);
                        // The listener is optional; a null one is skipped.
                        if (provider.getListener() != null) {
                            provider.getListener()
                                    .onOptionSelected(fieldName, position, key, value);
                        }
                        return false;
                    }

                }).show();
    }

    /**
     * Option texts are the pair values in list order, so a dialog position indexes the same
     * element in options.
     */
    private String[] valuesOf(List<Object> optionData) {
        String[] values = new String[optionData.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((NameValuePair)optionData.get(i)).getValue();
        }
        return values;
    }

    /**
     * Display names in list order; every element must be a PropertyDictSimple or the cast fails.
     */
    public String[] displayNamesOf(List<Object> optionData) {
        String[] displayNames = new String[optionData.size()];
        for (int i = 0; i < displayNames.length; i++) {
            displayNames[i] = ((PropertyDictSimple)optionData.get(i)).getDisplayName();
        }
        return displayNames;
    }

}
