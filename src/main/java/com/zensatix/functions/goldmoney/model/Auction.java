/*
 * Mutable bean with four string fields (status, person total, better bill, message) exposed
 * through plain getters and setters. It does no parsing, checking or conversion.
 */
package com.zensatix.functions.goldmoney.model;

public class Auction {

	/**
	 * Every field stays null until its setter runs, and no value is ever read as a number here.
	 */
	private String status;
	private String personTotal;
	private String betterBill;
	private String msg;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPersonTotal() {
		return personTotal;
	}

	public void setPersonTotal(String personTotal) {
		this.personTotal = personTotal;
	}

	public String getBetterBill() {
		return betterBill;
	}

	public void setBetterBill(String betterBill) {
		this.betterBill = betterBill;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
