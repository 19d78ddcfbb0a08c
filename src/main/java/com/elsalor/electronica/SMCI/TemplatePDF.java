/*
 * Builds a PDF report on A4 pages with iText in a SMCI folder under the public Downloads
 * directory, then hands its path to ViewPdfActivity. Calls must come in order: openDocument
 * creates the file, the writer and the open document. After it, addMetaData, addTitles,
 * addParagraph and createTable each append to that shared document. Then closeDocument writes the
 * file out, and only after that should viewPDF open it. The paragraph field is reused as scratch
 * by each content method, and addTitles, addParagraph and createTable log and swallow their own
 * failures.
 */
package com.elsalor.electronica.SMCI;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

class TemplatePDF {
    private Context context;
    private File pdfFile;
    private Document document;
    private PdfWriter pdfWriter;
    private Paragraph paragraph;
    private Font fTitle=new Font(Font.FontFamily.TIMES_ROMAN,24, Font.BOLD);
    private Font fSubTitle=new Font(Font.FontFamily.TIMES_ROMAN,18, Font.BOLD);
    private Font fText=new Font(Font.FontFamily.TIMES_ROMAN,12,Font.BOLD);
    private Font fHighText=new Font(Font.FontFamily.TIMES_ROMAN,15,Font.BOLD);
    private Font fontAgua=FontFactory.getFont("Helvetica",42,BaseColor.LIGHT_GRAY);

    TemplatePDF(Context context) {
        this.context = context;
    }

    /**
     * Returns false, after logging the failure, when the file can't be made or opened; the caller
     * then writes nothing more and opens no viewer.
     */
    boolean openDocument(String heading,String typeTable){
        // createFile runs outside the try, but if it leaves pdfFile unset, getAbsolutePath below
        // throws inside the try, so the call still returns false.
        createFile(heading,typeTable);
        try{
            document=new Document(PageSize.A4);
            pdfWriter=PdfWriter.getInstance(document,new FileOutputStream(pdfFile.getAbsolutePath()));
            document.open();
            return true;
        }catch (Exception e){
            Log.e("openDocument", e.toString());
            return false;
        }
    }
    /**
     * Makes the SMCI folder only when it is absent; if mkdir fails, pdfFile keeps its earlier
     * value, which is null on a fresh instance. The name joins type and heading, for example
     * typeTable "Estado" and heading "Casa1" give "Reporte de: Estado SMCI Casa1 .pdf". Repeating
     * the same pair reuses that name, and the FileOutputStream then overwrites the earlier report.
     */
    private void createFile(String heading,String typeTable){
        File folder=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"SMCI");
        if(!folder.exists()){
            if(folder.mkdir()){
                pdfFile=new File(folder,"Reporte de: "+typeTable+" SMCI "+heading+" .pdf");
            }
        }else {
            pdfFile=new File(folder,"Reporte de: "+typeTable+" SMCI "+heading+" .pdf");
        }
    }
    /**
     * Closing finishes and writes the PDF to disk, which the viewer started by viewPDF then reads
     * by path.
     */
    void closeDocument(){
        document.close();
    }
    void addMetaData(){
        document.addTitle("SMCI");
        document.addSubject("Reporte");
        document.addAuthor("Autor Ejemplo");
    }
    /**
     * Builds one heading block in this order: status right-aligned, the title centred with 20
     * points below it, client and report type left-aligned, and the record count right-aligned. It
     * also stamps a watermark centred at 297.5 by 421 points, half of A4's 595 by 842. The
     * watermark is rotated 45 degrees on odd pages (page 1 gives 45) and -45 on even ones, and it
     * lands only on the page current at this call.
     */
    void addTitles(String name, String typeTable, String status, String size){
        try{
            paragraph=new Paragraph();
            addChildF(new Paragraph(status,fHighText));
            addChildT(new Paragraph("Reporte de SMCI",fTitle));
            addChildP(new Paragraph("Cliente: "+name,fSubTitle));
            addChildP(new Paragraph("Tipo de Reporte: "+typeTable,fSubTitle));
            /*Para este constructor necesito un String, no puedo enviar un int*/
            addChildF(new Paragraph(size+" Registros",fHighText));
            paragraph.setSpacingAfter(10);
            /*Marca de agua en el centro de la pagina*/
            ColumnText.showTextAligned(pdfWriter.getDirectContentUnder(),
                    Element.ALIGN_CENTER,
                    new Paragraph("SMCI",fontAgua),297.5f,421,
                    (pdfWriter.getPageNumber() % 2)==1 ? 45 : -45);
            // If anything above throws, the failure is logged and the heading block is not added,
            // though the watermark may already be drawn.
            document.add(paragraph);
        }catch (Exception e){
            Log.e("addTitles", e.toString());
        }
    }
    /**
     * Centred children get 20 points of space after them, which separates the title from the
     * client lines.
     */
    private void addChildT(Paragraph childParagraph){
        childParagraph.setAlignment(Element.ALIGN_CENTER);
        childParagraph.setSpacingAfter(20);
        paragraph.add(childParagraph);
    }
    private void addChildP(Paragraph childParagraph){
        childParagraph.setAlignment(Element.ALIGN_LEFT);
        paragraph.add(childParagraph);
    }
    /**
     * Right alignment is used for the status line and for the record count.
     */
    private void addChildF(Paragraph childParagraph){
        childParagraph.setAlignment(Element.ALIGN_RIGHT);
        paragraph.add(childParagraph);
    }
    /**
     * Writes one summary line, for example parrafo "Activos", itemSer "10" and percent "40" give
     * "Activos de 10 Dispositivos= 40%". The line has 5 points of space above and below.
     */
    void addParagraph(String parrafo,String itemSer, String percent){
        try{
            paragraph=new Paragraph(parrafo+" de "+itemSer+" Dispositivos= "+percent+"%",fHighText);
            paragraph.setSpacingAfter(5);
            paragraph.setSpacingBefore(5);
            document.add(paragraph);
        }catch(Exception e){
            Log.e("addParagraph",e.toString());
        }
    }
    /**
     * The column count comes from header, and PdfPTable fills cells left to right, wrapping after
     * each full row. So 3 headers and 2 rows give 3 cyan header cells followed by 6 body cells on
     * two lines. Each row needs at least header.length entries, and extra entries are ignored. A
     * shorter row throws, and the whole table is dropped after logging. An empty rows list yields
     * a table with only the header.
     */
    void createTable(String[] header, ArrayList<String[]> rows){
        try{
            paragraph=new Paragraph();
            paragraph.setFont(fText);
            PdfPTable pdfPTable=new PdfPTable(header.length);
            pdfPTable.setWidthPercentage(100);
            pdfPTable.setSpacingBefore(20);
            PdfPCell pdfPCell;
            int indexC=0;
            while(indexC < header.length){
                pdfPCell=new PdfPCell(new Phrase(header[indexC++],fSubTitle));
                pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfPCell.setBackgroundColor(BaseColor.CYAN);
                pdfPTable.addCell(pdfPCell);
            }
            int indexR=0;
            while(indexR <rows.size()){
                String[] row=rows.get(indexR);
                for(indexC=0;indexC<header.length;indexC++){
                    pdfPCell=new PdfPCell(new Phrase(row[indexC]));
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    pdfPTable.addCell(pdfPCell);
                }indexR++;
            }
            paragraph.add(pdfPTable);
            document.add(paragraph);
        }catch(Exception e){
            Log.e("createTable",e.toString());
        }
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such as an
     * application context.
     */
    void viewPDF(){
        Intent intentPDF=new Intent(context,ViewPdfActivity.class);
        intentPDF.putExtra("path",pdfFile.getAbsolutePath());
        intentPDF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentPDF);
    }
}
