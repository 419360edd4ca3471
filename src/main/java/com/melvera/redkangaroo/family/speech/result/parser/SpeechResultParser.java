/*
 * Walks the XML with a pull parser, looking only at start tags that carry total_score. The first
 * such tag fills the whole-result fields. Later ones named word each add a ResultItem, and other
 * scored tags are skipped. Any exception ends the walk but keeps what was already gathered.
 */
package com.melvera.redkangaroo.family.speech.result.parser;

import android.util.Xml;

import com.melvera.redkangaroo.family.result.ScoreResult;
import com.melvera.redkangaroo.family.score.result.item.ResultItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * 解析评测结果(xml)：整篇的总分(0-5)为平均分，每个单词一项
 */
public class SpeechResultParser {

	public ScoreResult parse(String xml) {
		ScoreResult result = new ScoreResult();
		// The list is never null, so a failed parse yields an empty list rather than null.
		result.items = new ArrayList<ResultItem>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			boolean scored = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// For <read_chapter total_score="3.5"><sentence total_score="3.2"><word
				// content="cat" total_score="4.0"/>, totalScore is 3.5, the sentence is skipped
				// and items holds cat with 4.0.
				if (event != XmlPullParser.START_TAG || parser.getAttributeValue(null, "total_score") == null) {
					continue;
				}
				float score = Float.parseFloat(parser.getAttributeValue(null, "total_score"));
				if (!scored) {
					// 最外层带总分的是整篇(read_chapter)
					scored = true;
					result.totalScore = score;
					// Copied from the same attribute, not computed from the word scores.
					result.average = score;
					result.title = parser.getAttributeValue(null, "content");
					// A missing attribute gives 0; a non-numeric one throws NumberFormatException,
					// caught below.
					result.returnValue = parseInt(parser.getAttributeValue(null, "except_info"));
					result.count = parseInt(parser.getAttributeValue(null, "word_count"));
				} else if ("word".equals(parser.getName())) {
					ResultItem item = new ResultItem();
					item.content = parser.getAttributeValue(null, "content");
					item.score = score;
					result.items.add(item);
				}
			}
		} catch (Exception e) {
			// getMessage may be null, so a failure is not always marked by a message.
			result.message = e.getMessage();
		}
		return result;
	}

	private static int parseInt(String value) {
		// Only null maps to 0; an empty string throws.
		return value == null ? 0 : Integer.parseInt(value);
	}
}
