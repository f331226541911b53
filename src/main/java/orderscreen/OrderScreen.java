package orderscreen;

/**
 * The sub-screens of the orders history screen: the list, one order's detail, and the order's
 * track, feedback, comment, chat and chat map reached from the detail.
 */
public enum OrderScreen {
    ORDERS_LIST,
    ORDER_DETAIL,
    ORDER_TRACK,
    ORDER_FEEDBACK,
    ORDER_COMMENT,
    ORDER_CHAT,
    ORDER_CHAT_MAP
}
