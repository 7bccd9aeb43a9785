package com.vellelor.iReader.ui.activity;

/**
 * 从后台回到前台时显示开屏广告的页面: 同欢迎页, 广告结束后不再进入书架
 */
public class ShowAdActivity extends WelcomeActivity {
}
