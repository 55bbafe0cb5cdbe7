package com.veldelin.simpleness.entity;

import java.util.ArrayList;

/** A second-level category and, when hasChild, its third-level ones. */
public class ThirdF {
	public String id, categoryName;
	public boolean hasChild;
	public Children children;

	public static class Children {
		public ArrayList<ThirdFDetail> list;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}
}
