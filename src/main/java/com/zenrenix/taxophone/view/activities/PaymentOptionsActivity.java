package com.zenrenix.taxophone.view.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * The screen of the ways to pay on its own: the list of payment options (cards, account, bonuses)
 * the client chooses from. Views embedded in it (the bonus section) leave out their titles, since
 * the screen is about payment already.
 */
public class PaymentOptionsActivity extends AppCompatActivity {
    private boolean resuming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new PaymentOptionsListView(this, null) {
            @Override
            public void onContentReady() {
                super.onContentReady();
                // The screen is the list's host: each time the list is built (its own loads
                // rebuild it) the page counts as shown and the balances are filled in, as the
                // order screen does when its payments page shows. Once: resuming may rebuild it.
                if (!resuming) {
                    resuming = true;
                    onViewResumed();
                    resuming = false;
                }
            }
        });
    }
}
