/*
 * Plain holder for a Describe text and an int Ret, each with a getter and a setter.
 */
package com.zensatix.model;

public class BaseModel {
	
	private String Describe;
	
	private int Ret;

	
	public BaseModel(){
	}
	
	
	public String getDescribe() {
		return Describe;
	}

	public void setDescribe(String describe) {
		Describe = describe;
	}

	public int getRet() {
		return Ret;
	}

	public void setRet(int ret) {
		Ret = ret;
	}
	
}
