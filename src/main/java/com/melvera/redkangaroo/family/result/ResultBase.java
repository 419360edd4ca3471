/*
 * Plain data holder for a result: public mutable text fields, numeric rating, weight, average and
 * count values, a selection flag and a list of result items, with no logic of its own.
 */
package com.melvera.redkangaroo.family.result;

import com.melvera.redkangaroo.family.score.result.item.ResultItem;

import java.util.ArrayList;

public class ResultBase {
	/**
	 * 注释说明
	 */
	public String message;
	
	/**
	 * 标题
	 */
	public String title;
	
	/**
	 * 状态
	 */
	public int status;
	
	/**
	 * 类型
	 */
	public int type;
	
	/**
	 * 说明
	 */
	public String description;
	
	/**
	 * 评级
	 */
	public float rating;
	
	/**
	 * 权重
	 */
	public float weight;
	
	/**
	 * 平均分
	 */
	public float average;
	
	/**
	 * 总个数
	 */
	public int count;
	
	/**
	 * 标签
	 */
	public String label;
	
	public boolean selected;
	
	/**
	 * 结果集合
	 */
	public ArrayList<ResultItem> items;
}
