/*
 * Full-screen viewer for a report PDF. The file path arrives in the "path" intent extra, the title
 * comes from the category stored in ModoConexion, and the screen finishes as soon as it is paused.
 */
package com.elsalor.electronica.SMCI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.Objects;

public class ViewPdfActivity extends AppCompatActivity{
    private File file;
String categoria;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*Quito el titulo de la app*/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pdf);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icantu1);
        PDFView pdfView=findViewById(R.id.pdfView);
        categoria = ModoConexion.getCategory();
        // Only the exact string "Historico" selects the history title; any other category shows
        // the status title.
        if(categoria.equals("Historico"))
            setTitle("REPORTE DE HISTORICO");
        else
            setTitle("REPORTE DE ESTADO");
        Bundle bundlePDF=getIntent().getExtras();
        if(bundlePDF!=null){
            file=new File(bundlePDF.getString("path",""));
        }
        // Pages scroll vertically, with swiping, double-tap zoom and antialiasing turned on.
        pdfView.fromFile(file)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .enableAntialiasing(true)
                .load();
    }
    private  void terminarSesion(){
       this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause means leaving the viewer discards it, so each report opens in a fresh
        // viewer.
        terminarSesion();
    }
}
