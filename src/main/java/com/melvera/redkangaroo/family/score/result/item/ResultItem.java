package com.melvera.redkangaroo.family.score.result.item;

/**
 * One scored part of a reading (a word).
 */
public class ResultItem {
	/**
	 * 内容
	 */
	public String content;

	/**
	 * 得分
	 */
	public float score;
}
