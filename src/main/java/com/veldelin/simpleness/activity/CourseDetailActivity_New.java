/*
 * Empty activity with no behavior beyond what BaseActivity provides.
 */
package com.veldelin.simpleness.activity;

public class CourseDetailActivity_New extends BaseActivity {
}
