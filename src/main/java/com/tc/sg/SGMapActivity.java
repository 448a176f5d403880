package com.tc.sg;

/**
 * Guide screen opened after the video. Its screen is not part of this code.
 */
public class SGMapActivity extends SGBaseActivity {
}
