package com.veldelin.simpleness.activity;

public class SearchResultActivity extends BaseActivity {
}
