/*
 * A generic single-field text editor launched for a result; the title, initial text, hint, tip and
 * length limits all come from intent extras. Input passes through EmojiFilter, the cursor starts
 * at the end, and the keyboard opens after a short delay. Leaving through back or the toolbar
 * returns the trimmed text under "content" with RESULT_OK. When the special-character check is
 * requested, leaving is blocked until the text passes both checks.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.EmojiFilter;
import com.melrara.wifimaster.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class EditTextActivity extends BaseActivity {

    private boolean checkInput;

    private int maxLength, minLength;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.txt_toolbar_title);
        title.setText("资料设置");

        Intent intent = getIntent();
        // The extra replaces the default title set just above.
        title.setText(intent.getStringExtra(AppConstants.EXTRA_EDIT_TITLE));

        editText = (EditText) findViewById(R.id.edit_commonedit_content);
        editText.setText(intent.getStringExtra(AppConstants.EXTRA_EDIT_CONTENT));
        editText.setHint(intent.getStringExtra(AppConstants.EXTRA_EDIT_HINT));
        // Replaces any filters the view had, so only the emoji filter applies; length limits are
        // not enforced while typing, only on back.
        editText.setFilters(new InputFilter[] { new EmojiFilter()});
        TextView hintTxt = (TextView) findViewById(R.id.txt_commonedit_inputhint);
        hintTxt.setText(intent.getStringExtra(AppConstants.EXTRA_EDIT_TIP));
        // When the launcher sets no limits, the defaults are at most 20 and at least 0 characters.
        maxLength = intent.getIntExtra(AppConstants.EXTRA_EDIT_MAX_LENGTH, 20);
        minLength = intent.getIntExtra(AppConstants.EXTRA_EDIT_MIN_LENGTH, 0);

        checkInput = intent.getBooleanExtra(AppConstants.EXTRA_EDIT_CHECK_SPECIAL, false);
        CharSequence text = editText.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            // Moves the cursor to the end of the prefilled text.
            Selection.setSelection(spanText, text.length());
        }

        // Waits 500 ms before opening the keyboard, giving the view time to attach. Timer runs
        // this off the main thread, and its thread ends after this one task.
        final Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }
                },
                500);
    }

    @Override
    public void onBackPressed() {
        // With checking on, a failing check shows its toast and leaves the user on the screen. The
        // checks run in order, so the special-character check runs only once the length passes.
        if (checkInput) {
            if (checkLength() && checkSpecialChars()) {
                returnResult();
            }
        } else {
            returnResult();
        }
    }

    private void returnResult() {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("content", editText.getText().toString().trim());
        data.putExtras(bundle);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Empty text passes even when minLength is above 0. The length is taken from the untrimmed
     * text: with minLength 2 and maxLength 20, "a" fails, "ab" passes, and 21 characters fail.
     */
    private boolean checkLength() {
        int len = editText.getText().length();
        if (len == 0)
            return true;

        if (len < minLength || len > maxLength) {
            ToastUtils.showToast(this, "字符长度不符合要求");
            return false;
        }

        return true;
    }


    /**
     * Rejects the trimmed text if it holds '@', a newline, or straight or curly single or double
     * quotes, including the fullwidth double quote. Because the text is trimmed first, a newline
     * only at either end is allowed.
     */
    private boolean checkSpecialChars() {
        String str = editText.getText().toString().trim();
        char[] chars = new char[]{'@', '\n', '"', '\'', '\u201C','\u201D', '\u2018', '\u2019', '\uFF02'};
        for (char ch : chars) {
            if (str.contains(Character.valueOf(ch).toString())) {
                ToastUtils.showToast(this, "不能包含特殊字符");
                return false;
            }
        }

        return true;
    }
}
