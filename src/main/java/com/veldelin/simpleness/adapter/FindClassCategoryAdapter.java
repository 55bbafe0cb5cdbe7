/*
 * Category grid over find-class items that shows at most six entries until it is expanded.
 */
package com.veldelin.simpleness.adapter;

import android.content.Context;

import com.veldelin.simpleness.entity.SearchFindClass.Result.Total.SubFindClass;

import java.util.ArrayList;

/** The find-class categories: the first six, or all once expanded. */
public class FindClassCategoryAdapter extends DatailAdapter {
	private boolean expand;

	public FindClassCategoryAdapter(Context context, ArrayList<SubFindClass> list) {
		super(context, list, true);
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
		// notifyDataSetChanged makes the view read getCount again. For example, 10 categories show
		// 6 when collapsed and all 10 when expanded.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return expand ? super.getCount() : Math.min(6, super.getCount());
	}
}
