/*
 * Static notice screen for a restricted account: it sets the title, hides the right-hand top
 * button and closes on the back icon, with no data loaded.
 */
package com.miveto.momo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

/**
 * 账号受处罚提示
 */
public class DevilPunishActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devil_punish);
		((TextView) findViewById(R.id.tvTopTitle)).setText("账号受限");
		findViewById(R.id.btnTopRightBtn).setVisibility(View.GONE);
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
