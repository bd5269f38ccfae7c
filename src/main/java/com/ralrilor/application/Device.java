/*
 * Plain holder for one device's fields, filled through setters and read back through getters; only
 * the name is transformed on the way in.
 */
package com.ralrilor.application;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Device {
	
		/**
		 * Each field stays null until its setter runs.
		 */
		private String id;
		private String name;
		private String did;
		private String own;
		private String devtype;
		private String bind;
		private String gateway;
		private String devstatus;
		
		
		public void setID(String str) {
			id = str;
		}
		
		public void setNAME(String str) {
			try {
				// URL-decodes with the GB2312 charset, so %XX escapes become GB2312 bytes and +
				// becomes a space; if the charset is unsupported the raw string is stored.
				str = URLDecoder.decode(str,"gb2312");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			name  = str;
		}
		
		public void setDID(String str) {
			did = str;
		}
		
		public void setOWN(String str) {
			own = str;
		}
		
		public void setTYPE(String str) {
			devtype = str;
		}
		
		public void setBIND(String str) {
			bind = str;
		}
		
		public void setGATE(String str) {
			gateway = str;
		}
		
		public void setSTATUS(String str) {
			devstatus = str;
		}

		public String getNAME() {
			return name;
		}

		public String getID() {
			return id;
		}

		public String getDID() {
			return did;
		}
		
		public String getTYPE() {
			return devtype;
		}
		public String getBIND() {
			return bind;
		}
		
		public String getGATE() {
			return gateway;
		}
		
		public String getSTATUS() {
			return devstatus;
		}
		
		public String getOWN() {
			return own;
		}
		
}
