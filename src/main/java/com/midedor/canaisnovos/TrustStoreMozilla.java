package com.midedor.canaisnovos;

// ESQUELETO TEMPORARIO: a ser substituido.
public class TrustStoreMozilla {
	public static String linhaStatus() { return ""; }
}
