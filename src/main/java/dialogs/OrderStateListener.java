package dialogs;

/**
 * What the client may do after the server refused to create the order: check the order again,
 * create it as it is, or go to a section of the main menu to change it.
 */
public interface OrderStateListener {

    /** The choices of the dialog that tells why the order was not created. */
    interface Callback {
        /** Check the last refusal again; the order is made again when that can help. */
        void onCheckAgain();

        /** Create the order as it is, without the server's check of its attributes. */
        void onCreateAnyway();

        /** Open the menu section with this id (a {@link types.MenuSection} ordinal). */
        void onMenuItemSelected(int menuItemId);
    }
}
