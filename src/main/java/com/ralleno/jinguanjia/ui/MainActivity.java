package com.ralleno.jinguanjia.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;

/**
 * 主页: four tabs, 排班, 查询, 通讯录 and 我的; the first is shown at start.
 */
public class MainActivity extends BaseActivity {

	private final Fragment[] fragments = new Fragment[4];
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.main_tab_group);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.main_tab_attend:
					showTab(0);
					break;
				case R.id.main_tab_search:
					showTab(1);
					break;
				case R.id.main_tab_contact:
					showTab(2);
					break;
				case R.id.main_tab_mine:
					showTab(3);
					break;
				}
			}
		});
		tabs.check(R.id.main_tab_attend);
	}

	private void showTab(int index) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (current >= 0) {
			transaction.hide(fragments[current]);
		}
		if (fragments[index] == null) {
			fragments[index] = index == 0 ? new FragmentAttend()
					: index == 1 ? new FragmentSearch() : index == 2 ? new FragmentContact() : new FragmentMine();
			transaction.add(R.id.main_content, fragments[index]);
		} else {
			transaction.show(fragments[index]);
		}
		transaction.commit();
		current = index;
	}
}
