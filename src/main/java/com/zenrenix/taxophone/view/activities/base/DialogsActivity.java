package com.zenrenix.taxophone.view.activities.base;

/**
 * Base of the order screens whose views open the app's dialogs ({@code AlertDialogs.Builder})
 * with the screen itself as host: the views cast their context to this type.
 */
public abstract class DialogsActivity extends LocationActivity {
}
