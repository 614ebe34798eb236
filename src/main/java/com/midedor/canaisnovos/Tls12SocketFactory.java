package com.midedor.canaisnovos;

import android.content.Context;

// ESQUELETO TEMPORARIO: a ser substituido.
public class Tls12SocketFactory {
	public static void install(Context ctx) {}
	public static String getFactoryShortName() { return ""; }
	public static String getFactorySource() { return "sistema"; }
	public static String getFactoryFailure() { return null; }
}
