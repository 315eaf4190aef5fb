/*
 * Shows the contact layout with the action bar hidden; the home screen's notifications tab opens
 * it.
 */
package com.bralazo.doballprojects;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class neo_contact extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neo_contact);
        getSupportActionBar().hide();
    }
}
