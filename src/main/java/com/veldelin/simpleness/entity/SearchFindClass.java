package com.veldelin.simpleness.entity;

import java.util.ArrayList;

/** Find-class page: result.list.get(0) the categories, result.list.get(1) the courses "guess you like". */
public class SearchFindClass {
	public Result result;

	public static class Result {
		public ArrayList<Total> list;

		public static class Total {
			public ArrayList<SubFindClass> list;

			public static class SubFindClass {
				public String id, categoryId, categoryName, title, photoUrl;
			}
		}
	}
}
