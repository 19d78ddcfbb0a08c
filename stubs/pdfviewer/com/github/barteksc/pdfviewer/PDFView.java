/*
 * Stand-in for the PDFView renderer (com.github.barteksc:android-pdf-viewer), which no registry
 * here serves and which renders with native code. It holds only the members that SMCI calls:
 * layouts inflate it, and load() opens the given asset or file and keeps its bytes. It renders
 * nothing.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    private byte[] document;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, file);
    }

    public class Configurator {
        private final String assetName;
        private final File file;

        private Configurator(String assetName, File file) {
            this.assetName = assetName;
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enableAntialiasing) {
            return this;
        }

        /** Like the real viewer, a document that can't be opened shows nothing and throws nothing. */
        public void load() {
            try (InputStream in = assetName != null
                    ? getContext().getAssets().open(assetName) : new FileInputStream(file)) {
                document = in.readAllBytes();
            } catch (IOException | NullPointerException e) {
                document = null;
            }
        }
    }
}
