/*
 * Serializable value for one picker entry: the text to show, an id and an index.
 */
package com.calderio.colorful.beans;

import java.io.Serializable;

public class PickersBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String showConetnt;
	private int showId;
	private int index;
	
	public PickersBean() {
	}
	
	public PickersBean(int index,String text,int showId){
		this.showConetnt = text;
		this.showId = showId;
		this.index = index;
	}
	
	/**
	 * The index stays 0 with this constructor.
	 */
	public PickersBean(String text,int showId){
		this.showConetnt = text;
		this.showId = showId;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getShowConetnt() {
		return showConetnt;
	}
	
	public int getShowId() {
		return showId;
	}
}
