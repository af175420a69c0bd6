/*
 * Two handlers that move a RecyclerView item view during a drag or swipe. The nested base class
 * sets the view's translation to dX and dY on each draw call and resets both to zero when cleared;
 * its other two methods do nothing. While the item is active, the subclass first sets a value on
 * the view through s.a, one more than the largest s.k value among the other children. It keeps the
 * view's previous s.k value in a view tag, then restores it and clears the tag when cleared.
 */
package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.s;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class c_2 {
    static class a_2 extends b_2 {
        @Override
        public void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // lift the active view above all its siblings, remembering the old elevation
            if (isCurrentlyActive && view.getTag(android.support.v7.d.a_2.b_2.item_touch_helper_previous_elevation) == null) {
                // The null tag check makes this run once per drag, so later frames do not add
                // another 1.0 each time.
                Float originalElevation = s.k(view);
                // Example: siblings with s.k values 2 and 4 give 4, so the active view gets 5.
                s.a(view, 1.0f + a(recyclerView, view));
                view.setTag(android.support.v7.d.a_2.b_2.item_touch_helper_previous_elevation, originalElevation);
            }
            super.a(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        private float a(RecyclerView recyclerView, View itemView) {
            // Scans every child except the dragged view; with no other children the result is 0.
            int childCount = recyclerView.getChildCount();
            float max = 0.0f;
            for (int i = 0; i < childCount; i++) {
                View child = recyclerView.getChildAt(i);
                if (child != itemView) {
                    float elevation = s.k(child);
                    if (elevation > max) {
                        max = elevation;
                    }
                }
            }
            return max;
        }

        @Override
        public void a(View view) {
            Object tag = view.getTag(android.support.v7.d.a_2.b_2.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                s.a(view, ((Float) tag).floatValue());
            }
            // The tag is cleared even when it held no Float, so the next drag stores a fresh
            // previous value.
            view.setTag(android.support.v7.d.a_2.b_2.item_touch_helper_previous_elevation, null);
            super.a(view);
        }
    }

    static class b_2 implements android.support.v7.widget.a.b_2 {
        @Override
        public void a(View view) {
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
        }

        @Override
        public void b(View view) {
        }

        @Override
        public void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            view.setTranslationX(dX);
            view.setTranslationY(dY);
        }

        @Override
        public void b(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }
    }
}
