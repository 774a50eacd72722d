/*
 * Plain mutable data holder whose string fields start as empty text, int fields as zero, and bus
 * and user lists as empty lists, so no field is null when constructed.
 */
package com.zensatix.functions.nearby.model;

import com.zensatix.model.BusInfo;
import com.zensatix.model.UserInfo;

import java.util.ArrayList;

public class Action {

	public String id = "";
	
	public String uid = "";
	
	public String aid = "";
	
	public int status = 0;
	
	public int valid = 0;
	
	public String bid = ""; 
	
	public String act = "";
	
	public ArrayList<BusInfo> bus = new ArrayList<BusInfo>();
	
	public ArrayList<UserInfo> user = new ArrayList<UserInfo>();
	
	public String distance = "";
	
}
