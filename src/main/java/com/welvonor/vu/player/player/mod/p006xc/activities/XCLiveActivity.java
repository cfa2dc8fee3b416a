package com.welvonor.vu.player.player.mod.p006xc.activities;

/** Declared so the code can start it. */
public class XCLiveActivity extends com.welvonor.vu.player.player.parent.apps.BaseActivity {
}
