/*
 * show() reads the domain's entries through OrganizationDao and opens the dialog at once when any
 * exist. Otherwise it sends a request for the domain, and the EventRecorder callback parses the
 * JSON reply, writes it with replaceDictionaries and opens the dialog with it. showDialog maps the
 * picked position back to an entry for the PickListener. Every failure path ends in a toast, and
 * the listener is then never called.
 */
package com.aldelin.sgcp.util;

import android.content.Context;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one entry of a dictionary domain (性别, 民族, ...) in a single option dialog.
 * The entries come from the local dictionary table; a domain that is not there yet is fetched
 * from the server once and kept in the table.
 */
public class PropertyDictDialogs {

    /**
     * Receives the picked row's display text and the PropertyDict at the same position.
     */
    public interface PickListener {
        void onPick(String displayName, PropertyDict dict);
    }

    public static void show(final Context context, final String domainName, final PickListener listener) {
        List<PropertyDict> dicts = new OrganizationDao(context).getDictionaries(domainName);
        // An empty list means the domain is not stored locally; only then does a request go out.
        if (dicts.size() > 0) {
            showDialog(context, domainName, dicts, listener);
            return;
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("domainName", domainName));
        HttpClientManager.init(context).sendRequestWithProgress(new HttpSender(context,
                HttpClientManager.getInstance().getHttpClient(), context.getString(R.string.action_dicts), params,
                null, false, true, new EventRecorder() {
                    @Override
                    public void recordEvent(String content, int... states) {
                        // Typed as PropertyDict so one list serves both storing and showing;
                        // adding PropertyDictSimple items compiles only because that class is a
                        // PropertyDict.
                        List<PropertyDict> fetched = new ArrayList<PropertyDict>();
                        try {
                            List<PropertyDictSimple> list = new Gson().fromJson(content,
                                    new TypeToken<List<PropertyDictSimple>>() {
                                    }.getType());
                            fetched.addAll(list);
                        } catch (Exception e) {
                            ToastUtil.show(context.getString(R.string.dict_convert_error), false);
                            return;
                        }
                        if (fetched.size() == 0) {
                            ToastUtil.show(context.getString(R.string.dict_none_error), false);
                            return;
                        }
                        // Written to the table before the dialog opens; an empty reply never
                        // reaches this line, so nothing empty is written.
                        new OrganizationDao(context).replaceDictionaries(fetched, domainName);
                        showDialog(context, domainName, fetched, listener);
                    }

                    @Override
                    public void recordError(String content, int... states) {
                        ToastUtil.show(context.getString(R.string.dict_none_error), false);
                    }
                }, 0));
    }

    private static void showDialog(Context context, String domainName, final List<PropertyDict> dicts,
            final PickListener listener) {
        List<String> names = new ArrayList<String>();
        for (PropertyDict dict : dicts) {
            names.add(dict.getDisplayName());
        }
        DialogUtils.showSingleOptionDialog(context, names, domainName,
                new SingleOptionDialog.SingleOptionDialogListener() {
                    @Override
                    public void onSingleOptionItemSelected(String content, int position) {
                        // Names were added in the order of dicts, so position indexes the same
                        // entry; the domain name serves as the dialog title.
                        listener.onPick(content, dicts.get(position));
                    }
                });
    }
}
