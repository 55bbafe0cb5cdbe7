package com.veldelin.simpleness.activity;

public class StudyRecordActivity extends BaseActivity {
}
