package com.veldelin.simpleness.entity;

import java.util.ArrayList;

/** A second-level category and, when hasChild, its third-level ones. */
public class ThirdF extends ThirdFDetail {
	public Children children;

	public static class Children {
		public ArrayList<ThirdFDetail> list;
	}
}
