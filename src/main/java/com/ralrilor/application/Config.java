/*
 * Process-wide mutable state: the login account, password and the known device list.
 */
package com.ralrilor.application;

import java.util.ArrayList;

public class Config {
	public static String account = "";
	public static String password = "";
	public static ArrayList<Device> deviceList = new ArrayList<Device>();
	
}
