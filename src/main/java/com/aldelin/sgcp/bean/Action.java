/*
 * The modes a screen can be opened in, passed to it as an argument.
 */
package com.aldelin.sgcp.bean;

public enum Action {
	Add, Edit, View, Select, Reply, Forward
}
