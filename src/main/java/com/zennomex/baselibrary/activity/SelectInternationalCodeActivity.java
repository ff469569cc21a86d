/*
 * Shows the string array base_international_codes in a plain list; tapping an entry returns it
 * with RESULT_OK and closes the screen.
 */
package com.zennomex.baselibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennomex.baselibrary.R;

/**
 * Lists the country calling codes; the picked one is returned under INTERNATIONAL_CODE. Back
 * returns no intent.
 */
public class SelectInternationalCodeActivity extends Activity {
    public static final String INTERNATIONAL_CODE = "international_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] codes = getResources().getStringArray(R.array.base_international_codes);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, codes));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The extra holds the tapped entry's text exactly as it appears in the array.
            setResult(RESULT_OK, new Intent().putExtra(INTERNATIONAL_CODE, codes[position]));
            finish();
        });
        setContentView(listView);
    }
}
