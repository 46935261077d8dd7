/*
 * Holds instances of the generated R classes, so shared code reads attr, dimen, drawable, id,
 * layout and string constants through one set of fields.
 */
package com.elbelix.common;

import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;

public final class ResourceIds {
	public final static R.attr attrRefs = new R.attr();
	public final static R.dimen dimenRefs = new R.dimen();
	public final static R.drawable drawableRefs = new R.drawable();
	public final static R.id idRefs = new R.id();
	public final static R.layout layoutRefs = new R.layout();
	public final static R.string stringRefs = new R.string();
}
