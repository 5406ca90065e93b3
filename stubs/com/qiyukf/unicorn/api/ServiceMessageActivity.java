// Stand-in for the Qiyu customer-service SDK (not served by Maven Central): the chat screen, showing its title and the signed-in user.
package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Title from the "title" extra; its only view is a TextView with the user id ("" when none). */
public class ServiceMessageActivity extends Activity {
    static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        TextView userView = new TextView(this);
        YSFUserInfo user = Unicorn.userInfo;
        userView.setText(user == null || user.userId == null ? "" : user.userId);
        setContentView(userView);
    }
}
