/*
 * Pairs one style attribute id with code that applies that attribute's TypedArray value to a view.
 */
package ru.melvono.common.styles;

import android.content.res.TypedArray;
import android.view.View;

public interface AttrProcessor {

    int getAttrId();

    void apply(View view, TypedArray ta, int pos);

}
