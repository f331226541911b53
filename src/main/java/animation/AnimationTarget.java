package animation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * Snapshot of the order screen's layout and order state that the panel animators read: the views
 * taking part, their heights, and what the order is doing. Filled by the screen for each animation
 * or drag event.
 */
public class AnimationTarget {

    /** Touch event that started a drag; null for an animation not driven by a touch. */
    public MotionEvent event;
    /** Root layout of the screen. */
    public ViewGroup container;
    /** Draggable bottom panel whose height is animated. */
    public View panel;
    /** Status view above the panel. */
    public View header;
    /** Sheet content faded in when the panel rounds its corners. */
    public View content;
    /** Dark overlay over the map. */
    public View overlay;
    /** Location hint button faded with the drag. */
    public View hintView;
    /** The view that fades while panels change. */
    public View alphaView;
    public ViewGroup bottomContainer;
    public ViewGroup middleContainer;
    /** Content of the panel; gives the item heights to settle on. */
    public OrderContentView listView;

    /** Order state ("new", "crew_assigned" ...), null while navigating back or without an order. */
    public String mode;
    public boolean hasItems;
    public boolean hasMargin;
    public boolean selected;
    public boolean expanded;
    public boolean roundedCorners;
    public boolean selectingCrew;
    public boolean fullScreen;
    public boolean crewInfoShown;
    public boolean multiOrder;
    public boolean prior;
    public boolean autoSearchMode;
    public boolean auctionMode;
    public boolean auctionExpanded;
    public boolean textSent;

    public int collapsedOffset;
    public int expandedOffset;
    public int extraHeight;
    public int fullHeight;
    public int screenHeight;
}
