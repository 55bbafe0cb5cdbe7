package com.veldelin.simpleness.activity;

public class RegisterActivity extends BaseActivity {
}
