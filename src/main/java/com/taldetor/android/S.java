/*
 * Static fields typed as the generated resource class's nested types, one per resource kind.
 * Because the members reached through them are static, a reference like S.string.x resolves at
 * compile time even while a field is null.
 */
package com.taldetor.android;

import com.taldetor.android.puzzle.kittens.R;

public class S {
	public static R.attr attr;
	public static R.id id;
	public static R.string string;
	public static R.drawable drawable;
	public static R.layout layout;
	public static R.anim anim;
	public static R.array array;
	public static R.style style;
	public static R.color color;
	public static R.raw raw;
	
}
