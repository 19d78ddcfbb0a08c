/*
 * Shows a PDF bundled in the app's assets as a full-screen operating manual, and closes itself as
 * soon as it is paused.
 */
package com.elsalor.electronica.SMCI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.github.barteksc.pdfviewer.PDFView;

import java.util.Objects;

public class ManualOp extends AppCompatActivity {
    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this call and the
        // fullscreen flag come ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_op);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icantu1);
        pdfView = findViewById(R.id.pdfviewmanual);
        pdfView.fromAsset("SMCI App.pdf").load();

    }
    @Override
    protected void onPause() {
        super.onPause();

        // Finishing on pause discards this screen whenever the user leaves it, so the next visit
        // reloads the manual from its first page.
        finish();

    }
}
