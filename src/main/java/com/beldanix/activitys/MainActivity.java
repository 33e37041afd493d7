/*
 * Hosts the app's four main screens as fragments in a pager, and the pager changes page only when
 * a button in the bottom radio group is checked. onCreate warns when the network is down and
 * registers a connectivity receiver, which onDestroy unregisters. It then reads an optional
 * starting tab from the launching intent and builds the fragment list before the views, because
 * the pager adapter and the tab listener both index into that list. Other code steers navigation
 * through clickButtomTabs, clickMainTabs and searchProducts, and a result code of 10 jumps to the
 * cart.
 */
package com.beldanix.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.beldanix.BroadCastReceiver.AppReceiver;
import com.beldanix.R;
import com.beldanix.bll.SysApplication;
import com.beldanix.conentFrament.AccountCenterFrament;
import com.beldanix.conentFrament.IndexFrament;
import com.beldanix.conentFrament.ProductClassFragment;
import com.beldanix.conentFrament.ShoppingCartFrament;
import com.beldanix.control.ContentViewPager;
import com.beldanix.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	private String TAG = "MainActivity";

	private ContentViewPager contentViewPager;
	private RadioGroup contentradiogroup;
	/**
	 * Index of the radio group child to check on start; it stays 0 (home) when the intent has no
	 * "selectedTabsId" extra.
	 */
	private int selectedTabsId = 0;
	/**
	 * The order fixes the page positions the tab listener relies on: 0 home, 1 product classes, 2
	 * cart, 3 account.
	 */
	private List<Fragment> content_list = null;
	/**
	 * Time of the last back press that showed the exit toast; it is 0 until then, so the first
	 * press always shows the toast.
	 */
	private long timeMillis;
	private AppReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		checkNetState();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		myReceiver = new AppReceiver();
		registerReceiver(myReceiver, intentFilter);

		Intent it = getIntent();
		// The tab is read before initview runs, because initview ends by checking this tab.
		selectedTabsId = it.getIntExtra("selectedTabsId", 0);

		// 初始化个推
		PushManager.getInstance().initialize(this.getApplicationContext());

		initdata();
		initview();

		SysApplication.getInstance().addActivity(this);

	}

	// 切换到首页并选中对应的顶部标签
	public void clickButtomTabs(String className) {
		contentradiogroup.check(R.id.rbMainHome);

		// Position 0 is the IndexFrament created in initdata, so this cast holds only while that
		// order is kept.
		IndexFrament indexFrament = (IndexFrament) content_list.get(0);
		indexFrament.clickNTopTab(className);
	}

	public void clickMainTabs(int index) {
		// check() takes a view id, so the child's id is looked up; an index outside the group's
		// children makes getChildAt return null and this line throws.
		contentradiogroup.check(contentradiogroup.getChildAt(index).getId());
	}

	public void searchProducts() {
		contentradiogroup.check(R.id.rbMainProductClass);
	}

	private void initdata() {
		content_list = new ArrayList<Fragment>();
		content_list.add(new IndexFrament());
		content_list.add(new ProductClassFragment());
		content_list.add(ShoppingCartFrament.newInstance("cart"));
		content_list.add(new AccountCenterFrament());
	}

	private void initview() {
		if (content_list != null) {
			contentViewPager = (ContentViewPager) findViewById(R.id.content_viewpager);
			contentradiogroup = (RadioGroup) findViewById(R.id.content_radiogroup);

			contentViewPager.setOffscreenPageLimit(2);
			contentViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

				@Override
				public Fragment getItem(int position) {
					return content_list.get(position);
				}

				@Override
				public int getCount() {
					return content_list.size();
				}
			});
			contentradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
					// Every check of a tab, whether from a touch or from check() in code, lands
					// here, so these page numbers must match the content_list order.
					switch (checkedId) {
						case R.id.rbMainHome:
							contentViewPager.setCurrentItem(0);
							break;
						case R.id.rbMainProductClass:
							contentViewPager.setCurrentItem(1);
							break;
						case R.id.rbMainCart:
							contentViewPager.setCurrentItem(2);
							//每次切换到购物车都要刷新页面信息
							ShoppingCartFrament shcart = (ShoppingCartFrament) content_list.get(2);
							shcart.updateCartProductPhotos();
							break;
						case R.id.rbMainAccount:
							contentViewPager.setCurrentItem(3);
							break;
					}
				}
			});

			clickMainTabs(selectedTabsId);
		}
	}

	// 判断网络状态，没网络的提示
	private void checkNetState() {
		boolean netstate = CommonUtil.isNetWork(MainActivity.this);
		if (!netstate) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("网络状态提醒");
			builder.setMessage("当前网络不可用，是否打开网络设置???");
			builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// API levels above 10 open the general settings screen; older levels open the
					// wireless settings screen.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					} else {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	/**
	 * 双击退出
	 *
	 * @see Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: presses at t=0 and t=1500 ms exit the app. A second press at t=2500 ms only
			// shows the toast again and restarts the two-second window.
			if ((System.currentTimeMillis() - timeMillis) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				timeMillis = System.currentTimeMillis();
			} else {
				SysApplication.getInstance().killAllActivity();
				finish();
				System.exit(0);
			}
			// Returning true consumes the back press, so the default handling does not finish the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "顶替顶替顶替来了来了 requestCode：" + requestCode + " resultCode：" + resultCode);
		// Only the result code is checked and requestCode is ignored, so any child activity that
		// returns 10 switches to the cart tab.
		switch (resultCode) {
			case 10:
				contentradiogroup.check(R.id.rbMainCart);
		}
	}

}
