/*
 * Builds a ColorStateList from color state list XML. The public entry moves the parser to the
 * first start tag, the root must be a selector, and each item directly under it becomes one entry.
 * An entry has the item's color, its alpha scaled by an optional alpha attribute, and a state spec
 * made from its other attributes. Entries keep document order, and the final arrays are cut to the
 * number of items read.
 */
package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

final class a_2 {
    public static ColorStateList a(Resources resources, XmlPullParser parser, Resources.Theme theme) throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // skip to the first start tag or the end of the document
        while (true) {
            int type = parser.next();
            // XmlPullParser reports 2 for START_TAG and 1 for END_DOCUMENT; other events such as
            // text are skipped, and reaching the end first throws.
            if (type == 2 || type == 1) {
                if (type == 2) {
                    // The parser is left on the root start tag, whose name the next method checks.
                    return a(resources, parser, attrs, theme);
                }
                throw new XmlPullParserException("No start tag found");
            }
        }
    }

    private static ColorStateList a(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        String name = parser.getName();
        if (name.equals("selector")) {
            return b(r, parser, attrs, theme);
        }
        throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
    }

    private static ColorStateList b(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        // Items sit one level below the selector, so tags nested deeper are read past without
        // becoming entries.
        int innerDepth = parser.getDepth() + 1;
        // Starts with room for 20 entries; the arrays returned by c_2.a replace these references,
        // and listSize counts the filled slots.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            int type = parser.next();
            if (type == 1) {
                break;
            }
            int depth = parser.getDepth();
            // 3 is END_TAG; an end tag shallower than the items is the selector's own closing tag,
            // which ends the list.
            if (depth < innerDepth && type == 3) {
                break;
            } else if (type == 2 && depth <= innerDepth && parser.getName().equals("item")) {
                float alphaMod;
                // Resolves the item's color and alpha attributes, through the theme when one is
                // given.
                TypedArray a = a(r, theme, attrs, android.support.v7.a.a_2.j.ColorStateListItem);
                // magenta when no color is given
                int baseColor = a.getColor(android.support.v7.a.a_2.j.ColorStateListItem_android_color, -65281);
                // android:alpha wins over the library's alpha attribute; with neither, the
                // modifier is 1.0 and the color's own alpha stays as it is.
                if (a.hasValue(android.support.v7.a.a_2.j.ColorStateListItem_android_alpha)) {
                    alphaMod = a.getFloat(android.support.v7.a.a_2.j.ColorStateListItem_android_alpha, 1.0f);
                } else if (a.hasValue(android.support.v7.a.a_2.j.ColorStateListItem_alpha)) {
                    alphaMod = a.getFloat(android.support.v7.a.a_2.j.ColorStateListItem_alpha, 1.0f);
                } else {
                    alphaMod = 1.0f;
                }
                a.recycle();
                // every attribute other than color and alpha is a state; false states are stored negated
                int attrCount = 0;
                int[] stateSpec = new int[attrs.getAttributeCount()];
                for (int i = 0; i < stateSpec.length; i++) {
                    int stateResId = attrs.getAttributeNameResource(i);
                    if (!(stateResId == android.R.attr.color || stateResId == android.R.attr.alpha || stateResId == android.support.v7.a.a_2.a_3.alpha)) {
                        // Example: state_pressed="true" stores +id and state_enabled="false"
                        // stores -id, so the entry matches pressed but not enabled states; an item
                        // with no state attributes gets an empty spec.
                        stateSpec[attrCount++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                    }
                }
                // Cuts the spec down to the attrCount state entries that were filled in.
                stateSpec = StateSet.trimStateSet(stateSpec, attrCount);
                int color = a(baseColor, alphaMod);
                if (listSize != 0 && stateSpec.length == 0) {
                }
                colorList = c_2.a(colorList, listSize, color);
                stateSpecList = c_2.a(stateSpecList, listSize, stateSpec);
                listSize++;
            }
        }
        // Only the listSize filled slots are copied, so the returned list has no empty trailing
        // entries.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }

    private static TypedArray a(Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // Without a theme, attributes come from the resources alone; with one, theme attribute
        // references can resolve, and no default style is applied.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    private static int a(int color, float alpha) {
        // The new alpha is the color's own alpha times the modifier, rounded: alpha 255 with 0.5
        // gives 127.5, rounded to 128, which is passed with the color to
        // android.support.v4.c.a_2.b.
        return android.support.v4.c.a_2.b(color, Math.round(((float) Color.alpha(color)) * alpha));
    }
}
