/*
 * Process-wide static holder for the connection mode and for a report category. The mode starts as
 * "local" and the category stays null until set. Screens share them by writing a value before
 * starting another screen.
 */
package com.elsalor.electronica.SMCI;

class ModoConexion {
    private static String modoConexion="local";
    private static String category;
    static String getCategory() {
        return category;
    }

    static void setCategory(String category) {
        ModoConexion.category = category;
    }

    static String getModoConexion() {
        return modoConexion;
    }
    static void setModoConexion(String modoConexion) {
        ModoConexion.modoConexion = modoConexion;
    }
    static final int PORTLOC=1433;
}
