/*
 * Category node with id, name and hasChild. SelectCategoryExpandAdapter reads hasChild to decide
 * whether children exist.
 */
package com.veldelin.simpleness.entity;

/** A third-level category. */
public class ThirdFDetail {
	public String id, categoryName;
	public boolean hasChild;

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
