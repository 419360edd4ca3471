/*
 * Adds a return value and total score to the shared result fields and prints both through
 * toString.
 */
package com.melvera.redkangaroo.family.result;

public class ScoreResult extends ResultBase {
	/**
	 *  返回值
	 */
	public int returnValue;
	
	/**
	 * 总评分
	 */
	public float totalScore;
	
	@Override
	public String toString() {
		return "返回值：" + returnValue + "，总分：" + totalScore;
	}
	
}
