/*
 * Drives the main menu's drag gestures and state transitions by resizing and fading its stacked
 * containers. handleTouchEvent turns each touch event into a drag step. A down event starts a
 * velocity sample, moves resize the main container and update alphas, and an up or cancel event
 * picks a finish action in resolveFinishAction, which animateDragRelease animates or reports
 * through the DragCallback. Separately, setCurrentState records the previous and new State, and
 * animate runs the routine for the new state only when the two differ and runningAnimators is
 * empty. Animators started by the state routines and animateSlideOut are tracked in
 * runningAnimators, and their end handlers remove them and call the end listener, guarded by
 * endNotified.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import drag.DragCallback;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;

import touch.DragTouchEvent;

import java.util.concurrent.CopyOnWriteArrayList;

import logging.ErrorLogger;
import crewtypes.CrewTypeManager;
import orders.OrderManager2;
import text.ScreenUtils;

/**
 * DragAnimator главного меню: меняет высоту контейнеров при перетаскивании
 * и анимирует переходы между состояниями.
 */
public class MainMenuDragAnimator extends BaseDragAnimator {

    /**
     * Each container is looked up by id inside the root passed to the constructor; if any lookup
     * returns null, handleTouchEvent and animate return without doing anything.
     */
    private final ViewGroup allMenuContainer;
    private final ViewGroup topViewContainer;
    private final ViewGroup mainViewContainer;
    private final ViewGroup crewTypesViewContainer;
    private final ViewGroup bottomViewContainer;
    /**
     * Measured in animateMainScreen to get the target height of the crew types container.
     */
    private final View bottomBarView;
    private final View topBarView;

    /**
     * Obtained on ACTION_DOWN and fed on every move. It is recycled on release or when a threshold
     * hands the gesture off, after which moves skip velocity updates.
     */
    private VelocityTracker velocityTracker;
    /**
     * Vertical speed in pixels per second, from computeCurrentVelocity(1000); positive while the
     * finger moves down the screen. It keeps the last move's value until resetDragState clears it.
     */
    private float yVelocity;

    /**
     * Target main container height for animateExpanded; stays 0 until setCollapsedHeight is
     * called.
     */
    private int collapsedHeight;
    private int expandedHeight;
    /**
     * currentState selects the routine in animate; previousState selects variants inside the
     * routines: the slide-in from COLLAPSE, the longer duration after PRE_SCREEN, and the origins
     * animatePreScreen accepts.
     */
    private MainMenuDragAnimator.State currentState = MainMenuDragAnimator.State.NONE;
    private MainMenuDragAnimator.State previousState = currentState;

    /**
     * Negative screen height used as a bottom margin, which moves the whole menu one screen height
     * down. The collapse, expand-from-bottom and main-screen-from-collapse animations start or end
     * at it.
     */
    private final int bottomOffset;
    /**
     * Switches rules across the class. PRE_POSITION uses the main container's tag height as anchor
     * and disables the down threshold. BOTTOM_POSITION makes animateExpanded slide the menu in by
     * margin.
     */
    private MainMenuDragAnimator.PositionState positionState = MainMenuDragAnimator.PositionState.NONE;

    /**
     * While non-empty, this list blocks animate, animatePreScreen and animateSlideOut.
     * Copy-on-write iteration lets end handlers remove entries while a loop over the list is
     * running.
     */
    private final CopyOnWriteArrayList<PropertyAnimator> runningAnimators = new CopyOnWriteArrayList<>();
    /**
     * One interpolator instance shared by the state animators; the drag-release and slide-out
     * animators do not set one.
     */
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    /**
     * The root argument is only searched by id, so the allMenuContainer field holds the child with
     * id all_menu_container, not necessarily the argument itself.
     */
    public MainMenuDragAnimator(ViewGroup allMenuContainer, View topBarView, View bottomBarView, Context context) {
        super(context);
        this.allMenuContainer = allMenuContainer.findViewById(R.id.all_menu_container);
        this.topViewContainer = allMenuContainer.findViewById(R.id.top_view_container);
        this.mainViewContainer = allMenuContainer.findViewById(R.id.main_view_container);
        this.crewTypesViewContainer = allMenuContainer.findViewById(R.id.crew_types_view_container);
        this.bottomViewContainer = allMenuContainer.findViewById(R.id.bottom_view_container);
        // Computed once here, so a later change in screen height is not reflected in the margin
        // animations.
        bottomOffset = -ScreenUtils.getScreenHeight();

        this.topBarView = topBarView;
        this.bottomBarView = bottomBarView;
    }

    /**
     * Returns this so animate can be chained. A null state becomes NONE. Setting the same state
     * twice makes the previous and current states equal, and animate then does nothing.
     */
    public MainMenuDragAnimator setCurrentState(MainMenuDragAnimator.State currentState) {
        this.previousState = this.currentState;
        this.currentState = currentState != null ? currentState : MainMenuDragAnimator.State.NONE;
        return this;
    }

    /**
     * Cancels every tracked animator and then empties the list, which lets animate,
     * animatePreScreen and animateSlideOut start again.
     */
    public void cancelAnimators() {
        if (!runningAnimators.isEmpty()) {
            for (PropertyAnimator animator : runningAnimators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
            runningAnimators.clear();
        }
    }

    /**
     * Picks finishAction for a release in priority order. A release without a drag gives UNKNOWN.
     * A fling of at least 4000 px/s in the move direction comes next, then the position rules,
     * which differ for pre-position.
     */
    @Override
    protected void resolveFinishAction(View mainContainer, View mainViewContainer) {
        if (!dragStarted) {
            finishAction = FinishAction.UNKNOWN;
            return;
        }

        // A downward release at 4500 px/s gives MOVE_DOWN wherever the top edge is; at 3999 px/s
        // the position rules decide instead.
        if (moveDirection == MoveDirection.MOVE_DOWN && yVelocity >= 4000.0F) {
            finishAction = FinishAction.MOVE_DOWN;
            return;
        }

        if (moveDirection == MoveDirection.MOVE_UP && yVelocity <= -4000.0F) {
            finishAction = FinishAction.MOVE_UP;
            return;
        }

        // Outside pre-position the outcome follows how far the top edge has travelled. With
        // availableHeight 1500 and minTop 300, realLimit is 1200: moving down finishes up while top <
        // 420, and moving up finishes down while top > 1020.
        if (positionState != PositionState.PRE_POSITION) {
            int targetY = mainViewContainer.getTop();
            int realLimit = this.availableHeight - this.minTop;
            if (moveDirection == MoveDirection.MOVE_DOWN && targetY < realLimit * 0.35) {
                finishAction = FinishAction.MOVE_UP;
                return;
            }

            if (moveDirection == MoveDirection.MOVE_DOWN) {
                finishAction = FinishAction.MOVE_DOWN;
                return;
            }

            if (moveDirection == MoveDirection.MOVE_UP && targetY > realLimit * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
                return;
            }

            if (moveDirection == MoveDirection.MOVE_UP) {
                finishAction = FinishAction.MOVE_UP;
                return;
            }

            // Reached only when moveDirection is neither up nor down.
            finishAction = FinishAction.UNKNOWN;
        } else {
            // In pre-position the direction is ignored: the anchor tag height is compared with the
            // space below the top edge. With tag 600, container height 2000 and top 1500, the gap
            // is 500, which differs by 100 and gives MOVE_DOWN. A difference over 200 gives
            // MOVE_UP.
            int anchorHeight = getTagHeight(mainViewContainer);
            int measuredHeight = mainContainer.getHeight() - mainViewContainer.getTop();
            if (Math.abs(anchorHeight - measuredHeight) > 200) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        }
    }

    /**
     * Called for every touch event of a drag. If any container or any of the event's four views is
     * missing, the event is dropped without changing drag state.
     */
    public void handleTouchEvent(DragTouchEvent event, DragCallback callback) {
        if (event == null || event.motionEvent == null) {
            return;
        }

        if (allMenuContainer == null || mainViewContainer == null || topViewContainer == null || crewTypesViewContainer == null || bottomViewContainer == null) {
            return;
        }

        if (event.crewTypesView == null || event.tabsView == null || event.headerView == null || event.footerView == null) {
            return;
        }

        MotionEvent motionEvent = event.motionEvent;
        int action = motionEvent.getAction();
        boolean isNewTab = event.isNewTab;

        // DOWN starts a fresh velocity sample and computes availableHeight, the top-edge limit for
        // downward drags. It then stores the raw finger Y as the base for move deltas.
        if (action == MotionEvent.ACTION_DOWN) {
            obtainVelocityTracker();
            velocityTracker.addMovement(event.motionEvent);
            availableHeight = calculateTargetHeight(
                    allMenuContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    event.tabsView,
                    event.crewTypesView,
                    isNewTab
            );

            lastTouchY = (int) event.motionEvent.getRawY();
            return;
        }

        // On MOVE, velocity is updated first, so resolveFinishAction sees the speed of the last
        // step. The first move of a gesture reports onDragStarted.
        if (event.motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (velocityTracker != null) {
                // getActionIndex returns an index, and getPointerId turns it into the pointer id
                // that getYVelocity expects.
                int pointerId = event.motionEvent.getActionIndex();
                int activePointerId = event.motionEvent.getPointerId(pointerId);
                velocityTracker.addMovement(event.motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = velocityTracker.getYVelocity(activePointerId);
            }
            notifyDragStarted(callback);
            updateMoveDirection(event.motionEvent);
            // The event's crewTypesView and tabsView are passed on as the views whose alpha
            // follows the drag, not the containers held in fields.
            handleDragMove(event.motionEvent, mainViewContainer, topViewContainer, event.crewTypesView, event.tabsView, event, callback);
            return;
        }

        // On UP or CANCEL, availableHeight is recomputed from the current measured heights before
        // the finish is decided. The release is then animated with a 200 ms budget and the gesture
        // fields are cleared.
        if (event.motionEvent.getAction() == MotionEvent.ACTION_UP || event.motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            releaseVelocityTracker();
            availableHeight = calculateTargetHeight(
                    allMenuContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    event.tabsView,
                    event.crewTypesView,
                    isNewTab
            );

            resolveFinishAction(allMenuContainer, mainViewContainer);
            animateDragRelease(
                    event.motionEvent,
                    allMenuContainer,
                    topViewContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    callback,
                    200
            );
            // Runs after the release animators start. Their end listeners read only the callback
            // and positionState, not the fields cleared here.
            resetDragState();
        }
    }

    /**
     * Shrinks the main container by the tabs view's height without buttons while the bottom
     * container grows from 0 by the same amount, so their sum stays constant. The tabs view and
     * the optional top bar fade in from 0, all over 100 ms. For example, main 800 and 200 without
     * buttons animate main 800 to 600 and bottom 0 to 200.
     */
    public void animateSlideOut(MenuTabsAndButtonView tabsAndButtons,
                                View topBar,
                                PropertyAnimator.AnimationEndListener endListener) {
        if (mainViewContainer == null || bottomViewContainer == null || tabsAndButtons == null) {
            return;
        }

        // Does nothing while any animator is tracked, including a running overlay fade.
        if (!runningAnimators.isEmpty()) {
            return;
        }

        // Resets the once-only guard so this run's listener can fire when the last of its three or
        // four animators ends.
        endNotified = false;
        // Falls back to the first child's tag when the main container has not been measured yet.
        int startMainHeight = getMeasuredOrTagHeight(mainViewContainer, mainViewContainer.getChildAt(0));
        int withoutButtonsViewHeight = tabsAndButtons.getWithoutButtonsViewHeight();
        int targetMainHeight = startMainHeight - withoutButtonsViewHeight;
        PropertyAnimator mainAnimator = new PropertyAnimator(
                mainViewContainer,
                AnimatedProperty.HEIGHT,
                startMainHeight,
                targetMainHeight,
                100
        );
        mainAnimator.setEndListener(() -> onSlideMainEnd(mainAnimator, endListener));

        PropertyAnimator topBarAnimator = null;
        if (topBar != null) {
            PropertyAnimator topBarAlphaAnimator = new PropertyAnimator(
                    topBar,
                    AnimatedProperty.ALPHA,
                    0,
                    1,
                    100
            );
            topBarAlphaAnimator.setEndListener(() -> onSlideAlphaEnd(topBarAlphaAnimator, endListener));
            topBarAnimator = topBarAlphaAnimator;
        }
        PropertyAnimator bottomAnimator = new PropertyAnimator(
                bottomViewContainer,
                AnimatedProperty.HEIGHT,
                0,
                withoutButtonsViewHeight,
                100
        );
        bottomAnimator.setEndListener(() -> onSlideBottomEnd(bottomAnimator, endListener));
        PropertyAnimator additionalGroupAnimator = new PropertyAnimator(
                tabsAndButtons,
                AnimatedProperty.ALPHA,
                0,
                1,
                100
        );
        additionalGroupAnimator.setEndListener(() -> onSlideAdditionalEnd(additionalGroupAnimator, endListener));

        runningAnimators.add(mainAnimator);
        mainAnimator.start();
        runningAnimators.add(bottomAnimator);
        bottomAnimator.start();
        runningAnimators.add(additionalGroupAnimator);
        additionalGroupAnimator.start();
        if (topBarAnimator != null) {
            runningAnimators.add(topBarAnimator);
            topBarAnimator.start();
        }
    }

    /**
     * Has three outcomes. An upward finish grows the main container to fill the space below the
     * small header. A move that already crossed its threshold, or an UNKNOWN finish, is only
     * reported. Otherwise the downward finish shrinks the main container back. Both animated cases
     * also fade the top container and use half the duration.
     */
    private void animateDragRelease(MotionEvent event,
                                    View allMenuContainer,
                                    View topViewContainer,
                                    View mainViewContainer,
                                    View crewTypesViewContainer,
                                    View bottomViewContainer,
                                    DragCallback callback,
                                    int duration) {
        Context context = TaxophoneApplication.instance();
        // Integer division, so both 200 and 201 give 100 ms.
        int halfDuration = duration / 2;
        int allHeight = allMenuContainer.getMeasuredHeight();
        int mainHeight = mainViewContainer.getMeasuredHeight();
        int crewTypesHeight = crewTypesViewContainer.getMeasuredHeight();
        int bottomHeight = bottomViewContainer.getMeasuredHeight();
        PropertyAnimator mainAnimator;
        ViewPropertyAnimator alphaAnimator = null;
        // A MOVE_UP past the up threshold skips this branch and is reported through the callback
        // in the next branch instead.
        if (finishAction == FinishAction.MOVE_UP && !isDraggedUpPastThreshold(event, mainViewContainer)) {
            // Dimensions are truncated to whole pixels.
            int headerHeight = (int) context.getResources().getDimension(R.dimen.header_view_height_small);
            int defaultCorner = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int topViewHeight = headerHeight + defaultCorner;
            // A CrewGroupDetailInfoPagerView as first child adds one corner radius back to the
            // target.
            int childOfMainView = ((FrameLayout) mainViewContainer).getChildAt(0) instanceof CrewGroupDetailInfoPagerView ? defaultCorner : 0;
            // With all 2000, header 60 plus corner 20, crew types 300, bottom 200 and a pager
            // child: 2000 - 80 - 300 - 200 + 20 = 1440.
            int targetHeight = allHeight - topViewHeight - crewTypesHeight - bottomHeight + childOfMainView;
            // If the main container is already at or above the target, nothing animates and no
            // callback fires.
            if (mainHeight < targetHeight) {
                mainAnimator = new PropertyAnimator(
                        mainViewContainer,
                        AnimatedProperty.HEIGHT,
                        mainHeight,
                        targetHeight,
                        halfDuration
                );
                mainAnimator.setEndListener(() -> notifyMoveUpFinish(callback));
                alphaAnimator = topViewContainer.animate()
                        .alpha(1)
                        .setDuration(halfDuration);
            } else {
                mainAnimator = null;
            }
        } else if (finishAction != FinishAction.MOVE_DOWN || isDraggedDownPastThreshold(event, mainViewContainer)) {
            if (finishAction == FinishAction.MOVE_UP) {
                if (callback != null) {
                    callback.onMovedUp();
                }
            } else if (finishAction == FinishAction.MOVE_DOWN && callback != null) {
                callback.onMovedDown();
            }

            mainAnimator = null;
        } else {
            // Target puts the top edge back at availableHeight, or at the tag height in pre-position.
            int targetHeightx = positionState != PositionState.PRE_POSITION ? allMenuContainer.getMeasuredHeight() - availableHeight - crewTypesHeight - bottomHeight : getTagHeight(mainViewContainer);
            // With all 2000, availableHeight 1300, crew types 300 and bottom 200 outside
            // pre-position, the target is 200. A main container already at or below the target
            // gets no animation and no callback.
            if (mainHeight > targetHeightx) {
                mainAnimator = new PropertyAnimator(
                        mainViewContainer,
                        AnimatedProperty.HEIGHT,
                        mainHeight,
                        targetHeightx,
                        halfDuration
                );
                mainAnimator.setEndListener(() -> notifyMoveDownFinish(callback));
                alphaAnimator = topViewContainer.animate()
                        .alpha(0f)
                        .setDuration(halfDuration);
            } else {
                mainAnimator = null;
            }
        }

        if (mainAnimator != null) {
            mainAnimator.start();
        }
        if (alphaAnimator != null) {
            alphaAnimator.start();
        }
    }

    /**
     * One drag step: resize first, then update the alphas from the main container's top, then
     * store Y so the next delta is measured from this step.
     */
    private void moveByDrag(MotionEvent event,
                            View mainViewContainer,
                            View topViewContainer,
                            View bottomViewContainer,
                            View adtionalGroup,
                            DragTouchEvent event1) {
        resizeViewByDrag(event, mainViewContainer);
        updateViewAlphas(topViewContainer, mainViewContainer, bottomViewContainer, adtionalGroup, event1);
        lastTouchY = (int) event.getRawY();
    }

    /**
     * A finger moving up by 30 px gives diff +30, and the main container grows by 30. Moving down
     * shrinks it, never below 0.
     */
    private void resizeViewByDrag(MotionEvent event, View mainViewContainer) {
        int diff = lastTouchY - (int) event.getRawY();
        int mainViewNewHeight = mainViewContainer.getMeasuredHeight() + diff;
        mainViewNewHeight = Math.max(mainViewNewHeight, 0);
        ViewGroup.LayoutParams mainViewParams = mainViewContainer.getLayoutParams();
        mainViewParams.height = mainViewNewHeight;
        mainViewContainer.setLayoutParams(mainViewParams);
        mainViewContainer.requestLayout();
    }

    /**
     * Crossing either threshold hands the gesture to the callback and ends it here without
     * resizing; otherwise the step is applied.
     */
    private void handleDragMove(MotionEvent event,
                                View mainContainer,
                                View topViewContainer,
                                View crewTypesViewContainer,
                                View adtionalGroup,
                                DragTouchEvent event1,
                                DragCallback callback) {
        // After a hand-off or release, lastTouchY is -1, so further moves in the same gesture
        // resize nothing until a new DOWN stores a Y.
        if (lastTouchY == -1) {
            return;
        }

        if (isDraggedUpPastThreshold(event, mainContainer)) {
            notifyMoveUpStart(callback);
            releaseVelocityTracker();
            resetDragState();
        } else if (isDraggedDownPastThreshold(event, mainContainer)) {
            notifyMoveDownStart(callback);
            releaseVelocityTracker();
            resetDragState();
        } else {
            moveByDrag(event, mainContainer, topViewContainer, crewTypesViewContainer, adtionalGroup, event1);
        }
    }

    private void updateViewAlphas(View topViewContainer,
                                  View mainViewContainer,
                                  View crewTypesViewContainer,
                                  View adtionalGroup,
                                  DragTouchEvent event1) {
        // Progress is minTop divided by the main container's top, clamped to 0..1. With minTop
        // 300, top 600 gives 0.5, and top 300 or less gives 1.
        float rawProgress = (float) minTop / mainViewContainer.getTop();
        // A top of 0 makes rawProgress infinite, and the clamp turns that into 1.
        float progress = Math.min(Math.max(rawProgress, 0), 1);
        float reversedProgress = 1 - progress;
        // During a directional drag, the crew types and tabs fade opposite to the top container.
        // At top == minTop the top container gets alpha 1, while reversedProgress 0 goes into
        // applyCurve. With no direction, the unclamped rawProgress is used.
        float topAlpha = moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN ? reversedProgress : rawProgress;
        topAlpha = applyCurve(topAlpha);
        topViewContainer.setAlpha(progress);
        if (topViewContainer.getVisibility() != View.VISIBLE) topViewContainer.setVisibility(View.VISIBLE);
        if (crewTypesViewContainer.getVisibility() != View.VISIBLE) crewTypesViewContainer.setVisibility(View.VISIBLE);
        crewTypesViewContainer.setAlpha(topAlpha);
        View top = ((ViewGroup) mainViewContainer).getChildAt(0);
        // showAdditionalView fades the whole tabs view. Otherwise only its inner additional group
        // fades, and only when that is requested and the main child is not the detail pager.
        if (event1.showAdditionalView) {
            if (adtionalGroup.getVisibility() != View.VISIBLE) adtionalGroup.setVisibility(View.VISIBLE);
            adtionalGroup.setAlpha(topAlpha);
        } else {
            if (adtionalGroup instanceof MenuTabsAndButtonView) {
                if (event1.showAdditionalGroup && !(top instanceof CrewGroupDetailInfoPagerView)) {
                    View additionalGroup = ((MenuTabsAndButtonView) adtionalGroup).getAdditionalGroup();
                    if (additionalGroup.getVisibility() != View.VISIBLE)
                        additionalGroup.setVisibility(View.VISIBLE);
                    additionalGroup.setAlpha(topAlpha);
                }
            }
        }

        // The main content fades with the drag too. With minTop 300 and top 600, progress is 0.5:
        // moving up gives 0.5 * 0.45 = 0.225, and moving down gives 0.5 / 0.85 ≈ 0.59.
        if (top != null) {
            if (moveDirection == MoveDirection.MOVE_UP) {
                progress = Math.min(Math.max((reversedProgress * 0.45f), 0), 1);
                top.setAlpha(progress);
            } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                progress = Math.min(Math.max((progress / 0.85f), 0), 1);
                top.setAlpha(progress);
            }
        }
    }

    /**
     * Clears the per-gesture fields. lastTouchY -1 is the marker handleDragMove checks for no
     * active drag.
     */
    private void resetDragState() {
        lastTouchY = -1;
        dragStarted = false;
        moveDirection = MoveDirection.NONE;
        yVelocity = 0;
    }

    /**
     * Computes availableHeight. For an old-tab menu outside pre-position, all 2000, header 60,
     * crew types 300 and bottom 200 give 1440. A new-tab menu leaves out the bottom container and
     * gives 1640. Pre-position returns the main container's tag height. The last two views supply
     * tag heights when the containers measure 0.
     */
    private int calculateTargetHeight(View allMenuContainer,
                                      View mainViewContainer,
                                      View crewTypesViewContainer,
                                      View bottomViewContainer,
                                      View adtionalGroup,
                                      View mainContainerOrTag,
                                      boolean newTabMenu) {

        if (!newTabMenu) {
            return positionState != MainMenuDragAnimator.PositionState.PRE_POSITION
                    ? allMenuContainer.getMeasuredHeight() - getHeaderHeight()
                    - getMeasuredOrTagHeight(crewTypesViewContainer, mainContainerOrTag)
                    - getMeasuredOrTagHeight(bottomViewContainer, adtionalGroup)
                    : getTagHeight(mainViewContainer);
        } else {
            return allMenuContainer.getMeasuredHeight() - getHeaderHeight() - getMeasuredOrTagHeight(crewTypesViewContainer, mainContainerOrTag);
        }
    }

    /**
     * Coming from COLLAPSE, the menu slides up from bottomOffset to margin 0 over 250 ms.
     * Otherwise the overlay fades out, the main container shrinks to the header height and the
     * bottom container moves to its mode height. When crew types exist, the crew types container
     * also moves to the bottom bar's measured height.
     */
    private void animateMainScreen(PropertyAnimator.AnimationEndListener animationEndListener) {
        endNotified = false;
        // Empties the list without cancelling anything still in it.
        runningAnimators.clear();
        if (previousState == MainMenuDragAnimator.State.COLLAPSE) {
            int startPos = bottomOffset;
            int startPosExample = 0;

            PropertyAnimator verticalAnimator = new PropertyAnimator(
                    allMenuContainer,
                    AnimatedProperty.MARGIN_BOTTOM,
                    startPos,
                    startPosExample,
                    250
            );
            verticalAnimator.setInterpolator(interpolator);
            verticalAnimator.setEndListener(() -> onMainScreenMarginEnd(verticalAnimator, animationEndListener));

            runningAnimators.add(verticalAnimator);
            verticalAnimator.start();
            return;
        }

        fadeOutMainView(200);

        PropertyAnimator topViewAnimator = new PropertyAnimator(
                mainViewContainer,
                AnimatedProperty.HEIGHT,
                mainViewContainer.getHeight(),
                getHeaderHeight(),
                100
        );
        topViewAnimator.setInterpolator(interpolator);
        topViewAnimator.setEndListener(() -> onMainScreenHeightEnd(topViewAnimator, animationEndListener));
        runningAnimators.add(topViewAnimator);

        PropertyAnimator bottomAnimator = new PropertyAnimator(
                bottomViewContainer,
                AnimatedProperty.HEIGHT,
                bottomViewContainer.getHeight(),
                getBottomViewHeight(),
                100
        );
        bottomAnimator.setInterpolator(interpolator);
        bottomAnimator.setEndListener(() -> onMainScreenBottomEnd(bottomAnimator, animationEndListener));
        runningAnimators.add(bottomAnimator);

        // isNewClient decides which crew types are checked, and so whether the third animator is
        // added.
        boolean isNewClient = OrderManager2.getInstance().isNewClient();

        if (CrewTypeManager.getInstance().hasCrewTypes(isNewClient)) {
            PropertyAnimator crewTypesAnimator = new PropertyAnimator(
                    crewTypesViewContainer,
                    AnimatedProperty.HEIGHT,
                    crewTypesViewContainer.getHeight(),
                    AnimationUtils.measureHeight(bottomBarView),
                    100
            );
            crewTypesAnimator.setInterpolator(interpolator);
            crewTypesAnimator.setEndListener(() -> onMainScreenCrewEnd(crewTypesAnimator, animationEndListener));
            runningAnimators.add(crewTypesAnimator);
            crewTypesAnimator.start();
        }
        topViewAnimator.start();
        bottomAnimator.start();
    }

    private int getBottomViewHeight() {
        return (OrderManager2.getInstance().isExtendedModeEnabled() && OrderManager2.getInstance().isExtendedBottomShown()) ? ScreenUtils.dpToPxInt(138) : ScreenUtils.dpToPxInt(90);
    }

    /**
     * In the bottom position the menu slides in from below while overlayView fades in. Otherwise
     * the main container shrinks to collapsedHeight while the top fades in, taking 300 ms instead
     * of 200 when coming from PRE_SCREEN.
     */
    private void animateExpanded(PropertyAnimator.AnimationEndListener animationEndListener) {
        endNotified = false;
        if (positionState == BaseDragAnimator.PositionState.BOTTOM_POSITION) {
            PropertyAnimator alphaAnimator = null;
            if (overlayView != null) {
                PropertyAnimator fadeInAnimator = new PropertyAnimator(overlayView, AnimatedProperty.ALPHA, 0, 1, 250);
                fadeInAnimator.setEndListener(() -> onExpandedAlphaEnd(fadeInAnimator, animationEndListener));
                fadeInAnimator.setInterpolator(interpolator);
                alphaAnimator = fadeInAnimator;
            }
            if (overlayView != null) {
                overlayView.setAlpha(0f);
            }

            PropertyAnimator marginAnimator = new PropertyAnimator(
                    allMenuContainer,
                    AnimatedProperty.MARGIN_BOTTOM,
                    bottomOffset,
                    0,
                    250
            );
            marginAnimator.setInterpolator(interpolator);
            marginAnimator.setEndListener(() -> onExpandedMarginEnd(marginAnimator, animationEndListener));
            if (alphaAnimator != null) {
                runningAnimators.add(alphaAnimator);
                alphaAnimator.start();
            }
            runningAnimators.add(marginAnimator);
            marginAnimator.start();
            return;
        }

        // This duration is shared by the overlay fade, the height animator and the top fade.
        int duration = 200;
        if (previousState == BaseDragAnimator.State.PRE_SCREEN) {
            duration = 300;
        }
        fadeOutMainView(duration);

        PropertyAnimator heightAnimator = new PropertyAnimator(
                mainViewContainer,
                AnimatedProperty.HEIGHT,
                mainViewContainer.getMeasuredHeight(),
                collapsedHeight,
                duration
        );
        heightAnimator.setInterpolator(interpolator);
        heightAnimator.setEndListener(() -> onExpandedHeightEnd(heightAnimator, animationEndListener));
        // The main container shrinks from its measured height to collapsedHeight, which is 0 if
        // setCollapsedHeight was never called.
        heightAnimator.start();
        runningAnimators.add(heightAnimator);

        PropertyAnimator topViewAnimator = new PropertyAnimator(
                topViewContainer,
                AnimatedProperty.ALPHA,
                0,
                1,
                duration
        );
        topViewAnimator.setInterpolator(interpolator);
        topViewAnimator.setEndListener(() -> onExpandedTopAlphaEnd(topViewAnimator, animationEndListener));
        topViewAnimator.start();
        runningAnimators.add(topViewAnimator);
    }

    /**
     * Slides the menu below the screen by its bottom margin while overlayView fades out.
     */
    private void animateCollapse(PropertyAnimator.AnimationEndListener animationEndListener) {
        endNotified = false;
        PropertyAnimator alphaAnimator = null;
        if (overlayView != null) {
            PropertyAnimator fadeOutAnimator = new PropertyAnimator(overlayView, AnimatedProperty.ALPHA, 1, 0, 250);
            fadeOutAnimator.setEndListener(() -> onCollapseAlphaEnd(fadeOutAnimator, animationEndListener));
            fadeOutAnimator.setInterpolator(interpolator);
            alphaAnimator = fadeOutAnimator;
        }
        if (overlayView != null) {
            overlayView.setAlpha(1f);
        }

        PropertyAnimator marginAnimator = new PropertyAnimator(
                allMenuContainer,
                AnimatedProperty.MARGIN_BOTTOM,
                0,
                bottomOffset,
                250
        );
        marginAnimator.setInterpolator(interpolator);
        marginAnimator.setEndListener(() -> onCollapseMarginEnd(marginAnimator, animationEndListener));
        if (alphaAnimator != null) {
            runningAnimators.add(alphaAnimator);
            alphaAnimator.start();
        }
        // The margin animates from 0 to bottomOffset, so the menu ends one screen height lower.
        // The listener waits until both this animator and the overlay fade have ended.
        marginAnimator.start();
        runningAnimators.add(marginAnimator);
    }

    /**
     * Shrinks the main container to its tag height and the bottom and crew types containers to 0,
     * all over 100 ms. The listener fires once all three have ended.
     */
    private void animatePreScreen(PropertyAnimator.AnimationEndListener animationEndListener) {
        endNotified = false;
        if (mainViewContainer == null) {
            return;
        }

        // Any other origin returns silently, with endNotified already reset above.
        if (previousState != State.MAIN_SCREEN
                && previousState != State.NONE
                && previousState != State.EXPANDED) {
            return;
        }

        if (!runningAnimators.isEmpty()) {
            return;
        }

        int anchorHeight = getTagHeight(mainViewContainer);
        PropertyAnimator mainViewAnimator = new PropertyAnimator(
                mainViewContainer,
                AnimatedProperty.HEIGHT,
                mainViewContainer.getHeight(),
                anchorHeight,
                100
        );
        mainViewAnimator.setInterpolator(interpolator);
        mainViewAnimator.setEndListener(() -> onPreScreenHeightEnd(mainViewAnimator, animationEndListener));
        runningAnimators.add(mainViewAnimator);

        PropertyAnimator bottomAnimator = new PropertyAnimator(
                bottomViewContainer,
                AnimatedProperty.HEIGHT,
                bottomViewContainer.getHeight(),
                0,
                100
        );
        bottomAnimator.setInterpolator(interpolator);
        bottomAnimator.setEndListener(() -> onPreScreenBottomEnd(bottomAnimator, animationEndListener));
        runningAnimators.add(bottomAnimator);

        PropertyAnimator crewAnimator = new PropertyAnimator(
                crewTypesViewContainer,
                AnimatedProperty.HEIGHT,
                crewTypesViewContainer.getHeight(),
                0,
                100
        );

        crewAnimator.setInterpolator(interpolator);
        crewAnimator.setEndListener(() -> onPreScreenCrewEnd(crewAnimator, animationEndListener));
        runningAnimators.add(crewAnimator);

        bottomAnimator.start();
        crewAnimator.start();
        mainViewAnimator.start();

    }

    /**
     * Reports onDragStarted once per gesture. dragStarted also lets resolveFinishAction tell a
     * drag from a plain tap.
     */
    private void notifyDragStarted(DragCallback callback) {
        if (!dragStarted) {
            dragStarted = true;
            if (callback != null) {
                callback.onDragStarted();
            }
        }
    }

    private void notifyMoveUpStart(DragCallback callback) {
        if (callback != null) {
            callback.onMovedUp();
        }
    }

    /**
     * Runs when the upward release animation ends and sends the same onMovedUp as the threshold
     * hand-off.
     */
    private static void notifyMoveUpFinish(DragCallback callback) {
        if (callback != null) {
            callback.onMovedUp();
        }
    }

    private void notifyMoveDownStart(DragCallback callback) {
        if (callback != null) {
            callback.onMovedDown();
        }
    }

    /**
     * In pre-position, a settled downward release reports onMovedToPrePosition instead of
     * onMovedDown.
     */
    private void notifyMoveDownFinish(DragCallback callback) {
        if (callback != null) {
            if (positionState == PositionState.PRE_POSITION) {
                callback.onMovedToPrePosition();
            } else {
                callback.onMovedDown();
            }
        }
    }

    /**
     * Recycles the tracker and nulls the field, so later ACTION_MOVE events skip velocity updates
     * until the next DOWN.
     */
    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Skipped when overlayView is already transparent; otherwise always fades from 1. Its end only
     * removes it from the list and never notifies.
     */
    private void fadeOutMainView(int duration) {
        if (overlayView != null && overlayView.getAlpha() != 0) {
            PropertyAnimator mainViewAnimator = new PropertyAnimator(
                    overlayView,
                    AnimatedProperty.ALPHA,
                    1,
                    0,
                    duration
            );
            mainViewAnimator.start();
            runningAnimators.add(mainViewAnimator);
            // The end listener is attached after start and only removes the animator from the
            // list, so this fade alone never calls an end listener.
            mainViewAnimator.setEndListener(() -> removeAnimator(mainViewAnimator));
        }
    }

    private void removeAnimator(PropertyAnimator propertyAnimator) {
        runningAnimators.remove(propertyAnimator);
    }

    /**
     * An existing tracker is cleared rather than replaced, so samples from an earlier gesture do
     * not affect the new velocity.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Down threshold applies only outside pre-position: availableHeight is reached either by the top
     * edge shifted by this step's delta or by the raw finger Y.
     */
    private boolean isDraggedDownPastThreshold(MotionEvent event, View mainContainer) {
        // With lastTouchY 900 and raw Y 950, diff is -50, so a top of 1400 counts as 1450, which
        // reaches an availableHeight of 1440.
        int diff = lastTouchY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN &&
                positionState != PositionState.PRE_POSITION &&
                (availableHeight <= mainContainer.getTop() - diff || availableHeight <= (int) event.getRawY());
    }

    /**
     * Parses the tag as a decimal integer string. A missing tag gives 0, and a non-numeric tag is
     * logged and also gives 0.
     */
    public int getTagHeight(View mainViewContainer) {
        Object anchor = mainViewContainer.getTag();
        if (anchor != null) {
            try {
                return Integer.parseInt(anchor.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        return 0;
    }

    /**
     * A measured height of 0 falls back to the second view's tag. If that tag is missing or not
     * numeric, the 0 is returned.
     */
    public int getMeasuredOrTagHeight(View measuredView, View fallbackView) {
        int measuredHeight = measuredView.getMeasuredHeight();
        if (measuredHeight == 0 && fallbackView != null) {
            Object tag = fallbackView.getTag();
            if (tag != null) {
                try {
                    return Integer.parseInt(tag.toString());
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }
        return measuredHeight;
    }

    /**
     * Serves as the header allowance in calculateTargetHeight and as the main container's final
     * height in animateMainScreen.
     */
    public int getHeaderHeight() {
        return OrderManager2.getInstance().isLargeHeader() ? ScreenUtils.dpToPxInt(120) : ScreenUtils.dpToPxInt(60);
    }

    public BaseDragAnimator.PositionState getPositionState() {
        return this.positionState;
    }

    /**
     * Read only by animateExpanded, which animates the main container to this value.
     */
    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    /**
     * Blocks a transition to the same state and any transition while tracked animators remain,
     * including an overlay fade from an earlier run.
     */
    private boolean canAnimate() {
        return allMenuContainer != null
                && topViewContainer != null
                && mainViewContainer != null
                && crewTypesViewContainer != null
                && bottomViewContainer != null
                && previousState != null
                && currentState != null
                && previousState != currentState
                && runningAnimators.isEmpty();
    }

    /**
     * Call after setCurrentState. The listener is handed to the state routine and fires when that
     * routine's animators end.
     */
    public void animate(PropertyAnimator.AnimationEndListener animationEndListener) {
        if (!canAnimate()) {
            return;
        }
        switch (currentState) {
            case COLLAPSE:
                animateCollapse(animationEndListener);
                break;
            case EXPANDED:
                animateExpanded(animationEndListener);
                break;
            case MAIN_SCREEN:
                animateMainScreen(animationEndListener);
                break;
            case PRE_SCREEN:
                animatePreScreen(animationEndListener);
                break;
            case NONE:
            default:
                break;
        }
    }

    /**
     * Changes which rules resolveFinishAction, calculateTargetHeight, the down threshold and
     * animateExpanded apply; drags never reset it.
     */
    public void setPositionState(BaseDragAnimator.PositionState positionState) {
        this.positionState = positionState;
    }

    /**
     * Up threshold: minTop is reached either by the top edge shifted by this step's delta or by
     * the raw finger Y.
     */
    private boolean isDraggedUpPastThreshold(MotionEvent event, View mainContainer) {
        // With minTop 300, lastTouchY 400 and raw Y 350, diff is 50, so a top of 340 counts as 290
        // and crosses the threshold.
        int diff = lastTouchY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP &&
                (minTop >= mainContainer.getTop() - diff || minTop >= (int) event.getRawY());
    }

    /**
     * Each animator's end removes it from the list. The listener fires only after the last
     * animator of the set ends, and endNotified limits it to once per run.
     */
    private void onCollapseAlphaEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onCollapseMarginEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onExpandedAlphaEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onExpandedMarginEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    /**
     * This handler and the top-alpha one wait for no empty list and do not set endNotified, so the
     * listener can run once for each of them.
     */
    private void onExpandedHeightEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && !endNotified) {
            endListener.onEnd();
        }
    }

    private void onExpandedTopAlphaEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && !endNotified) {
            endListener.onEnd();
        }
    }

    private void onMainScreenMarginEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    /**
     * These three fire on whichever ends first without waiting for the others. endNotified then
     * silences the rest, which still remove themselves when they end.
     */
    private void onMainScreenHeightEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onMainScreenBottomEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onMainScreenCrewEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    /**
     * Pre-screen handlers wait for the list to empty, so the listener runs after the last of the
     * height, bottom and crew types animators ends.
     */
    private void onPreScreenHeightEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onPreScreenBottomEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onPreScreenCrewEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    /**
     * Slide-out handlers also wait for the list to empty, so the optional top-bar fade counts only
     * when it was started.
     */
    private void onSlideMainEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onSlideAlphaEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onSlideBottomEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }

    private void onSlideAdditionalEnd(PropertyAnimator animator, PropertyAnimator.AnimationEndListener endListener) {
        runningAnimators.remove(animator);
        if (endListener != null && runningAnimators.isEmpty() && !endNotified) {
            endNotified = true;
            endListener.onEnd();
        }
    }
}
