/*
 * Lets the signed-in user edit nickname, birth year, gender, email and a province/city/district
 * location, and submits only the fields that changed. Three AsyncTask loaders read the location
 * lists from the content provider, and each level's selection starts the loader for the next
 * level. Each loader fills its own list off the main thread and then swaps it into the
 * activity-owned list behind a spinner adapter. Saving sends a request through the bound message
 * service, and replies reach UpdateHandler, which either finishes with RESULT_OK or re-enables the
 * form.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.Grade;
import com.melvera.redkangaroo.family.model.LocalEntry;
import com.melvera.redkangaroo.family.model.Subject;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edit user information.
 * 
 */
public class EditUserInfoActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * 日志标记
	 */
	public static final String CLASS_NAME = EditUserInfoActivity.class
			.getCanonicalName();

	/**
	 * 关注的消息代码
	 */
	private static final int[] MESSAGE_CODES = { 117, 118, 102, 103 };

	// Animation
	/**
	 * Shake animation for invalid input.
	 */
	private Animation shakeAnimation;

	/**
	 * Provinces adapter
	 */
	private ArrayAdapter<LocalEntry> provinceAdapter;
	/**
	 * City 适配器
	 */
	private ArrayAdapter<Grade> cityAdapter;
	/**
	 * District适配器
	 */
	private ArrayAdapter<Subject> districtAdapter;

	/**
	 * Loader for the provinces.
	 */
	private ProvinceLoader provinceLoader;
	/**
	 * Loader for the city.
	 */
	private CityLoader cityLoader;
	/**
	 * Loader for the District.
	 */
	private DistrictLoader districtLoader;

	// Data

	/**
	 * 省份列表.
	 */
	private final ArrayList<LocalEntry> provinces = new ArrayList<LocalEntry>();
	/**
	 * 城市列表
	 */
	private final ArrayList<Grade> cities = new ArrayList<Grade>();
	/**
	 * 县/区列表
	 */
	private final ArrayList<Subject> districts = new ArrayList<Subject>();

	// Widget

	/**
	 * 保存中
	 */
	private LinearLayout savingView;
	/**
	 * 昵称输入框
	 */
	private EditText nickNameEdit;
	/**
	 * 出身年份输入框
	 */
	private EditText bornInEdit;
	/**
	 * 性别选择
	 */
	private RadioGroup genderGroup;
	/**
	 * 邮箱输入框
	 */
	private EditText emailEdit;
	/**
	 * 省份选择
	 */
	private Spinner provinceSpinner;
	/**
	 * 城市选择
	 */
	private Spinner citySpinner;
	/**
	 * 县/区选择
	 */
	private Spinner districtSpinner;
	/**
	 * 取消
	 */
	private Button cancelButton;
	/**
	 * 保存
	 */
	private Button saveButton;

	/**
	 * Message handler.
	 */
	private UpdateHandler handler;

	/**
	 * Message service connection.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CLASS_NAME, MESSAGE_CODES);

	/**
	 * Wires views and adapters, pre-fills the form from the current user, then starts the province
	 * load that drives the location cascade.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_info);

		// The default result is RESULT_CANCELED, so Cancel, Back or any other exit reports
		// cancellation; only the handler's code 102 branch replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		// Replies from the message service are posted to this handler through the messenger, so
		// they run on the main thread and may touch views directly.
		handler = new UpdateHandler(this);
		replyMessenger = new Messenger(handler);

		// Bind Message Service
		bindToMessageService(serviceConnection);

		// One animation instance is reused for every field that fails validation in onClick.
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		savingView = (LinearLayout) findViewById(R.id.saving_view);
		nickNameEdit = (EditText) findViewById(R.id.nick_name);
		bornInEdit = (EditText) findViewById(R.id.born_in);
		genderGroup = (RadioGroup) findViewById(R.id.rg_gender);
		emailEdit = (EditText) findViewById(R.id.email);
		provinceSpinner = (Spinner) findViewById(R.id.spinner_province);
		// Each adapter wraps the activity's own list, never a copy; loaders clear and refill that
		// same list and call notifyDataSetChanged, which is why the list fields are final.
		provinceAdapter = new ArrayAdapter<LocalEntry>(this,
				android.R.layout.simple_spinner_item, provinces);
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provinceSpinner.setAdapter(provinceAdapter);
		provinceSpinner.setOnItemSelectedListener(this);
		citySpinner = (Spinner) findViewById(R.id.spinner_city);
		cityAdapter = new ArrayAdapter<Grade>(this,
				android.R.layout.simple_spinner_item, cities);
		cityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);
		citySpinner.setOnItemSelectedListener(this);
		districtSpinner = (Spinner) findViewById(R.id.spinner_district);
		districtAdapter = new ArrayAdapter<Subject>(this,
				android.R.layout.simple_spinner_item, districts);
		districtAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// No selection listener here: district is the last level, so choosing one loads nothing
		// further.
		districtSpinner.setAdapter(districtAdapter);

		cancelButton = (Button) findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.action_save);
		saveButton.setOnClickListener(this);

		final UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();

		if (user != null) {
			if (user.nickname != null) {
				nickNameEdit.setText(user.nickname);
				nickNameEdit.setSelection(user.nickname.length());
			}
			// Gender 1 checks the man button and every other value checks the woman button,
			// matching how onClick maps the buttons back to 1 and 0.
			genderGroup.check(user.gender == 1 ? R.id.rb_man : R.id.rb_woman);
			// String.valueOf shows the stored year as-is, so a year of 0 appears as "0" in the
			// field.
			bornInEdit.setText(String.valueOf(user.born));
			emailEdit.setText(user.mailAddress);
		}

		if (provinceLoader != null && !provinceLoader.isCancelled()) {
			provinceLoader.cancel(true);
		}
		// Starts the cascade: this loader selects the user's province, which fires onItemSelected
		// and starts CityLoader, whose result selects the city and starts DistrictLoader.
		provinceLoader = new ProvinceLoader(this);
		provinceLoader.execute();

		if (user != null) {
			new UserActionTask(user.userId, "\u4fee\u6539\u7528\u6237\u4fe1\u606f").start();
		} else {
			new UserActionTask(null, "\u4fee\u6539\u7528\u6237\u4fe1\u606f").start();
		}
	}

	/**
	 * Unbinds from the service and cancels any running loader; AsyncTask does not call
	 * onPostExecute for a cancelled task, so no loader writes to views after the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);

		if (provinceLoader != null && !provinceLoader.isCancelled()) {
			provinceLoader.cancel(true);
		}
		if (cityLoader != null && !cityLoader.isCancelled()) {
			cityLoader.cancel(true);
		}
		if (districtLoader != null && !districtLoader.isCancelled()) {
			districtLoader.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.service_term: {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setClass(this, ServiceTermActivity.class);
			startActivity(i);
			break;
		}

		case R.id.action_cancel: {
			// Finishing here keeps the RESULT_CANCELED set in onCreate.
			finish();
			break;
		}

		// Validates nickname, then birth year, then email; the first failure shakes that field,
		// shows a toast and returns before anything is sent.
		case R.id.action_save: {
			// Only the nickname is trimmed; the year and email are checked exactly as typed, so
			// surrounding spaces reach the validators.
			final String nickName = nickNameEdit.getText().toString().trim();
			if (nickName == null || nickName.length() == 0) {
				nickNameEdit.startAnimation(shakeAnimation);
				Toast.makeText(EditUserInfoActivity.this, R.string.nick_name_hint, Toast.LENGTH_SHORT).show();
				return;
			}

			final String bornIn_s = bornInEdit.getEditableText().toString();
			if (bornIn_s == null || bornIn_s.length() == 0) {
				bornInEdit.startAnimation(shakeAnimation);
				Toast.makeText(EditUserInfoActivity.this, R.string.born_hint, Toast.LENGTH_SHORT).show();
				return;
			}

			if (!AppUtils.isValidBornYear(bornIn_s)) {
				bornInEdit.startAnimation(shakeAnimation);
				Toast.makeText(EditUserInfoActivity.this, R.string.born_hint, Toast.LENGTH_SHORT).show();
				return;
			}

			final String email = emailEdit.getEditableText().toString();
			if (email == null || email.length() == 0) {
				emailEdit.startAnimation(shakeAnimation);
				Toast.makeText(EditUserInfoActivity.this, R.string.email_null, Toast.LENGTH_SHORT).show();
				return;
			}

			if (!AppUtils.isValidEmail(email)) {
				emailEdit.startAnimation(shakeAnimation);
				Toast.makeText(EditUserInfoActivity.this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
				return;
			}

			// Any checked id other than rb_woman, including no selection (-1), maps to 1.
			final int gender = genderGroup.getCheckedRadioButtonId() == R.id.rb_woman ? 0
					: 1;
			// A spinner reports a negative position when it has no selection, for example before
			// its list has loaded; saving then stops silently, with no toast.
			if (provinceSpinner.getSelectedItemPosition() < 0
					|| citySpinner.getSelectedItemPosition() < 0
					|| districtSpinner.getSelectedItemPosition() < 0) {
				return;
			}
			final LocalEntry province = provinces.get(provinceSpinner
					.getSelectedItemPosition());
			// A placeholder entry (id -1) maps to an empty string; otherwise the entry's display
			// name, not its id, becomes the value for the request.
			final String provinceId_s = province.id == -1 ? "" : province.name;
			Grade city = cities.get(citySpinner.getSelectedItemPosition());
			final String cityId_s = city.id == -1 ? "" : city.name;
			Subject district = districts.get(districtSpinner
					.getSelectedItemPosition());
			final String districtId_s = district.id == -1 ? "" : district.name;

			// Shows the saving view and disables both buttons so the form cannot be resubmitted;
			// they are restored only by a code 103 reply.
			if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
				savingView.setVisibility(View.VISIBLE);
			}
			if (cancelButton != null && cancelButton.isEnabled()) {
				cancelButton.setEnabled(false);
			}
			if (saveButton != null && saveButton.isEnabled()) {
				saveButton.setEnabled(false);
			}

			final UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
			if (userInfo != null) {
				// The map always holds the token plus only the fields that differ from the stored
				// user; for example, changing just the email sends token and mailaddress.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("token", userInfo.token);

				if (!nickName.equals(userInfo.nickname)) {
					params.put("nickname", nickName);
				}
				// Parses the year text that already passed isValidBornYear and unboxes it to int
				// for the comparison.
				final int born = Integer.valueOf(bornIn_s);
				if (born != userInfo.born) {
					params.put("born", born);
				}
				if (!email.equals(userInfo.mailAddress)) {
					params.put("mailaddress", email);
				}
				if (gender != userInfo.gender) {
					params.put("gender", gender);
				}
				if (!provinceId_s.equals("-1") && !provinceId_s.equals(userInfo.province)) {
					params.put("province",
							provinceId_s);
				}
				if (!cityId_s.equals("-1") && !cityId_s.equals(userInfo.city)) {
					params.put("city", cityId_s);
				}
				if (!districtId_s.equals("-1") && !districtId_s.equals(userInfo.district)) {
					params.put("district",
							districtId_s);
				}

				// The request goes out through the message service; its outcome arrives later in
				// UpdateHandler as code 102 or 103.
				sendBundleMessage(ApiRequests.UserApi.UserUpdateAlt
						.buildBundle(params, null));
			}
			break;
		}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		// do nothing
	}

	/**
	 * Chains the location levels: a province choice reloads cities, and a city choice reloads
	 * districts.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		switch (adapterView.getId()) {
		case R.id.spinner_province: {
			final LocalEntry province = provinces.get(position);
			if (cityLoader != null && !cityLoader.isCancelled()) {
				cityLoader.cancel(true);
			}
			// Replaces any city load still running, so an older province's result cannot overwrite
			// the newer one.
			cityLoader = new CityLoader(this, province.provinceId);
			cityLoader.execute();

			// Resets both lower spinners at once; the district list is cut down to a lone
			// placeholder until a city is chosen and DistrictLoader refills it.
			citySpinner.setSelection(0);
			districtSpinner.setSelection(0);
			districts.clear();
			Subject s = new Subject();
			s.id = -1;
			s.districtId = "-1";
			s.cityId = "-1";
			s.name = getResources().getString(R.string.choose);
			s.extra = null;
			districts.add(s);
			if (districtAdapter != null) {
				districtAdapter.notifyDataSetChanged();
			}
			break;
		}
		case R.id.spinner_city: {
			final Grade city = cities.get(position);
			if (districtLoader != null && !districtLoader.isCancelled()) {
				districtLoader.cancel(true);
			}
			// Cities are queried by the province's provinceId, while districts are queried by the
			// chosen city's cityId.
			districtLoader = new DistrictLoader(this, city.cityId);
			districtLoader.execute();
			
			// Selection returns to the first row while the new district list loads.
			districtSpinner.setSelection(0);
			break;
		}
		}
	}

	/**
	 * Message Handler.
	 */
	private final static class UpdateHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * messages that arrive after that are dropped by the null check.
		 */
		private final WeakReference<EditUserInfoActivity> activityRef;

		public UpdateHandler(EditUserInfoActivity activity) {
			this.activityRef = new WeakReference<EditUserInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final EditUserInfoActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				// Code 102 marks the edit as successful and closes the screen.
				case 102: {
					activity.setResult(RESULT_OK);
					activity.finish();
					break;
				}

				// Code 103 hides the saving view and re-enables both buttons so the user can
				// change the form and retry.
				case 103: {
					if (activity.savingView != null && activity.savingView.getVisibility() != View.GONE) {
						activity.savingView.setVisibility(View.GONE);
					}
					if (activity.cancelButton != null && !activity.cancelButton.isEnabled()) {
						activity.cancelButton.setEnabled(true);
					}
					if (activity.saveButton != null && !activity.saveButton.isEnabled()) {
						activity.saveButton.setEnabled(true);
					}
					break;
				}

				// Code 118 is consumed with no action; 117 and any other code fall through to the
				// default Handler.
				case 118: {
					break;
				}

				default:
					super.handleMessage(msg);
				}

			}
		}
	}

	/**
	 * 加载省份
	 * 
	 */
	public class ProvinceLoader extends
			AsyncTask<Void, Void, Boolean> {
		
		/**
		 * 上下文
		 */
		private final Context context;

		/**
		 * 省份列表
		 */
		private final ArrayList<LocalEntry> provinces = new ArrayList<LocalEntry>();

		/**
		 * 构造函数
		 * @param context
		 */
		public ProvinceLoader(Context context) {
			super();
			this.context = context;
		}

		/**
		 * Builds the list in the loader's own field on the worker thread; the activity's list is
		 * changed only in onPostExecute, on the main thread.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			final ContentResolver cr = context.getContentResolver();
			
			// The "choose" placeholder is always index 0, so position 0 of the province spinner
			// never refers to a real province.
			LocalEntry placeholder = new LocalEntry();
			placeholder.id = -1;
			placeholder.provinceId = "-1";
			placeholder.name = context.getResources().getString(R.string.choose);
			placeholder.code = "-1";
			provinces.add(placeholder);

			// Reads every province row; if the query returns a null cursor, the list holds only
			// the placeholder.
			Cursor cursor = cr.query(
					FamilyContract.Province.CONTENT_URI,
					FamilyContract.Province.PROJECTION,
					null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Rows that fromCursor turns into null are skipped rather than added.
					LocalEntry e = LocalEntry.fromCursor(cursor);
					if (e != null) {
						provinces.add(e);
					}
				}
				cursor.close();
			}

			return true;
		}

		/**
		 * Publishes the loaded list and preselects the user's stored province by matching names.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			EditUserInfoActivity.this.provinces.clear();
			EditUserInfoActivity.this.provinces.addAll(provinces);
			if (provinceAdapter != null) {
				provinceAdapter.notifyDataSetChanged();
			}
		
			final UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
			if (userInfo != null) {
				int index = -1;
				// The loop is bounded by the loader's list, which holds the same entries as the
				// activity list after addAll, so the index stays in range.
				for (int i = 0; i < provinces.size(); i++) {
					final LocalEntry p = EditUserInfoActivity.this.provinces.get(i);
					if (p.name.equals(userInfo.province)) {
						index = i;
						break;
					}
				}
				// Selecting a match fires onItemSelected, which starts CityLoader; if no name
				// matches, the placeholder stays selected.
				if (index != -1) {
					provinceSpinner.setSelection(index);
				}
			}
		}
	}

	/**
	 * 获取城市
	 * 
	 */
	public class CityLoader extends AsyncTask<Void, Void, Boolean> {

		/**
		 * 上下文
		 */
		private final Context context;

		/**
		 * 省份代码
		 */
		private final String provinceCode;

		/**
		 * 城市列表
		 */
		private final ArrayList<Grade> cities = new ArrayList<Grade>();

		/**
		 * 构造函数
		 * @param context
		 * @param provinceCode
		 */
		public CityLoader(Context context, String provinceCode) {
			super();
			this.context = context;
			this.provinceCode = provinceCode;
		}

		/**
		 * Reads only the cities of one province, passing provinceCode as a bound selection
		 * argument for ct_province_id.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			final ContentResolver cr = context.getContentResolver();

			// Placeholder fields mirror the province placeholder: id -1, the code fields "-1" and
			// the "choose" text, which places it at index 0.
			Grade placeholder = new Grade();
			placeholder.id = -1;
			placeholder.cityId = "-1";
			placeholder.provinceId = "-1";
			placeholder.name = context.getResources().getString(R.string.choose);
			placeholder.extra = null;
			cities.add(placeholder);
			
			Cursor cursor = cr.query(
					FamilyContract.City.CONTENT_URI,
					FamilyContract.City.PROJECTION,
					"ct_province_id=?",
					new String[] { provinceCode }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Grade e = Grade.fromCursor(cursor);
					if (e != null) {
						cities.add(e);
					}
				}
				cursor.close();
			}
			
			return true;
		}

		/**
		 * Swaps in the new cities, then preselects the user's stored city by name; a match fires
		 * onItemSelected and so starts DistrictLoader.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			EditUserInfoActivity.this.cities.clear();
			EditUserInfoActivity.this.cities.addAll(cities);
			if (cityAdapter != null) {
				cityAdapter.notifyDataSetChanged();
			}

			final UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
			if (userInfo != null) {
				int index = -1;
				// If the stored city is null or absent from this province, equals never matches
				// and the placeholder stays selected.
				for (int i = 0; i < cities.size(); i++) {
					final Grade h = cities.get(i);
					if (h.name.equals(userInfo.city)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					citySpinner.setSelection(index);
				}
			}
		}
	}

	/**
	 * 加载县/区
	 * 
	 */
	public class DistrictLoader extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * 上下文
		 */
		private final Context context;
		/**
		 * 城市
		 */
		private final String cityCode;
		
		/**
		 * 县/区列表
		 */
		private final ArrayList<Subject> districts = new ArrayList<Subject>();

		/**
		 * 构造函数
		 * @param context
		 * @param cityCode
		 */
		public DistrictLoader(Context context, String cityCode) {
			super();
			this.context = context;
			this.cityCode = cityCode;
		}

		/**
		 * Reads the districts of one city, filtered by dt_city_id with cityCode as a bound
		 * argument.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			final ContentResolver cr = context.getContentResolver();
			
			Subject placeholder = new Subject();
			placeholder.id = -1;
			placeholder.districtId = "-1";
			placeholder.cityId = "-1";
			placeholder.name = context.getResources().getString(R.string.choose);
			placeholder.extra = null;
			districts.add(placeholder);
			
			Cursor cursor = cr.query(
					FamilyContract.District.CONTENT_URI,
					FamilyContract.District.PROJECTION,
					"dt_city_id=?",
					new String[] { cityCode }, null);
			if (cursor != null) {
				// Unlike the province and city loaders, this loop also checks isCancelled and
				// stops reading rows early once the task is cancelled.
				while (!isCancelled() && cursor.moveToNext()) {
					Subject e = Subject.fromCursor(cursor);
					if (e != null) {
						districts.add(e);
					}
				}
				cursor.close();
			}

			return true;
		}

		/**
		 * The last level of the cascade: it publishes the districts and preselects the user's
		 * stored district by name, and starts no further load.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			EditUserInfoActivity.this.districts.clear();
			EditUserInfoActivity.this.districts.addAll(districts);
			if (districtAdapter != null) {
				districtAdapter.notifyDataSetChanged();
			}

			final UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
			if (userInfo != null) {
				int index = -1;
				for (int i = 0; i < districts.size(); i++) {
					final Subject h = EditUserInfoActivity.this.districts.get(i);
					if (h.name.equals(userInfo.district)) {
						index = i;
						break;
					}
				}
				// No listener is set on the district spinner, so this selection only changes what
				// onClick will read when saving.
				if (index != -1) {
					districtSpinner.setSelection(index);
				}
			}
		}
	}
}
