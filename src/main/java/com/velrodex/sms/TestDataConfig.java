/*
 * Mutable holder of values for generating test messages: a name, a date label, a count that
 * defaults to 20, and message text, each with a plain getter and setter.
 */
package com.velrodex.sms;

public class TestDataConfig {

	private String mName = "northwind";
	private String mDateLabel = "10月下午";
	private int count = 20;
	private String mTestContent = "我的sms测试数据";
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getDateLabel() {
		return mDateLabel;
	}
	public void setDateLabel(String mDateLabel) {
		this.mDateLabel = mDateLabel;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getTestContent() {
		return mTestContent;
	}
	public void setTestContent(String mTestContent) {
		this.mTestContent = mTestContent;
	}
	
	
}
