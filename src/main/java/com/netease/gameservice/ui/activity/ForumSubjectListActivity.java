/*
 * Shows the subject list for one tag. The title comes from the "tagname" extra, and the list is
 * loaded with the "tagid" extra through ForumSubjectListView.initWithTagId. The title bar's back
 * button just calls onBackPressed.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.ForumSubjectListView;

public class ForumSubjectListActivity extends BaseActivity implements View.OnClickListener {

    private ForumSubjectListView mSubjectListView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forum_subject_list_activity_layout);
        mSubjectListView = (ForumSubjectListView) findViewById(R.id.lv_forum_subject);

        String tagName = getIntent().getStringExtra("tagname");
        TextView titleTextView = (TextView) findViewById(R.id.titlebar_title);
        titleTextView.setText(tagName);

        LinearLayout backButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backButton.setOnClickListener(this);

        //获取该专辑对应的id
        int tagId = getIntent().getIntExtra("tagid", 0);
        // A missing "tagid" extra gives 0, and that value is passed on as is.
        mSubjectListView.initWithTagId(tagId);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.titlebar_back_btn:

                onBackPressed();
                break;
        }
    }
}
