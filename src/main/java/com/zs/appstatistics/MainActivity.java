package com.zs.appstatistics;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.melvera.redkangaroo.family.R;

/**
 * @name:提供该目录下操作的示范
 * 按顺序进行操作，
 *  onCreate中，按顺序进行3个操作，
 *  	 a 初始化StatisticsObj
 *  	 b OnAppLaunching保存本地sid、clientid和baseurl数据，不上报
 *  	 c UserAction，判断sid和clientid是否有，有则上报
 *
 */
public class MainActivity extends Activity {

	StatisticsObj stObj;
	String BaseUrl="http://app.kidsbooks.example/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// The order matters: OnAppLaunching must store sid, clientid and BaseUrl before UserAction
		// reads them, or UserAction sends nothing.
		stObj= new StatisticsObj(this);
		stObj.OnAppLaunching(BaseUrl);
		// Passing "1" as uid means the sid is not used as the uid in this report.
		stObj.UserAction("1", "XA");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Build the menu; this adds items to the action bar if it is present.
		for (CharSequence item : getResources().getTextArray(R.array.image_mode)) menu.add(item);
		return true;
	}
	

}
