/*
 * Full-screen main menu with four image buttons. Two of them store a connection mode in
 * ModoConexion and then open the same ListaSitios screen; one opens CrearSitio; one opens the
 * bundled manual in ManualOp. The mode is written to static state before the next screen starts,
 * so whatever that screen reads reflects the button that was pressed. The menu stays in the back
 * stack, so Back from any of these screens returns here.
 */
package com.elsalor.electronica.SMCI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Objects;

public class MenuPrincipal extends AppCompatActivity {
    ImageView estoyCasa;
    ImageView fueraCasa;
    ImageView sitio;
    ImageView acerca;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*Quito el titulo de la app*/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        /*Cargo en pantala los datos*/
        setContentView(R.layout.menuestoy);
        /*Pongo la imagen en el header (Titulo)*/
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icantu1);
        /*Botones del menu*/
        estoyCasa=findViewById(R.id.btnencasa);
        fueraCasa=findViewById(R.id.btnfueracasa);
        sitio=findViewById(R.id.btnsitio);
        acerca=findViewById(R.id.btnacerca);
        /*Para cuando se pulsa el boton*/
        estoyCasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*Paso mi constante a la clase para que pueda ser vista*/
                ModoConexion.setModoConexion ("local");
                /*Para abrir la otra ventana*/
                Intent listaSitios = new Intent(MenuPrincipal.this,ListaSitios.class);
                // The mode is set before startActivity, so it is already in place when the list
                // screen is created.
                startActivity(listaSitios);
            }
        });
        fueraCasa.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same target as the first button; only the stored mode differs, "remoto" instead
                // of "local".
                ModoConexion.setModoConexion("remoto");
                Intent listaSitios = new Intent(MenuPrincipal.this,ListaSitios.class);
                startActivity(listaSitios);
            }
        });
        sitio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens CrearSitio without touching ModoConexion, so the last stored mode stays as
                // it was.
                Intent crearSitio = new Intent(MenuPrincipal.this,CrearSitio.class);
                startActivity(crearSitio);
            }

        });
        acerca.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The button held in the field acerca opens the operating manual viewer, not a
                // separate screen of its own.
                Intent acercaDe = new Intent(MenuPrincipal.this, ManualOp.class);
                startActivity(acercaDe);
            }
        });
    }

    /**
     * Adds nothing beyond the default, because the listeners are wired once in onCreate and keep
     * working after the menu resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

}
