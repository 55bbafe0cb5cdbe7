package com.veldelin.simpleness.entity;

import java.util.ArrayList;

/** The home page of a school: its modules (name, showName, isShow) and each module's items. */
public class HomePageDetail {
	public Result result;

	public static class Result {
		public ArrayList<Modle> list;

		public static class Modle {
			public String name, showName;
			public boolean isShow;
			public HomeList homeList;

			public static class HomeList {
				public ArrayList<Datail> list;

				public static class Datail {
					public String id, serviceId, categoryId, categoryName, title, photoUrl, linkType, linkUrl, linkContentType, levelDict;
					public boolean finaled;
				}
			}
		}
	}
}
