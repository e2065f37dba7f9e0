/*
 * Shows the string array passed in the intent as a tappable list under a title. Tapping a row
 * returns that row's text to the caller with RESULT_OK and closes the screen. The back view closes
 * it without setting a result, which leaves the caller with the default canceled result.
 */
package com.aldelin.voip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.appcloud.sdk.voip.R;

/**
 * Lists the options of the "datas" extra under the "title" extra; the one picked goes back as the
 * "result" extra.
 */
public class OptionsPickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options_pick);
        ((TextView) findViewById(R.id.options_title)).setText(getIntent().getStringExtra("title"));
        final String[] options = getIntent().getStringArrayExtra("datas");
        ListView list = (ListView) findViewById(R.id.options_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same array given to the adapter, so it maps straight back
                // to the chosen option text.
                setResult(RESULT_OK, new Intent().putExtra("result", options[position]));
                finish();
            }
        });
        findViewById(R.id.options_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
