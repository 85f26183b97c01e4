/*
 * A screen with nothing beyond what BaseActivity gives.
 */
package com.altero.pugpigbolt.ui;

public class TabContainerActivity extends BaseActivity {
}
