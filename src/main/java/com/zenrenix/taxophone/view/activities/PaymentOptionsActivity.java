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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new PaymentOptionsListView(this, null));
    }
}
