package com.veldelin.simpleness.entity;

import java.util.ArrayList;

/** The sub-categories of a category. */
public class OtherFSubCategory {
	public Dtos dtos;

	public static class Dtos {
		public ArrayList<ThirdF> list;
	}
}
