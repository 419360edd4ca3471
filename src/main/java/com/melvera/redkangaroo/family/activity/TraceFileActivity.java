/*
 * Builds the list once in onCreate from the log folder. The names array is filled from traceFiles
 * after sorting, so a clicked position indexes straight into traceFiles. A tap reads the whole
 * file synchronously in the click callback and shows its text, or the exception message if reading
 * fails.
 */
package com.melvera.redkangaroo.family.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the crash trace files CrashHandler writes into the log folder, newest first; a tap shows
 * the chosen file.
 */
public class TraceFileActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private File[] traceFiles;
	private TextView traceContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace_file);
		findViewById(R.id.action_back).setOnClickListener(this);
		traceContent = (TextView) findViewById(R.id.trace_content);

		File[] files = AppUtils.getLogDir(this).listFiles();
		// listFiles returns null when the folder is missing or cannot be read. The empty array
		// used then leaves the list empty, so the empty view shows.
		traceFiles = (files == null) ? new File[0] : files;
		// The names carry the time (trace_yyyyMMdd_HHmmss.log), so reverse name order is newest first.
		Arrays.sort(traceFiles, Collections.reverseOrder());
		String[] names = new String[traceFiles.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = traceFiles[i].getName();
		}
		ListView list = (ListView) findViewById(R.id.trace_list);
		list.setEmptyView(findViewById(R.id.empty_view));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The stream is closed in finally even when reading fails. new String decodes with the
		// platform default charset.
		FileInputStream in = null;
		try {
			in = new FileInputStream(traceFiles[position]);
			traceContent.setText(new String(StreamUtils.toByteArray(in)));
		} catch (IOException e) {
			traceContent.setText(e.getMessage());
		} finally {
			StreamUtils.closeQuietly(in);
		}
	}
}
