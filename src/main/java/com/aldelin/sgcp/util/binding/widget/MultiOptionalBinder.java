/*
 * Binds a multi-select field to a button-like view. On bind, an existing selection list is put on
 * the view's tag, and its ids are written to the binder as comma-joined text. A click loads the
 * option list, then opens a dialog with two lists that share one selection list: tapping an option
 * adds it, and tapping a selected entry removes it. Dismissing the dialog puts the selection back
 * on the tag, updates the background and rewrites the ids. The context, binder, target item and
 * adapters are instance fields that each handle or dialog call overwrites, and the selection
 * listener is static.
 */
package com.aldelin.sgcp.util.binding.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.annotation.Tags;
import com.aldelin.sgcp.util.form.FieldHandler;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.dialog.BaseDialog;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.List;

@Tags(values = { "multi_optional" })
public class MultiOptionalBinder implements FieldHandler {
	private Context context;
	// Static, so a single listener set through setListener applies to every instance of this
	// binder.
	private static SelectionListener listener;
	// The item whose dialog was opened last. It is reported to the listener and gates the
	// canSelect check.
	private ActionItem target;
	private OptionAdapter unselectedAdapter, selectedAdapter;
	FormBinder bindingContext;
	@Override
	public void handle(final ActionItem item, View view, Object source,
					   FormBinder binding) {
		this.bindingContext = binding;
		this.context = view.getContext();
		// Read with true, this is an existing selection placed on the tag. Read with false, it is
		// the option source used on click.
		Object prepared = binding.getValue(item, true);
		final Object value = binding.getValue(item, false);
		if (prepared != null) {
			// The check passes if either one is a list. However, the tag is set only when the
			// prepared value itself is a list.
			if (prepared instanceof ArrayList || value instanceof ArrayList) {
				if (view instanceof Button) {
					if (prepared instanceof ArrayList) {
						((Button) view).setTag(prepared);
					}
					if (item.key.length() != 0) {
						// strings[1] holds the ids. The result is null when the value is not a
						// List or the list is empty.
						String []strings=buildLabelsAndIds(prepared);
						if (strings != null) {
							binding.putExtraValue(item.key,strings[1]);
						}
						binding.putExtraValue("separator", ",");
					}
				}
			} else {
				// A non-null prepared value is rejected when neither value is a list. This logs a
				// message and returns before any click listener is attached.
				ErrorLogger
						.log(item.label+
								"控件插入的数据源类型不符合规则");
				return;
			}
		}
		// For an InputView, clicks and the selection tag belong to its inner EditText, not the
		// outer view.
		if (view instanceof InputView) {
			view = ((InputView) view).getEditText();
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ErrorLogger.log(view.getTag());
				loadOptions(item, view,value);
			}
		});

	}

	// The labels and ids of PropertyDictSimple elements are joined with commas, and the trailing
	// comma is cut off. For example, items "A"/1 and "B"/2 give {"A,B", "1,2"}.
	private String[] buildLabelsAndIds(Object values) {
		if (values == null)
			return null;
		StringBuffer label = new StringBuffer();
		StringBuffer ids = new StringBuffer();
		if (values instanceof List) {
			List<Object> arrayList = (List) values;

			if (arrayList.size() > 0) {

				for (Object dict : arrayList) {

					if (dict instanceof PropertyDictSimple) {
						PropertyDictSimple p = (PropertyDictSimple) dict;
						label.append(p.getDisplayName() + ",");
						ids.append(p.getId() + ",");
					}
				}

				String labels = label.toString();
				labels = labels.substring(0, labels.length() - 1);
				String strids = ids.toString();
				strids = strids.substring(0, strids.length() - 1);
				return new String[] { labels, strids };
			}
		}

		return null;
	}

	private void showSelectionDialog(ActionItem item, final View view,
			ArrayList<PropertyDictSimple> array, String promte) {
		// Both adapters hold this one list, so an add or remove through either adapter shows in
		// both after refreshAdapters.
		ArrayList<PropertyDictSimple> selecteds = new ArrayList<PropertyDictSimple>();
		target = item;
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_layout_mulit, null);
		ListView unselectedListView = (ListView) dialogView
				.findViewById(R.id.unselected_listview);
		ListView selectedListView = (ListView) dialogView
				.findViewById(R.id.selected_listview);
		// The previous selection is copied in. On dismiss, the tag is replaced by this new list.
		if (view.getTag() != null) {
			selecteds.addAll((ArrayList<PropertyDictSimple>) view.getTag());
		}
		// The options adapter (false) adds an entry on tap. The selected adapter (true) removes an
		// entry by its position.
		unselectedAdapter = new OptionAdapter(array, false, selecteds);
		unselectedListView.setAdapter(unselectedAdapter);
		selectedAdapter = new OptionAdapter(selecteds, true, selecteds);
		selectedListView.setAdapter(selectedAdapter);

		BaseDialog dialog = new DialogHelper.DialogBuilder(context)
				.setTitle(promte).showCloseIcon()
				.setContentPadding(
						(int) context.getResources().getDimension(
								R.dimen.widget_medium))
				.setCustomView(dialogView)
				.setHeight(ToastUtil.getScreenSize()[1] / 2).build();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (selecteds.size() > 0) {
					view.setBackgroundResource(R.drawable.issue_button_seletor_multi);
				} else {
					view.setBackgroundResource(R.drawable.issue_button_seletor_multi_none);
				}
				view.setTag(selecteds);
				// Ids are written on every dismiss. Clearing every option stores an empty
				// extra value.
				if (item.key.length() != 0) {
					String []strings=buildLabelsAndIds(selecteds);
					bindingContext.putExtraValue(item.key, strings != null ? strings[1] : "");
				}
			}
		});
		dialog.show();
	}

	private void loadOptions(final ActionItem item, final View view,Object values) {
		ArrayList<PropertyDictSimple> array = new ArrayList<PropertyDictSimple>();
		// A String is first parsed locally. A remote load happens only when the local parse yields
		// nothing.
		if (values instanceof String) {
			final String value = values.toString();
			array.addAll(ToastUtil.parseList(value));
			if (array.size() > 0) {
				showSelectionDialog(item, view, array,
						context.getString(R.string.please_selecter));
				return;
			}
			// The string is sent as the domainName parameter. A non-empty reply is saved through
			// replaceDictionaries under that domain before the dialog opens. An empty reply opens
			// nothing.
			List<BasicNameValuePair> routeParams = new ArrayList<BasicNameValuePair>();
			routeParams.add(new BasicNameValuePair(
					"domainName", value));
			HttpSender loadDictsSender = new HttpSender(context,
					HttpClientManager.getInstance().getHttpClient(),
					context.getString(R.string.action_dicts), routeParams,
					null, false, true, new EventRecorder() {
						@SuppressWarnings("unchecked")
						@Override
						public void recordEvent(String content, int... states) {
							try {
								ArrayList<PropertyDictSimple> props = new ArrayList<PropertyDictSimple>();
								List<PropertyDictSimple> list = (List<PropertyDictSimple>) new Gson()
										.fromJson(
												content,
												new TypeToken<List<PropertyDictSimple>>() {
												}.getType());

								props.addAll(list);

								if (props.size() > 0) {
									OrganizationDao dao = new OrganizationDao(
											context);
									dao.replaceDictionaries(list, value);

									showSelectionDialog(item, view, props,
											context.getString(R.string.please_selecter));
								}
							} catch (Exception e) {
								Toast.makeText(
										context,
										context.getString(R.string.dict_convert_error),
										Toast.LENGTH_SHORT).show();

							}

						}

						@Override
						public void recordError(String content, int... states) {
							Toast.makeText(context,
									context.getString(R.string.dict_none_error),
									Toast.LENGTH_SHORT).show();

						}
					}, new int[] { 0 });
			HttpClientManager.init(context).sendRequestWithProgress(
					loadDictsSender);
			return;
		}else if (values instanceof ArrayList) {
			try {
				// The list's contents are copied, so the dialog and its selection work on a
				// separate list.
				array.addAll((ArrayList<PropertyDictSimple>) values);
			}catch (Exception e){
				Toast.makeText(
						context,
						context.getString(R.string.dict_convert_error),
						Toast.LENGTH_SHORT).show();
				return;
			}
			showSelectionDialog(item, view, array,
					context.getString(R.string.please_selecter));
			return;
		}else {
			ErrorLogger
					.log(item.label+
							"控件插入的选择数据源类型不符合规则");
			return;
		}



	}

	// canSelect can block a tap's change once an item is targeted. onSelectionChanged runs after
	// every tap with the current count.
	public static interface SelectionListener {
		public boolean canSelect();

		public void onSelectionChanged(int selectionCount, ActionItem item,
									   ArrayList<PropertyDictSimple> selectedValues);

	}

	public static void setListener(SelectionListener l) {
		listener = l;
	}

	private class OptionAdapter extends BaseAdapter {
		private ArrayList<PropertyDictSimple> items = new ArrayList<PropertyDictSimple>();
		private ArrayList<PropertyDictSimple> selectedItems = new ArrayList<PropertyDictSimple>();

		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The position comes from the tag that getView sets on each row button.
				int position = Integer.valueOf(view.getTag().toString());
				// With a listener and a target, a change happens only if canSelect is true. With
				// no listener, every tap changes the selection.
				if (listener != null && target != null) {
					if (listener.canSelect()) {
						if (multiSelect) {
							selectedItems.remove(position);
						} else {
							// The contains check uses PropertyDictSimple equality, so the same
							// option is never added twice.
							if (!selectedItems.contains(items.get(position))) {
								selectedItems.add(items.get(position));
							}
						}
					}

				} else {
					if (multiSelect) {
						selectedItems.remove(position);
					} else {
						if (!selectedItems.contains(items.get(position))) {
							selectedItems.add(items.get(position));
						}
					}
				}
				// The listener is told about the selection even when canSelect refused the change.
				if (listener != null) {
					listener.onSelectionChanged(selectedItems.size(), target,
							selectedItems);
				}
				refreshAdapters();
			}
		};

		private boolean multiSelect;

		public OptionAdapter(ArrayList<PropertyDictSimple> array,
				boolean isMultiSelect, ArrayList<PropertyDictSimple> selectedItems) {
			items = array;
			multiSelect = isMultiSelect;
			this.selectedItems = selectedItems;

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the option.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// convertView is ignored, and every call builds a new Button.
			Button b = new Button(context);
			b.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					(int) context.getResources().getDimension(
							R.dimen.abc_action_bar_default_height_material)));
			b.setGravity(Gravity.CENTER);
			String label = items.get(position).getDisplayName();
			b.setTextColor(Color.BLACK);
			b.setText(label);
			// The dimension value is divided by CommonVariable.DENSITY before it is passed to
			// setTextSize.
			b.setTextSize((int) (context.getResources().getDimension(
					R.dimen.text_large) / CommonVariable.DENSITY));
			b.setTag(position);
			b.setOnClickListener(clickListener);

			// Rows in the selected list always use the plain style. Option rows are highlighted
			// when they are already selected.
			if (multiSelect) {
				b.setBackgroundColor(context.getResources().getColor(
						R.color.white));
				b.setTextColor(context.getResources().getColor(
						R.color.sgcp_issue_blue));
			} else {
				if (selectedItems.contains(items.get(position))) {
					b.setBackgroundColor(context.getResources().getColor(
							R.color.sgcp_dialog_multi_press));
				} else {
					b.setBackgroundColor(context.getResources().getColor(
							R.color.sgcp_dialog_multi_normal));
				}

			}
			return b;
		}

	}

	private void refreshAdapters() {
		// Both adapters are refreshed because a tap in either list changes the shared selection.
		unselectedAdapter.notifyDataSetChanged();
		selectedAdapter.notifyDataSetChanged();
	}
}
