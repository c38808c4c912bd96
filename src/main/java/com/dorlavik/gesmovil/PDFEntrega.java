/*
 * Builds a one-page A4 PDF receipt for a payment on account and writes it to the given path. All
 * the work happens in the constructor, which closes the document before it returns. The letterhead
 * comes from a background bitmap chosen by app.idbd or, when that bitmap cannot be loaded, from
 * the first row of the Config table. Both routes fill ten rows, so the receipt title always lands
 * at the same height. InicioPagina then swaps in a one-column table for the body text taken from
 * the Documento.
 */
package com.dorlavik.gesmovil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class PDFEntrega {

    private Documento doc;
    private MiAplicacion app;
    private Context vContext;
    private Document document;
    private PdfWriter writer;

    public String mailcli;
    private PdfPTable table;
    /**
     * Default cell of the current table. Each addCell builds its cell from these settings as they
     * stand at that moment, which is why height, span and alignment are changed right before the
     * cells they affect.
     */
    private PdfPCell celda;
    private Font fontCab, fontLinea, fontSep, fontEmpresa;
    /**
     * Width between the left and right margins, so both tables span the page exactly. On A4 with
     * 10-point side margins this is 595 - 20 = 575 points.
     */
    private float ancho;
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    private SQLiteDatabase db;
    private int numlin=25;
    private double[] base = new double[]{0,0,0,0};
    private double[] iva = new double[]{0,0,0,0};
    private double[] rec = new double[]{0,0,0,0};
    private Documento.Linea lin;
    public PDFEntrega(String Archivo, Documento dc, MiAplicacion ap,Context context) throws IOException, DocumentException {
        doc=dc;app=ap;vContext=context;
        document = new Document(PageSize.A4, 10, 10 , 10,5);
        writer = PdfWriter.getInstance(document, new FileOutputStream(Archivo));
        fontCab = new Font(Font.FontFamily.COURIER, 10, Font.BOLD);
        fontLinea = new Font(Font.FontFamily.COURIER, 8, Font.BOLD);
        fontSep = new Font(Font.FontFamily.COURIER, 5, Font.BOLD);
        fontEmpresa = new Font(Font.FontFamily.COURIER, 17, Font.BOLD);
        document.open();
        ancho = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
        // Set only after the image has actually been added. Any failure loading it, such as a
        // missing file, leaves it false and selects the database letterhead instead.
        boolean esfondo=false;
        try {
            Image fondo = Image.getInstance(Environment.getExternalStorageDirectory()+File.separator + "GesMovil" + File.separator + "fondo_app"+Integer.toString(app.idbd)+".bmp");
            fondo.setAbsolutePosition(0, 0);
            document.add(fondo);
            esfondo=true;
        } catch (Exception e2) { }
        table = new PdfPTable(2);
        table.setWidths(new int[]{1, 1});
        table.setTotalWidth(ancho);
        table.setLockedWidth(true);
        celda = table.getDefaultCell();
        celda.setFixedHeight(22); celda.setBorder(Rectangle.NO_BORDER);
        // With a background, the header printed on the image is kept clear with blank cells. The 4
        // cells make two 22-point rows and the 16 cells make eight 17-point rows, the same ten
        // rows the else branch writes.
        if(esfondo) {
            table.addCell(""); table.addCell("");table.addCell("");table.addCell("");
            celda.setFixedHeight(17);
            for(int i=0;i<16;i++) table.addCell("");
        }else {
            db = app.BaseDatos(vContext);
            Cursor cur = db.rawQuery("select nombre_comercial,empresa,cif,domicilio,cod_postal,poblacion,provincia,telefono,email from Config", null);
            cur.moveToFirst(); //Cabecera
            // An empty commercial name (column 0) puts the legal name (column 1) in large type
            // after a blank first row. A non-empty commercial name goes in the first row instead,
            // and the legal name appears later in small type.
            if (cur.getString(0).isEmpty()) {
                table.addCell(""); table.addCell("");
                // A name over 28 characters spans both columns, left aligned, so the 17-point font
                // gets the full width. Span and alignment are then set back to one column and
                // centred.
                if (cur.getString(1).length() > 28) {
                    celda.setColspan(2);celda.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.addCell(new Paragraph(cur.getString(1), fontEmpresa));
                        celda.setColspan(1);celda.setHorizontalAlignment(Element.ALIGN_CENTER);
                } else {
                    table.addCell(new Paragraph(cur.getString(1), fontEmpresa)); table.addCell("");
                }
            } else {
                if (cur.getString(0).length() > 28) {
                    celda.setColspan(2);celda.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.addCell(new Paragraph(cur.getString(0), fontEmpresa));
                        celda.setColspan(1);celda.setHorizontalAlignment(Element.ALIGN_CENTER);
                } else {
                    table.addCell(new Paragraph(cur.getString(0), fontEmpresa)); table.addCell("");
                }
                table.addCell("");table.addCell("");
            }
            celda.setFixedHeight(17);
            if (cur.getString(0).isEmpty())
                table.addCell("");
            else
                table.addCell(new Paragraph(cur.getString(1), fontCab));
            table.addCell("");
            table.addCell(new Paragraph(cur.getString(2), fontCab));
            table.addCell("");
            // From the address onward, each left cell is centred and its blank right partner is
            // left aligned. The rows are address, postal code, town, province, phone and a blank
            // row, which brings this branch to ten rows.
            celda.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new Paragraph(cur.getString(3), fontCab));celda.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell("");celda.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new Paragraph(cur.getString(4), fontCab));celda.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell("");celda.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new Paragraph(cur.getString(5), fontCab));celda.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell("");celda.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new Paragraph(cur.getString(6), fontCab));celda.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell("");celda.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new Paragraph(cur.getString(7), fontCab));celda.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell("");celda.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new Paragraph("", fontCab));celda.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell("");
            cur.close();
        }
        celda.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(new Paragraph("* ENTREGA A CUENTA *", fontCab));celda.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell("");
        document.add(table);

        //Datos de la entrega
        InicioPagina();
            // After InicioPagina the table has one column, so each addCell below is a full-width
            // 15-point row: blank, recipient, fixed text, amount, date and note.
            celda.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell("");table.addCell(new Paragraph(doc.getNomdes(), fontLinea));
        table.addCell(new Paragraph("Realizó un deposito en garantia por", fontLinea));
        // %.2f rounds to two decimals using the default locale, so 12.5 prints as "12.50", or as
        // "12,50" under a Spanish locale.
        table.addCell(new Paragraph("Importe de "+String.format("%.2f", doc.Importe)+" €", fontLinea));
        table.addCell(new Paragraph("el día "+dt.format(doc.fecha.getTime()), fontLinea));
        table.addCell(new Paragraph(doc.nota, fontLinea));
        document.add(table);

        document.close();
    }

    /**
     * Replaces table and celda with a new full-width, borderless, single-column table with
     * 15-point rows. Whatever table was current must already have been added to the document, or
     * its rows are lost.
     */
    private void InicioPagina() throws IOException, DocumentException {
        table = new PdfPTable(1);
        table.setWidths(new int[]{1});
        table.setTotalWidth(ancho);
        table.setLockedWidth(true);
        celda = table.getDefaultCell();
        celda.setBorder(Rectangle.NO_BORDER);
        celda.setFixedHeight(15);
    }
}
