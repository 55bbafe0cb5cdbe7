/*
 * Two-level expandable list over ThirdF items. Each ThirdF is a group row showing its
 * categoryName, and the entries in its children.list are its child rows. Both levels are item_text
 * rows built by row, with groups indented 4 steps and children 6, so children sit further right.
 * Positions double as ids, and the listView passed to the constructor is not kept.
 */
package com.veldelin.simpleness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.entity.ThirdF;

import java.util.ArrayList;

/** Second-level categories as groups, their third-level ones as children. */
public class SelectCategoryExpandAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<ThirdF> list;

	public SelectCategoryExpandAdapter(Context context, ArrayList<ThirdF> list, ExpandableListView listView) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group with hasChild false reports zero children, so its children field is never read.
		// A group with hasChild true needs children.list to be non-null.
		return list.get(groupPosition).hasChild ? list.get(groupPosition).children.list.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The list view only asks for children within the count above, so hasChild is true for any
		// group reached here.
		return list.get(groupPosition).children.list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which shift when the list changes, so they are reported as not
		// stable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return row(list.get(groupPosition).categoryName, 4, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return row(list.get(groupPosition).children.list.get(childPosition).categoryName, 6, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// A text row indented by the given number of dp10 steps (room for the group indicator).
	private View row(String text, int indent, View convertView, ViewGroup parent) {
		// The recycled view is cast to TextView, so item_text must have a TextView as its root.
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
		view.setText(text);
		// Only the left padding is computed, and the right padding is reset to 0. For example, if
		// dp10 resolves to 20px, a group gets 80px and a child gets 120px.
		view.setPadding(indent * (int) context.getResources().getDimension(R.dimen.dp10), view.getPaddingTop(), 0, view.getPaddingBottom());
		return view;
	}
}
