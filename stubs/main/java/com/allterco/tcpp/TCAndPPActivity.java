// Stand-in for the consent screen of the maker's terms-and-privacy library (a vendor service, not served here).
// Built in code, no app resources: the terms and/or privacy text for the slug and language, and in the login and
// register modes Agree (RESULT_OK, agreement recorded in the "tcpp" prefs) and Decline (RESULT_CANCELED).
package com.allterco.tcpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TCAndPPActivity extends Activity {

    public static final int ID_TEXT = 1, ID_AGREE = 2, ID_DECLINE = 3;
    static final String EXTRA_MODE = "mode", EXTRA_USER = "user", EXTRA_LANG = "lang", EXTRA_SLUG = "slug";
    static final String MODE_LOGIN = "login", MODE_REGISTER = "register", MODE_TC = "tc", MODE_PP = "pp";
    static final String KEY_AGREED = "agreed_", KEY_NEW_USER = "new_user_agreed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String mode = getIntent().getStringExtra(EXTRA_MODE);
        final String user = getIntent().getStringExtra(EXTRA_USER);
        if (MODE_LOGIN.equals(mode) && TCAndPP.prefs(this).getBoolean(KEY_AGREED + user, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        boolean sq = "sq".equals(getIntent().getStringExtra(EXTRA_LANG));
        String slug = getIntent().getStringExtra(EXTRA_SLUG);
        String tc = sq ? "Kushtet e përdorimit (" + slug + ")\n\nDuke përdorur aplikacionin dhe orën, pranoni t'i përdorni "
                + "ato në mënyrë të ligjshme dhe të ruani të dhënat e llogarisë suaj."
                : "Terms and Conditions (" + slug + ")\n\nBy using the app and the watch you agree to use them lawfully "
                + "and to keep your account details safe.";
        String pp = sq ? "Politika e privatësisë (" + slug + ")\n\nNe ruajmë të dhënat e llogarisë dhe vendndodhjet e orës "
                + "vetëm për të ofruar shërbimin dhe nuk i shesim ato."
                : "Privacy Policy (" + slug + ")\n\nWe keep your account details and the watch's positions only to run "
                + "the service, and we do not sell them.";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        text.setId(ID_TEXT);
        text.setPadding(32, 32, 32, 32);
        text.setText(MODE_TC.equals(mode) ? tc : MODE_PP.equals(mode) ? pp : tc + "\n\n" + pp);
        scroll.addView(text);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        if (MODE_LOGIN.equals(mode) || MODE_REGISTER.equals(mode)) {
            LinearLayout buttons = new LinearLayout(this);
            Button decline = new Button(this);
            decline.setId(ID_DECLINE);
            decline.setText(sq ? "Refuzoj" : "Decline");
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            Button agree = new Button(this);
            agree.setId(ID_AGREE);
            agree.setText(sq ? "Pranoj" : "Agree");
            agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = MODE_LOGIN.equals(mode) ? KEY_AGREED + user : KEY_NEW_USER;
                    TCAndPP.prefs(TCAndPPActivity.this).edit().putBoolean(key, true).apply();
                    setResult(RESULT_OK);
                    finish();
                }
            });
            buttons.addView(decline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            buttons.addView(agree, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(buttons);
        }
        setContentView(root);
    }
}
