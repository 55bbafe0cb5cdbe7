/*
 * Shows SubFindClass items by title and photo, using DatailAdapter with the category flag off.
 */
package com.veldelin.simpleness.adapter;

import android.content.Context;

import com.veldelin.simpleness.entity.SearchFindClass.Result.Total.SubFindClass;

import java.util.ArrayList;

public class FindLikeClassAdapter extends DatailAdapter {
	public FindLikeClassAdapter(Context context, ArrayList<SubFindClass> list) {
		super(context, list, false);
	}
}
