/*
 * Shared list adapter for the home and find-class item types. Each row inflates item_image_text
 * and shows the item's photo plus one text, chosen by the category flag given at construction.
 * Subclasses differ only in their item list type and that flag.
 */
package com.veldelin.simpleness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.entity.HomePageDetail.Result.Modle.HomeList.Datail;
import com.veldelin.simpleness.entity.SearchFindClass.Result.Total.SubFindClass;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Rows of the home and find-class modules (Datail or SubFindClass items): the photo, if any,
 * and one text, categoryName for category grids and title otherwise.
 */
public abstract class DatailAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Holds either Datail or SubFindClass items. getView checks each item's type, so any other
	 * type fails the cast.
	 */
	private ArrayList<?> list;
	private boolean category;

	public DatailAdapter(Context context, ArrayList<?> list, boolean category) {
		this.context = context;
		this.list = list;
		this.category = category;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused. The child views are looked up again on each call because no
		// holder is kept.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_image_text, parent, false);
		}
		String text, photoUrl;
		// Any item that is not a Datail is treated as a SubFindClass. Both types expose the same
		// three fields used here.
		if (list.get(position) instanceof Datail) {
			Datail item = (Datail) list.get(position);
			text = category ? item.categoryName : item.title;
			photoUrl = item.photoUrl;
		} else {
			SubFindClass item = (SubFindClass) list.get(position);
			text = category ? item.categoryName : item.title;
			photoUrl = item.photoUrl;
		}
		((TextView) convertView.findViewById(R.id.item_text)).setText(text);
		ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
		// A null photoUrl hides the image so the row shows text only. Any non-null value, even one
		// that fails to load, keeps the image visible.
		image.setVisibility(photoUrl == null ? View.GONE : View.VISIBLE);
		// Called for every row, hidden or not, so a recycled view is always bound to the current
		// item's url.
		ImageLoader.getInstance().displayImage(photoUrl, image);
		return convertView;
	}
}
