package com.zenrenix.taxophone.view.view.main_menu;

/**
 * A view the main screen puts into one of its content containers; it is told to refresh what it
 * shows once it is in place.
 */
public interface ContentView {

    void refresh();
}
