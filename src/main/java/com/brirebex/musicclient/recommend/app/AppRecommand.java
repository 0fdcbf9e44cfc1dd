/*
 * Serializable holder for one recommended app's id, name, icon and picture URLs, description,
 * package, download URL and size, with equality and hashing based on the name alone.
 */
package com.brirebex.musicclient.recommend.app;

import java.io.Serializable;

public class AppRecommand implements Serializable {

   /**
    * Changing this makes previously serialized instances fail to deserialize.
    */
   private static final long serialVersionUID = 1L;
	/**
	 * app id
	 */
	private int id;
	/**
	 * app name
	 */
	private String appName;
	/**
	 * app's small icon
	 */
	private String iconUrl;
	/**
	 * app's big picture
	 */
	private String pic1Url;
	/**
	 * Second and third picture URLs, set through setPic2 and setPic3.
	 */
	private String pic2Url;
	private String pic3Url;
	
	
	/**
	 * app's description
	 */
	private String appDesc;
	
	/**
	 * app package name
	 */
	private String pck_name;
	
	/**
	 * app download url
	 */
	private String downloadUrl;
	
	/**
	 * Size is kept as text, not a number.
	 */
	private String size;

	public void setId(int idd){
		id = idd;
	}
	
	public int getId(){
		return id;
	}
	
	public void setName(String name){
		appName = name;
	}

	public String getName() {
		return appName;
	}
	
	public void setIcon(String url){
		iconUrl = url;
	}
	
	public String getIcon(){
		return iconUrl;
	}
	
	public void setDownload(String url){
		downloadUrl = url;
	}
	
	public String getDownload(){
		return downloadUrl;
	}
	
	public void setPic1(String url){
		pic1Url = url;
	}
	
	public String getPic1(){
		return pic1Url;
	}
	
	public void setPic2(String url){
		pic2Url = url;
	}
	
	public String getPic2(){
		return pic2Url;
	}
	
	public void setPic3(String url){
		pic3Url = url;
	}
	
	public String getPic3(){
		return pic3Url;
	}
	
	public void setDesc(String desc){
		appDesc = desc;
	}
	
	public String getDesc(){
		return appDesc;
	}
	
	public void setPackage(String pck){
		pck_name = pck;
	}
	
	public String getPackage(){
		return pck_name;
	}
	
	public void setSize(String size){
		this.size = size;
	}
	
	public String getSize(){
		return size;
	}
	
	@Override
	public int hashCode() {
		// Only appName feeds the hash, matching equals, so two entries with the same name and
		// different ids are equal and a HashSet keeps one.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appName == null) ? 0 : appName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: a subclass instance is never equal to an AppRecommand.
		if (getClass() != obj.getClass())
			return false;
		AppRecommand other = (AppRecommand) obj;
		// Two null names count as equal.
		if (appName == null) {
			if (other.appName != null)
				return false;
		} else if (!appName.equals(other.appName))
			return false;
		return true;
	}
	
}
