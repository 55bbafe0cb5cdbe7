package com.veldelin.simpleness.activity;

public class NewsInfoListActivity extends BaseActivity {
}
