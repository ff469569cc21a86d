/*
 * Hosts one HIMConversationFragment in a plain FrameLayout and passes the intent extras on as the
 * fragment's arguments.
 */
package com.zennomex.im.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zennomex.im.fragment.HIMConversationFragment;

/**
 * A conversation: its intent gives targetId and conversationType (1 for a person).
 */
public class ConversationActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View container = new android.widget.FrameLayout(this);
        // The generated id gives the fragment a container that the FragmentManager can look up
        // again.
        container.setId(View.generateViewId());
        setContentView(container);
        // After recreation the FragmentManager restores the fragment by itself, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            HIMConversationFragment fragment = new HIMConversationFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        }
    }
}
