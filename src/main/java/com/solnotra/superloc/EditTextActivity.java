/*
 * Full-screen editor for a long text. It shows the text it was given under
 * SolnotraConstants.EDIT_TEXT and, on OK, returns the edited text under the same extra.
 */
package com.solnotra.superloc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class EditTextActivity extends AppCompatActivity {
    private EditText etText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text_activity);
        etText = (EditText) findViewById(R.id.editText);
        etText.setText(getIntent().getStringExtra(SolnotraConstants.EDIT_TEXT));
    }

    public void onOk(View v) {
        Intent result = new Intent();
        result.putExtra(SolnotraConstants.EDIT_TEXT, etText.getText().toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
