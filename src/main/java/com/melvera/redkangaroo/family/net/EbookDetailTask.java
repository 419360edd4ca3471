/*
 * A thread that makes a single ResourceAction call on the app's statistics object with user id,
 * title, url and id. Use start(), so the report runs off the caller's thread; calling run()
 * directly would block the caller.
 */
package com.melvera.redkangaroo.family.net;

import com.melvera.redkangaroo.family.RedKangaroo;

/**
 * Reports a view of a resource (ebook, story, video) to the statistics server.
 */
public class EbookDetailTask extends Thread {
	private String userId;
	private String title;
	private String url;
	private String id;

	public EbookDetailTask(String userId, String title, String url, String id) {
		this.userId = userId;
		this.title = title;
		this.url = url;
		this.id = id;
	}

	@Override
	public void run() {
		// With no Runnable target, Thread.run does nothing here.
		super.run();
		RedKangaroo.getInstance().getStatistics().ResourceAction(userId, title, url, id);
	}
}
