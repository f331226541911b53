/*
 * Hosts a UserInfoPanel in the shared layout and drives it with a UserInfoPresenter. The presenter
 * is given the panel, the top bar and the activity itself as an Action. It loads on every
 * onResume, the first show after onCreate included, and is detached in onDestroy.
 */
package com.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

import actions.Action;
import userinfo.binding.UserInfoActivityBinder;
import userinfo.binding.UserInfoView;

/**
 * The client's profile screen. The profile is loaded again each time the screen comes back (after
 * the profile was edited on the sign-in screen).
 */
public class UserInfoActivity extends AppCompatActivity implements Action {
    public UserInfoPanel panel;
    public UserInfoView handler;
    private UserInfoPresenter presenter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        UserInfoPanel view = new UserInfoPanel(this);
        // From here on onCreate uses the panel and handler fields, not the local view; both go
        // through UserInfoActivityBinder with the same panel object.
        UserInfoActivityBinder.setPanel(this, view);
        UserInfoActivityBinder.setHandler(this, view);
        ViewGroup container = findViewById(R.id.content_container);
        container.addView((View) panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        presenter = new UserInfoPresenter(this);
        presenter.attachView(handler, findViewById(R.id.standard_top_bar), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.load();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void call() {
        onBackPressed();
    }
}
