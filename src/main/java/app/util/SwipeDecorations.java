/*
 * Builds two RecyclerView helpers for an UploadQueueAdapter list. The swipe callback allows left
 * swipes only, with no dragging. It draws a red background with a white clear icon under the
 * moving row and, once swiped, schedules or removes the item depending on the adapter's selectable
 * mode. The item decoration fills, with one color, the gap that views moving up and down leave
 * while the item animator runs.
 */
package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.adapter.UploadQueueAdapter;

public class SwipeDecorations {
    public static ItemTouchHelper.SimpleCallback createSwipeCallback(final Context context, final RecyclerView recyclerView) {
        // 0 drag directions and LEFT for swipes; the adapter must be an UploadQueueAdapter or the
        // casts below throw.
        return new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // cached so that drawing does not allocate anything repeatedly
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            // Runs on the first draw, so resources load only when a swipe is drawn; the color
            // filter paints the icon white whatever its own color.
            private void initDrawables() {
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(context, R.drawable.ic_clear_24dp);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false means a drag never moves an item.
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                UploadQueueAdapter testAdapter = (UploadQueueAdapter)recyclerView.getAdapter();
                // In selectable mode, a row already marked for removal gets 0 directions and
                // cannot be swiped again.
                if (testAdapter.getSelectable() &&  testAdapter.isMarkedForRemoval(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int index = viewHolder.getAdapterPosition();
                // Uses the RecyclerView captured when the callback was created, not a method
                // parameter.
                UploadQueueAdapter testAdapter = (UploadQueueAdapter)recyclerView.getAdapter();
                if (testAdapter.getSelectable()){
                    testAdapter.scheduleRemoval(index);
                } else {
                    testAdapter.removeItem(index);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // skip view holders that no longer have an adapter position
                if (viewHolder.getAdapterPosition() == -1) {
                    // Nothing is drawn for such a holder, not even the default translation from
                    // super.
                    return;
                }

                if (!initiated) {
                    initDrawables();
                }

                // draw red background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                // dX is negative for a left swipe, so the red area runs from the item's right edge
                // back by the swiped distance: right 1080 and dX -300 fill 780 to 1080.
                background.draw(c);

                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();

                // The icon is right-aligned one margin in from the item's edge and centred
                // vertically: item height 120 and icon size 48 give a top offset of 36.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                // The icon is drawn after the background, so it sits on top of the red area.
                xMark.draw(c);

                // super moves the item view by dX, so the red area shows in the space the row
                // leaves.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
    }

    public static RecyclerView.ItemDecoration createBackgroundDecoration(final int color) {
        return new RecyclerView.ItemDecoration() {
            // cached so that drawing does not allocate anything repeatedly
            Drawable background;
            boolean initialized;

            // Created on first draw and reused on every later frame.
            private void initBackground() {
                background = new ColorDrawable(color);
                initialized = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView recyclerView, RecyclerView.State state) {
                if (!initialized) {
                    initBackground();
                }

                // fill the gap left by removed items while the item animator runs
                if (recyclerView.getItemAnimator().isRunning()) {
                    // The fill spans the full width; only top and bottom change below.
                    int left = 0;
                    int right = recyclerView.getWidth();

                    int top = 0;
                    int bottom = 0;

                    int childCount = recyclerView.getLayoutManager().getChildCount();

                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    for (int i = 0; i < childCount; i++) {
                        View child = recyclerView.getLayoutManager().getChildAt(i);

                        // A negative translationY means the view is drawn above its final place
                        // and is moving down; the loop keeps the last such view.
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        }
                        else if (child.getTranslationY() > 0) {
                            // Only the first view moving up is kept, as it borders the gap from
                            // below.
                            if (firstViewComingUp == null) {
                                // view is coming up
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // Both kinds give the gap between their drawn edges: a down-mover bottom
                        // 400 with translation -100 and an up-mover top 500 with translation 100
                        // fill 300 to 600.
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }
                    else if (lastViewComingDown != null) {
                        // Only views moving down: fill from the last one's drawn bottom to its
                        // final bottom.
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    }
                    else if (firstViewComingUp != null) {
                        // Only views moving up: fill from the first one's final top to its drawn
                        // top.
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // With neither kind, top and bottom stay 0 and the bounds are empty, so
                    // nothing shows.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, recyclerView, state);
            }
        };
    }
}
