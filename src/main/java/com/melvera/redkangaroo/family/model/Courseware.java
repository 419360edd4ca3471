/*
 * Models one courseware package and converts it between several forms: full server JSON, list-item
 * server JSON, a database cursor row, and the package's definition JSON, which toJson also writes
 * back. A courseware owns an ordered list of pages. The cover template page carries the
 * package-level title, tag, categories, cover image and author, while content pages carry text and
 * media. fromDefinition reads pages from a definition string and an unpacked folder. toJson writes
 * them back and copies cover-page values into the courseware's own fields as it goes. The JSON
 * parsers build a fresh object and return null when a required value cannot be read.
 */
package com.melvera.redkangaroo.family.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Courseware {
	
	/**
	 * Set only from cursor column 0; the JSON and definition parsers leave it at 0.
	 */
	public int localId; // 本地ID
	public int type; // 类型
	public String serverId; // 服务器ID
	public String name; // 名称
	public String tag;
	public String cover; // 封面
	public String abstraction; // 摘要
	/**
	 * Defaults to 1 and keeps that value when the JSON has no share key.
	 */
	public int share = 1; // 是否可共享
	public String teacherName;
	public String teacherId;
	public long createTime; // 创建时间
	public long syncTime; // 同步时间
	public long size;
	public String storePath; // 存储路径
	public String localPath; // 本地路径
	public String md5; // MD5
	public int collected;
	public int likeCount;
	public int dislikeCount;
	public int status; // 状态
	public long updateTime; // 更新时间
	public int competitive;
	/**
	 * Filled from the topCategory of each server categories entry, or from the JSON array in
	 * cursor column 5.
	 */
	public final ArrayList<CoursewareCategory> topCategories = new ArrayList<CoursewareCategory>(); // 顶级类别
	/**
	 * One flat list of every entry's secondCategories, so which top category a child belonged to
	 * is not kept; fromDefinition also puts the definition's categories here.
	 */
	public final ArrayList<CoursewareCategory> secondCategories = new ArrayList<CoursewareCategory>(); // 子类别
	/**
	 * Pages in definition order; toJson writes them in the same order.
	 */
	public final ArrayList<Page> pages = new ArrayList<Page>();
	
	/**
	 * No parser here sets hasDetail or detail; getDetailCount needs both.
	 */
	public boolean hasDetail = false;
	public CoursewareDetail detail;
	
	/**
	 * 获取详情中的数量，无详情时为0
	 * @return
	 */
	public final int getDetailCount() {
		// Gives 0 unless hasDetail is true and detail is non-null; for example, hasDetail true
		// with no detail object still gives 0.
		return (this.hasDetail && this.detail != null) ? this.detail.count : 0;
	}
	
	/**
	 * 获取顶级类别Json格式
	 * 
	 * @return
	 */
	public final String getTopCategoriesJson() {
		// Builds an array of {id, name} objects, one per top category in list order; a
		// JSONException ends the loop, and the array built so far is returned.
		JSONArray json = new JSONArray();
		try {
			for (CoursewareCategory c : this.topCategories) {
				JSONObject one = new JSONObject();
				one.put("id", c.id);
				one.put("name", c.name);
				json.put(one);
			}
		} catch(JSONException e) {
			// do nothing
		}
		return json.toString();
	}
	
	/**
	 * 获取子类别Json格式
	 * 
	 * @return
	 */
	public final String getSecondCategoriesJson() {
		// Same {id, name} shape as getTopCategoriesJson, built over the second-level list.
		JSONArray json = new JSONArray();
		try {
			for (CoursewareCategory c : this.secondCategories) {
				JSONObject one = new JSONObject();
				one.put("id", c.id);
				one.put("name", c.name);
				json.put(one);
			}
		} catch(JSONException e) {
			// do nothing
		}
		return json.toString();
	}
	
	/**
	 * Serializes the pages into a definition object holding a pages array. It returns null,
	 * without throwing, when a cover page lacks a title, categories or an image, when a content
	 * page lacks a title, or when a JSONException occurs. Cover-page values are copied into name,
	 * tag, teacherName and teacherId while writing, so if a later page fails, those fields have
	 * already changed.
	 */
	public final String toJson(Context context) {
		String json = null;
		try {
			JSONObject courseData = new JSONObject();
			JSONArray pagesData = new JSONArray();
			courseData.put("pages", pagesData);
			
			for (Page item : this.pages) {
				JSONObject pageData;
				// A cover page fills both the top-level fields and its own page entry; any other
				// template value is written as a content page.
				if (item.template == Page.TEMPLATE_COURSE) {
					// 1.封面页，课件信息写入顶层对象
					if (item.title != null && item.title.length() != 0) {
						courseData.put("title", item.title);
						this.name = item.title;
					} else {
						return null;
					}
					if (item.tag != null && item.tag.length() != 0) {
						courseData.put("tag", item.tag);
						this.tag = item.tag;
					} else {
						courseData.put("tag", "");
					}
					if (item.categories.size() > 0) {
						JSONArray categoriesArray = new JSONArray();
						for (CoursewareCategory category : item.categories) {
							JSONObject categoryObj = new JSONObject();
							categoryObj.put("id", category.id);
							categoryObj.put("name", category.name);
							categoriesArray.put(categoryObj);
						}
						courseData.put("categories", categoriesArray);
						// type is written only in this branch, and the else returns null, so every
						// successful result includes type.
						courseData.put("type", this.type);
					} else {
						return null;
					}
					if (item.images != null && item.images.size() != 0) {
						// An http URL is kept as is; a local image becomes the page uuid directly
						// followed by AppUtils.getFileName of its path, with no separator.
						if (item.images.get(0).startsWith("http")) {
							courseData.put("cover", item.images.get(0));
						} else {
							courseData.put("cover", item.uuid + AppUtils.getFileName(item.images.get(0)));
						}
					} else {
						return null;
					}
					String author = item.author == null ? "" : item.author;
					courseData.put("author", author);
					this.teacherName = author;
					String authorId = item.authorId == null ? "" : item.authorId;
					courseData.put("authorId", authorId);
					// createTime is the time of serialization, not the stored createTime field.
					courseData.put("createTime", AppUtils.currentTime());
					this.teacherId = authorId;

					pageData = new JSONObject();
					pageData.put("uuid", item.uuid);
					pageData.put("template", item.template);
					if (item.title != null && item.title.length() != 0) {
						pageData.put("title", item.title);
					} else {
						pageData.put("title", "");
					}
					if (item.tag != null && item.tag.length() != 0) {
						pageData.put("tag", item.tag);
					} else {
						pageData.put("tag", "");
					}
					JSONArray categoriesArray = new JSONArray();
					for (CoursewareCategory category : item.categories) {
						JSONObject categoryObj = new JSONObject();
						categoryObj.put("id", category.id);
						categoryObj.put("name", category.name);
						categoriesArray.put(categoryObj);
					}
					pageData.put("categories", categoriesArray);
					if (item.author != null && item.author.length() != 0) {
						pageData.put("author", item.author);
					} else {
						pageData.put("author", "");
					}
					JSONArray imageArray = new JSONArray();
					// Only the first image goes into the page entry, in the same uuid-prefixed
					// form as the cover; an empty image list gives an empty array.
					if (item.images != null && item.images.size() != 0) {
						if (item.images.get(0).startsWith("http")) {
							imageArray.put(item.images.get(0));
							pageData.put("image", imageArray);
						} else {
							imageArray.put(item.uuid + AppUtils.getFileName(item.images.get(0)));
							pageData.put("image", imageArray);
						}
					} else {
						pageData.put("image", imageArray);
					}
				} else {
					// 2.普通内容页
					pageData = new JSONObject();
					pageData.put("uuid", item.uuid);
					pageData.put("template", item.template);
					if (item.title != null && item.title.length() != 0) {
						pageData.put("title", item.title);
					} else {
						// A content page without a title aborts the whole serialization with null,
						// discarding the pages already built.
						return null;
					}
					if (item.content != null && item.content.length() != 0) {
						pageData.put("content", item.content);
					} else {
						pageData.put("content", "");
					}
					JSONArray imageArray = new JSONArray();
					if (item.images != null && item.images.size() != 0) {
						for (String image : item.images) {
							// An http URL is kept whole only when remoteImages is set; every other
							// image, local or http, goes through AppUtils.getRelativePath.
							if (item.remoteImages && image.startsWith("http")) {
								imageArray.put(image);
							} else {
								imageArray.put(AppUtils.getRelativePath(image));
							}
						}
					}
					pageData.put("image", imageArray);
					if (item.audio != null && item.audio.length() != 0) {
						// Audio and video follow the cover-image rule: URLs are kept, local files
						// are written as the uuid plus AppUtils.getFileName, and missing media
						// becomes an empty string.
						if (item.audio.startsWith("http")) {
							pageData.put("audio", item.audio);
						} else {
							pageData.put("audio", item.uuid + AppUtils.getFileName(item.audio));
						}
					} else {
						pageData.put("audio", "");
					}
					if (item.video != null && item.video.length() != 0) {
						if (item.video.startsWith("http")) {
							pageData.put("video", item.video);
						} else {
							pageData.put("video", item.uuid + AppUtils.getFileName(item.video));
						}
					} else {
						pageData.put("video", "");
					}
				}
				// Reached once per page, so the output keeps list order.
				pagesData.put(pageData);
			}

			json = courseData.toString();
			Log.e("rk", "courseware json: " + json);
		} catch (JSONException e) {
			Log.e("rk", "can not save courseware: " + e.getMessage());
		}
		return json;
	}

	/**
	 * Parses a full server record. Most keys are optional and skipped when absent or null, but
	 * like and dislike are read without a check. Each categories entry must contain both
	 * topCategory and secondCategories, or the whole item becomes null.
	 */
	public static final Courseware fromJson(JSONObject json) {
		Courseware item = new Courseware();
		try {
			if (!json.isNull("id")) {
				item.serverId = json.getString("id");
			}

			if (!json.isNull("name")) {
				item.name = json.getString("name");
			}

			if (!json.isNull("tag")) {
				item.tag = json.getString("tag");
			}

			if (!json.isNull("createTime")) {
				item.createTime = json.getLong("createTime");
			}
			
			if (!json.isNull("syncTime")) {
				item.syncTime = json.getLong("syncTime");
			}

			// For example, two entries with 1 and 2 children give two top categories and three
			// second categories in one flat list.
			if (!json.isNull("categories")) {
				JSONArray categories = json.getJSONArray("categories");
				int length = categories.length();
				for (int i = 0; i < length; i++) {
					JSONObject categoryObject = categories.getJSONObject(i);
					JSONObject topCategoryObj = categoryObject.getJSONObject("topCategory");
					CoursewareCategory topCategory = CoursewareCategory.fromJson(topCategoryObj);
					
					item.topCategories.add(topCategory);
					
					JSONArray second = categoryObject.getJSONArray("secondCategories");
					int len = second.length();
					for (int j = 0; j < len; j++) {
						JSONObject c = second.getJSONObject(j);
						CoursewareCategory secondCategory = CoursewareCategory.fromJson(c);
						item.secondCategories.add(secondCategory);
					}
				}
			}
			
			if (!json.isNull("type")) {
				item.type = json.getInt("type");
			}
			
			if (!json.isNull("teacherId")) {
				item.teacherId = json.getString("teacherId");
			}
			
			if (!json.isNull("teacherName")) {
				item.teacherName = json.getString("teacherName");
			}
			
			if (!json.isNull("abstraction")) {
				item.abstraction = json.getString("abstraction");
			}
			
			if (!json.isNull("size")) {
				item.size = json.getLong("size");
			}
			
			// Note the lowercase key "storepath". localPath is derived from it, so it changes
			// whenever storePath does: the package "<uuid>.zip" unpacks into the folder <uuid>.
			if (!json.isNull("storepath")) {
				item.storePath = json.getString("storepath");
				item.localPath = AppUtils.getLocalPath(AppUtils.getRelativePath(item.storePath)).replaceFirst("\\.zip$", "");
			}
			
			if (!json.isNull("cover")) {
				item.cover = json.getString("cover");
			}
			
			if (!json.isNull("share")) {
				item.share = json.getInt("share");
			}
			
			if (!json.isNull("md5")) {
				item.md5 = json.getString("md5");
			}
			
			if (!json.isNull("iscollected")) {
				item.collected = json.getInt("iscollected");
			}
			
			if (!json.isNull("competitive")) {
				item.competitive = json.getInt("competitive");
			}
			
			// A missing like or dislike key throws here, and the whole item becomes null.
			item.likeCount = json.getInt("like");
			item.dislikeCount = json.getInt("dislike");
		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware: " + e.getMessage());
			item = null;
		}
		return item;
	}

	/**
	 * Reads a list-item record with the same rules as fromJson for the keys both share. It does
	 * not read abstraction, size, storepath, md5, iscollected, like or dislike, so those keep
	 * their defaults and localPath stays null.
	 */
	public static final Courseware fromJsonItem(JSONObject json) {
		Courseware item = new Courseware();

		try {
			if (!json.isNull("id")) {
				item.serverId = json.getString("id");
			}

			if (!json.isNull("name")) {
				item.name = json.getString("name");
			}

			if (!json.isNull("tag")) {
				item.tag = json.getString("tag");
			}

			if (!json.isNull("createTime")) {
				item.createTime = json.getLong("createTime");
			}

			if (!json.isNull("syncTime")) {
				item.syncTime = json.getLong("syncTime");
			}

			if (!json.isNull("categories")) {
				JSONArray categories = json.getJSONArray("categories");
				int length = categories.length();
				for (int i = 0; i < length; i++) {
					JSONObject categoryObject = categories.getJSONObject(i);
					JSONObject topCategoryObj = categoryObject.getJSONObject("topCategory");
					CoursewareCategory topCategory = CoursewareCategory.fromJson(topCategoryObj);

					item.topCategories.add(topCategory);

					JSONArray second = categoryObject.getJSONArray("secondCategories");
					int len = second.length();
					for (int j = 0; j < len; j++) {
						JSONObject c = second.getJSONObject(j);
						CoursewareCategory secondCategory = CoursewareCategory.fromJson(c);
						item.secondCategories.add(secondCategory);
					}
				}
			}

			if (!json.isNull("teacherId")) {
				item.teacherId = json.getString("teacherId");
			}

			if (!json.isNull("teacherName")) {
				item.teacherName = json.getString("teacherName");
			}

			if (!json.isNull("type")) {
				item.type = json.getInt("type");
			}

			if (!json.isNull("cover")) {
				item.cover = json.getString("cover");
			}

			if (!json.isNull("share")) {
				item.share = json.getInt("share");
			}
			
			if (!json.isNull("competitive")) {
				item.competitive = json.getInt("competitive");
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware item: " + e.getMessage());
			item = null;
		}

		return item;
	}
	
	/**
	 * Reads columns by fixed position 0 to 23, so the query's column order must match. localPath
	 * comes straight from column 2 instead of being derived from storePath as in fromJson.
	 */
	public static Courseware fromCursor(Cursor cursor) {
		Courseware item = new Courseware();
		item.localId = cursor.getInt(0);
		item.serverId = cursor.getString(1);
		item.localPath = cursor.getString(2);
		item.name = cursor.getString(3);
		item.tag = cursor.getString(4);

		// Columns 5 and 6 hold JSON arrays of categories. A parse failure is only logged;
		// categories read before it are kept, and the rest of the row is still read. Entries whose
		// parser returns null are dropped.
		String json = cursor.getString(5);
		try {
			JSONArray jsonArray = new JSONArray(json);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonCategory = jsonArray.getJSONObject(i);
				CoursewareCategory category = CoursewareCategory.fromJson(jsonCategory);
				if (category != null) {
					item.topCategories.add(category);
				}
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse top category: " + e.getMessage());
		}

		String json2 = cursor.getString(6);
		try {
			JSONArray jsonArray = new JSONArray(json2);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonCategory = jsonArray.getJSONObject(i);
				CoursewareCategory category = CoursewareCategory.fromJson(jsonCategory);
				if (category != null) {
					item.secondCategories.add(category);
				}
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse second category: " + e.getMessage());
		}

		item.type = cursor.getInt(7);
		item.cover = cursor.getString(8);
		item.abstraction = cursor.getString(9);
		item.share = cursor.getInt(10);
		item.teacherName = cursor.getString(11);
		item.teacherId = cursor.getString(12);
		item.createTime = cursor.getLong(13);
		item.syncTime = cursor.getLong(14);
		item.size = cursor.getLong(15);
		item.storePath = cursor.getString(16);
		item.md5 = cursor.getString(17);
		item.collected = cursor.getInt(18);
		item.likeCount = cursor.getInt(19);
		item.dislikeCount = cursor.getInt(20);
		item.status = cursor.getInt(21);
		item.updateTime = cursor.getLong(22);
		item.competitive = cursor.getInt(23);
		return item;
	}

	/**
	 * 从课件定义文件中载入课件信息
	 * 
	 * @param folder
	 * @param definition
	 * @return
	 */
	public static Courseware fromDefinition(String folder, String definition) {
		Courseware item = new Courseware();
		try {
			JSONObject json = new JSONObject(definition);
			if (!json.isNull("title")) {
				item.name = json.getString("title");
			}
			if (!json.isNull("tag")) {
				item.tag = json.getString("tag");
			}
			// Definition categories are stored only as second-level categories, so topCategories
			// stays empty; each entry needs both id and name, or the whole result is null.
			if (!json.isNull("categories")) {
				JSONArray array = json.getJSONArray("categories");
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject one = array.getJSONObject(i);
					CoursewareCategory category = new CoursewareCategory();
					category.id = one.getString("id");
					category.name = one.getString("name");
					item.secondCategories.add(category);
				}
			}
			if (!json.isNull("cover")) {
				item.cover = json.getString("cover");
			}
			if (!json.isNull("type")) {
				item.type = json.getInt("type");
			}
			if (!json.isNull("author")) {
				item.teacherName = json.getString("author");
			}
			// authorId is read before the pages loop, which lets cover pages without their own
			// authorId take teacherId from here.
			if (!json.isNull("authorId")) {
				item.teacherId = json.getString("authorId");
			}
			if (!json.isNull("competitive")) {
				item.competitive = json.getInt("competitive");
			}
			if (!json.isNull("pages")) {
				JSONArray array = json.getJSONArray("pages");
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject one = array.getJSONObject(i);
					// Each page is parsed against folder so local images resolve inside the
					// unpacked package. A page that fails to parse comes back null and is skipped,
					// not failing the courseware. Page.fromJson never sets authorId, so every
					// cover page here receives the courseware's teacherId, which may itself be
					// null.
					Page page = Page.fromJson(folder, one);
					if (page != null) {
						page.folder = folder;
						if (page.template == Page.TEMPLATE_COURSE && page.authorId == null) {
							page.authorId = item.teacherId;
						}
						item.pages.add(page);
					}
				}
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware defination: " + e.getMessage());
			item = null;
		}
		return item;
	}

	/**
	 * 课件页面
	 */
	public static final class Page {

		/**
		 * 0 marks the cover page and 1 a content page; because template defaults to 0, a page JSON
		 * without a template key is treated as a cover.
		 */
		public static final int TEMPLATE_COURSE = 0;
		public static final int TEMPLATE_CONTENT = 1;
		public String folder;
		public String uuid;
		public int template;
		public String title;
		public String tag;
		public final ArrayList<CoursewareCategory> categories = new ArrayList<CoursewareCategory>();
		public String author;
		public String authorId;
		public String content;
		public final ArrayList<String> images = new ArrayList<String>();
		public String audio;
		public String video;
		public int order = 0;
		/**
		 * When true, toJson keeps http image URLs instead of passing them through
		 * AppUtils.getRelativePath; no parser here sets it.
		 */
		public boolean remoteImages = false;
		public boolean selected = false;
		public boolean locked = false;

		public Page() {
			// A new page gets a random 32-character hex id, a UUID with its four dashes removed;
			// fromJson replaces it when the JSON has a uuid.
			this.uuid = UUID.randomUUID().toString().replaceAll("-", "");
		}

		@Override
		public String toString() {
			return "Page [mFolder=" + this.folder + ", mUuid=" + this.uuid + ", mTemplate=" + this.template + ", mTitle=" + this.title + ", mTag="
					+ this.tag + ", mAuthor=" + this.author + ", mAuthorId=" + this.authorId + ", mContent=" + this.content + ", mImage="
					+ this.images + ", mAudio=" + this.audio + ", mVideo=" + this.video + "]";
		}

		public static final Page fromJson(String folder, JSONObject json) {
			Page page = new Page();
			try {
				if (!json.isNull("uuid")) {
					page.uuid = json.getString("uuid");
				}
				if (!json.isNull("template")) {
					page.template = json.getInt("template");
				}

				if (!json.isNull("title")) {
					page.title = json.getString("title");
				}

				// template is parsed before this check, so it sees the page's real template; only
				// cover pages keep a tag.
				if (page.template == TEMPLATE_COURSE && !json.isNull("tag")) {
					page.tag = json.getString("tag");
				}

				if (!json.isNull("categories")) {
					JSONArray array = json.getJSONArray("categories");
					int length = array.length();
					for (int i = 0; i < length; i++) {
						JSONObject one = array.getJSONObject(i);
						CoursewareCategory category = new CoursewareCategory();
						category.id = one.getString("id");
						category.name = one.getString("name");
						page.categories.add(category);
					}
				}
				if (!json.isNull("author")) {
					page.author = json.getString("author");
				}
				if (!json.isNull("content")) {
					page.content = json.getString("content");
				}
				// http entries are kept as they are; other entries are resolved against folder and
				// kept as absolute paths only when that path is an existing regular file, so
				// missing files are dropped without notice. For example, folder /a and image p.png
				// give /a/p.png.
				if (!json.isNull("image")) {
					JSONArray array = json.getJSONArray("image");
					int length = array.length();
					for (int i = 0; i < length; i++) {
						String image = array.getString(i);
						if (image.startsWith("http")) {
							page.images.add(image);
						} else {
							File file = new File(folder, image);
							if (file.exists() && file.isFile()) {
								page.images.add(file.getAbsolutePath());
							}
						}
					}
				}
				if (!json.isNull("audio")) {
					page.audio = json.getString("audio");
				}
				if (!json.isNull("video")) {
					page.video = json.getString("video");
				}
			} catch (JSONException e) {
				// Any malformed field makes this page null.
				Log.e("rk", "can not parse page: " + e.getMessage());
				page = null;
			}

			return page;
		}
	}
}
