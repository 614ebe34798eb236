package com.midedor.canaisnovos;

import android.app.Activity;

// ESQUELETO TEMPORARIO: a ser substituido.
public class PlayerActivity extends Activity {
}
