/*
 * Serializable holder for a goodnight's text, stored in ChatContent under the "goodnight" key.
 */
package com.miveto.momo.ui.chat;

import java.io.Serializable;

/* 聊天时附带的晚安(show)，通过Intent传入聊天页 */
public class SimpleGoodnight implements Serializable {
	private static final long serialVersionUID = 1L;

	public String content;
}
