/*
 * Holds one fixed public string constant, readable without creating an instance.
 */
package com.ixleza.app.member.constants;

public class Constants {
	public final static String WEBVERSION = "IroadApp/0.0.1";
}
