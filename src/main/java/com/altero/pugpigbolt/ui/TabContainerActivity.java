package com.altero.pugpigbolt.ui;

/**
 * The main screen, which the launcher opens once the app is ready.
 */
public class TabContainerActivity extends BaseActivity {
}
