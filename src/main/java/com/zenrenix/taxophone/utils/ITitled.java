package com.zenrenix.taxophone.utils;

/**
 * Something that has a title to show in a list (a group, a suggested address).
 */
public interface ITitled {

    String getTitle();
}
