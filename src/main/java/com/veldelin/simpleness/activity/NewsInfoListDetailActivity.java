package com.veldelin.simpleness.activity;

public class NewsInfoListDetailActivity extends BaseActivity {
}
