package com.beldanix.utils;

public interface ItemListener {
	/**
	 * 接收item要传输的参数
	 * @param id
	 */
	public void itemlistener(String id);
}
