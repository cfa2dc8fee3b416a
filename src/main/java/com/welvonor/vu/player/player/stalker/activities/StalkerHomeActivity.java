package com.welvonor.vu.player.player.stalker.activities;

/** Declared so the code can start it. */
public class StalkerHomeActivity extends com.welvonor.vu.player.player.parent.apps.BaseActivity {
}
