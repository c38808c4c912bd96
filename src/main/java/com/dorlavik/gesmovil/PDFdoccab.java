/*
 * Page event handler that stamps the same header on every page of a document whose body is added
 * elsewhere. The caller fills the public company, client and document fields, plus app, clasedoc
 * and sombra, before any page ends. onOpenDocument prepares fonts and a small template. onEndPage
 * then draws four absolutely positioned tables downward from the top margin. onCloseDocument
 * writes the final page count into the template, so every page reads as its number over the total.
 * Without a loadable background bitmap the letterhead is drawn from the emp fields; with one,
 * those cells stay blank.
 */
package com.dorlavik.gesmovil;

import android.content.Context;
import android.os.Environment;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;

public class PDFdoccab  extends PdfPageEventHelper {
    public String empNombre, empNomcomer, empCif, empDomi, empOtros, empPobla, empProv, empTlf;
    public String cliNombre, cliNomcomer, cliCif, cliDomi, cliOtros, cliPobla, cliProv;
    public String fecha, numdoc, clicod;
    public Integer clasedoc;
    public String tipodoc;
    /**
     * Distance in points from the page top to the first header table; the other tables sit 71, 187
     * and 227 points below that line.
     */
    private int margentop=15;
    int ALTOROW=17;

    /**
     * Shared by the "Hojas" cell of every page. It stays blank until onCloseDocument writes the
     * total, and because all pages reference it, they all show the same final number.
     */
    PdfTemplate total;
    public MiAplicacion app;
    private Font fontEmpresa, fontCab, fontSmall, fontLinea;
    /**
     * Counts pages ended by this instance, starting at 0; after the increment in onEndPage it
     * equals the current page number.
     */
    public int numpag=0;
    public Context context;
    public BaseColor sombra;

    public void onOpenDocument(PdfWriter writer, Document document) {
        total = writer.getDirectContent().createTemplate(30, 15);
        fontEmpresa = new Font(Font.FontFamily.COURIER, 17, Font.BOLD);
        fontCab = new Font(Font.FontFamily.COURIER, 10, Font.BOLD);
        fontSmall = new Font(Font.FontFamily.COURIER, 6, Font.BOLD);
        fontLinea = new Font(Font.FontFamily.COURIER, 8, Font.BOLD);
    }

    /**
     * onEndPage cannot throw checked exceptions, so a DocumentException from setting widths or
     * wrapping the template is rethrown as the unchecked ExceptionConverter.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        numpag++;
        try {
            // True only once the bitmap has been added; a missing or unreadable file leaves it
            // false.
            boolean esfondo=false;
            try {
                Image fondo = Image.getInstance(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "fondo_app"+Integer.toString(app.idbd)+".bmp");
                fondo.setAbsolutePosition(0, 0);
                document.add(fondo);
                esfondo=true;
            } catch (Exception e2) {}

            float ancho = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            PdfPTable table = new PdfPTable(2);
            table.setWidths(new int[]{1, 1});
            table.setTotalWidth(ancho);
            table.setLockedWidth(true);
            PdfPCell celda = table.getDefaultCell();
            celda.setFixedHeight(22); celda.setBorder(Rectangle.NO_BORDER);
            celda.setHorizontalAlignment(Element.ALIGN_CENTER);
            if(esfondo) {
                table.addCell(""); table.addCell("");table.addCell("");table.addCell("");
            } else {
                // With no commercial name, a blank row comes first and the legal name is shown
                // large in the second row. Otherwise the commercial name takes the first row. A
                // name over 28 characters spans both columns, left aligned, and span and alignment
                // are reset afterwards.
                if(empNomcomer.isEmpty()) {
                    table.addCell("");table.addCell("");
                    if (empNombre.length() > 28) {
                        celda.setColspan(2);
                        celda.setHorizontalAlignment(Element.ALIGN_LEFT);
                        table.addCell(new Paragraph(empNombre, fontEmpresa));
                        celda.setColspan(1);
                        celda.setHorizontalAlignment(Element.ALIGN_CENTER);
                    } else {
                        table.addCell(new Paragraph(empNombre, fontEmpresa));table.addCell("");
                    }
                }else {
                    if (empNomcomer.length() > 28) {
                        celda.setColspan(2);
                        celda.setHorizontalAlignment(Element.ALIGN_LEFT);
                        table.addCell(new Paragraph(empNomcomer, fontEmpresa));
                        celda.setColspan(1);
                        celda.setHorizontalAlignment(Element.ALIGN_CENTER);
                    } else {table.addCell(new Paragraph(empNomcomer, fontEmpresa)); table.addCell(""); }
                    table.addCell(""); table.addCell("");
                }
            }
            celda.setFixedHeight(ALTOROW);
            if(esfondo)
                { table.addCell(""); table.addCell("");table.addCell("");table.addCell("");}
            else {
                if (empNomcomer.isEmpty())
                    table.addCell("");
                else
                    table.addCell(new Paragraph(empNombre, fontCab));
                table.addCell("");
                // The CIF is left blank when empCif equals the one value tested here and clasedoc
                // is below 3.
                if(empCif.contentEquals("B04772505") && clasedoc<3)
                    table.addCell("");
                else
                    table.addCell(new Paragraph(empCif, fontCab));
                table.addCell("");
            }
            // Each remaining row pairs a centred, borderless company cell with a left-aligned
            // client cell. The setters after each else run on both branches, preparing the next
            // cell. Border masks add up TOP 1, BOTTOM 2, LEFT 4 and RIGHT 8: 13 opens the client
            // box at the top, 12 draws its sides and 14 closes it at the bottom.
            celda.setHorizontalAlignment(Element.ALIGN_CENTER); celda.setBorder(Rectangle.NO_BORDER);
            if(esfondo) table.addCell("");
            else table.addCell(new Paragraph(empDomi, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_LEFT); celda.setBorder(13);
            table.addCell(new Paragraph(cliNomcomer, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_CENTER); celda.setBorder(Rectangle.NO_BORDER);
            if(esfondo) table.addCell("");
            else table.addCell(new Paragraph(empPobla, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_LEFT);celda.setBorder(12);
            table.addCell(new Paragraph(cliNombre, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_CENTER); celda.setBorder(Rectangle.NO_BORDER);
            if(esfondo) table.addCell("");
            else table.addCell(new Paragraph(empProv, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_LEFT);celda.setBorder(12);
            table.addCell(new Paragraph(cliDomi, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_CENTER);celda.setBorder(Rectangle.NO_BORDER);
            if(esfondo) table.addCell("");
            else table.addCell(new Paragraph(empOtros, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_LEFT);celda.setBorder(12);
            table.addCell(new Paragraph(cliPobla, fontCab));celda.setHorizontalAlignment(Element.ALIGN_CENTER);celda.setBorder(Rectangle.NO_BORDER);
            if(esfondo) table.addCell("");
            else table.addCell(new Paragraph(empTlf, fontCab)); celda.setHorizontalAlignment(Element.ALIGN_LEFT);celda.setBorder(12);
            table.addCell(new Paragraph(cliProv, fontCab));celda.setHorizontalAlignment(Element.ALIGN_CENTER);celda.setBorder(Rectangle.NO_BORDER);
            table.addCell(new Paragraph("", fontCab)); celda.setHorizontalAlignment(Element.ALIGN_LEFT);celda.setBorder(14);
            table.addCell(new Paragraph(cliOtros,fontCab));
            // Draws every row with its top edge margentop points below the page top, outside the
            // normal content flow. Rows of 22+22+17+17 = 78 points precede the client box, and its
            // six 17-point rows end at 180.
            table.writeSelectedRows(0, -1, document.leftMargin(), document.getPageSize().getHeight()-margentop, writer.getDirectContent());
            table=new PdfPTable(1);
            table.setWidths(new int[]{1}); table.setTotalWidth(35); table.setLockedWidth(true);
            celda=table.getDefaultCell();
            celda.setFixedHeight(12);celda.setBorder(Rectangle.NO_BORDER);celda.setBackgroundColor(sombra);
            table.addCell(new Paragraph("Cliente", fontSmall));
            // The shaded 12-point "Cliente" tab is placed 71 points down, so it spans 71 to 83 and
            // straddles the client box's top edge at 78.
            table.writeSelectedRows(0, -1, document.leftMargin()+300, document.getPageSize().getHeight()-margentop-71, writer.getDirectContent());

            table = new PdfPTable(9);
            // Nine columns share 18 width units. The 1-unit columns at positions 4 and 7 are white
            // borderless spacers, and "Hojas" spans the last two.
            table.setWidths(new int[]{3, 3, 2, 1, 2, 3, 2, 1, 1});
            table.setTotalWidth(ancho);
            table.setLockedWidth(true);
            celda = table.getDefaultCell();
            celda.setFixedHeight(ALTOROW); celda.setHorizontalAlignment(Element.ALIGN_CENTER); celda.setBackgroundColor(sombra);
            table.addCell(new Paragraph("Fecha", fontCab));
            table.addCell(new Paragraph("Documento", fontCab));
            table.addCell(new Paragraph("Número", fontCab));
            celda.setBorder(Rectangle.NO_BORDER); celda.setBackgroundColor(BaseColor.WHITE); table.addCell(""); celda.setBorder(15); celda.setBackgroundColor(sombra);
            table.addCell(new Paragraph("Cliente", fontCab));
            table.addCell(new Paragraph("CIF/NIF", fontCab));
            celda.setBorder(Rectangle.NO_BORDER); celda.setBackgroundColor(BaseColor.WHITE); table.addCell(""); celda.setBorder(15); celda.setBackgroundColor(sombra);
            celda.setColspan(2); table.addCell(new Paragraph("Hojas", fontCab));celda.setColspan(1); celda.setBackgroundColor(BaseColor.WHITE);
            table.addCell(new Paragraph(fecha, fontCab));
            // For clasedoc 2 with the same tested empCif, the type prints as "Nota Entrega"
            // instead of tipodoc.
            if(empCif.contentEquals("B04772505") && clasedoc==2)
                table.addCell(new Paragraph("Nota Entrega", fontCab));
            else
                table.addCell(new Paragraph(tipodoc, fontCab));
            table.addCell(new Paragraph(numdoc, fontCab));
            celda.setBorder(Rectangle.NO_BORDER); table.addCell(""); celda.setBorder(15);
            table.addCell(new Paragraph(clicod, fontCab)); table.addCell(new Paragraph(cliCif, fontCab));
            celda.setBorder(Rectangle.NO_BORDER); table.addCell(""); celda.setBorder(7);
            // Border 7 (top, bottom, left) and border 11 (top, bottom, right) join the "n/" cell
            // and the template cell into one box that reads, for example, "2/5" once the total is
            // written.
            celda.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(new Paragraph(Integer.toString(numpag) + "/", fontCab));
            PdfPCell cel= new PdfPCell(Image.getInstance(total));
            cel.setBorder(11);
            table.addCell(cel);
            // Placed 187 points down, 7 below the client box. Its two 17-point rows end at 221,
            // and the line headers follow at 227.
            table.writeSelectedRows(0, -1, document.leftMargin(), document.getPageSize().getHeight() - margentop-187, writer.getDirectContent());
            /*Cabecera de lineas*/
            table=new PdfPTable(8);
            // Widths 12, 46, 10, 10, 6, 10, 10 and 3 total 107 units, which gives the description
            // a little under half the width.
            table.setWidths(new int[]{12,46,10,10,6,10,10,3}); table.setTotalWidth(ancho); table.setLockedWidth(true);
            celda=table.getDefaultCell();
            celda.setFixedHeight(ALTOROW); celda.setHorizontalAlignment(Element.ALIGN_CENTER); celda.setBackgroundColor(sombra);
            table.addCell(new Paragraph("Código", fontLinea));
            table.addCell(new Paragraph("Descripción", fontLinea));
            table.addCell(new Paragraph("Cantidad", fontLinea));
            table.addCell(new Paragraph("Bruto", fontLinea));
            table.addCell(new Paragraph("%Dto", fontLinea));
            table.addCell(new Paragraph("Neto", fontLinea));
            table.addCell(new Paragraph("Importe", fontLinea));
            table.addCell(new Paragraph("Iva", fontLinea));
            table.writeSelectedRows(0, -1, document.leftMargin(), document.getPageSize().getHeight() - margentop-227, writer.getDirectContent());

        }catch (DocumentException e) {   throw new ExceptionConverter(e);  }
    }

    public void onCloseDocument(PdfWriter writer, Document document) {
        // Runs after the last page has ended, so numpag is the page total. It is drawn at x 0, y 4
        // inside the template that every page header already shows.
        ColumnText.showTextAligned(total, Element.ALIGN_LEFT, new Phrase(Integer.toString(numpag), fontCab),0, 4, 0);
    }
}
