/*
 * The two bundles history pages: the list and a single bundle's detail.
 */
package renvino;

public enum BundlesHistoryPage {
    BUNDLES_LIST,
    BUNDLE_DETAIL,
}
