/*
 * Shows Datail items by title and photo, using DatailAdapter with the category flag off.
 */
package com.veldelin.simpleness.adapter;

import android.content.Context;

import com.veldelin.simpleness.entity.HomePageDetail.Result.Modle.HomeList.Datail;

import java.util.ArrayList;

public class HomeNewsAdapter extends DatailAdapter {
	public HomeNewsAdapter(Context context, ArrayList<Datail> list) {
		super(context, list, false);
	}
}
