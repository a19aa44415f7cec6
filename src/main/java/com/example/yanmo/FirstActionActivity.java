package com.example.yanmo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FirstActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
