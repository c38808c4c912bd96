/*
 * Builds a paginated A4 PDF of a sales or purchase document with iText and writes it to a file.
 * The constructor reads company and party data from the app's SQLite database and loads them into
 * a PDFdoccab page-event object that draws the repeated header. It then streams the document lines
 * into an 8-column body table, up to numlin rows per page. When a page fills, PieContinua flushes
 * the table, prints a "continues" notice and starts a fresh table through InicioPagina. After the
 * lines, blank rows pad the page and PieFinal writes the tax summary, the totals and the
 * payment/note block. The fields table and celda are shared mutable state: celda is the current
 * table's default cell, so a border or alignment set on it applies to the cells added after it.
 * The whole sequence repeats once per requested copy before the document is closed.
 */
package com.dorlavik.gesmovil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class PDFdoc {
    private Document document;
    private PdfPTable table;
    private PdfPCell celda;
    private PdfWriter writer;
    /**
     * Formats the document date for the header as day-month-year with dashes.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Counted by j in the constructor; the row that reaches this count gets a bottom border and,
     * if more rows follow, triggers a page break.
     */
    private int numlin=25; //número de lineas por página
    /**
     * Usable width in points, used as the locked width of every table; for A4 (595 points wide)
     * with 10-point side margins it is 575.
     */
    private float ancho;
    // bases imponibles maximo cuatro de iva y recargo
    private double base[]={0.0,0.0,0.0,0.0};
    /**
     * VAT rate for each of the four base slots, kept parallel to base and filled by JuntarBases.
     */
    private double iva[]={0.0,0.0,0.0,0.0};
    /**
     * Surcharge rate for each base slot, parallel to base and iva.
     */
    private double rec[]={0.0,0.0,0.0,0.0};
    private Documento doc;
    /**
     * Line currently being printed; set per iteration of the body loop.
     */
    private Documento.Linea lin;
    /**
     * Page-event handler; its header fields must be filled before a page starts, because it reads
     * them when each page is drawn.
     */
    private PDFdoccab cab;
    private MiAplicacion app;
    private Context vContext;
    /**
     * Background for label cells: white when ConfigExt.pdfsinsombra is 1, light gray otherwise;
     * shared with the header through cab.sombra.
     */
    private BaseColor sombra;
    private Font fontPie;
    private Font fontLinea;
    private Font fontSep;
    private SQLiteDatabase db;
    /**
     * Email of the printed party (column 8 of the Clientes or Proveedores query), left public for
     * the caller after construction.
     */
    public String mailcli;


    /**
     * fichero is the output path and cco the number of copies; all copies go into the same file,
     * each copy starting on a new page. The PDF is complete and closed when the constructor
     * returns.
     */
    public PDFdoc(String fichero, Documento mdoc, MiAplicacion mapp, Context context, int cco) throws IOException, DocumentException {
        int i,j,k,n;
        doc=mdoc;
        app=mapp;
        vContext=context;
        Cursor c;
        String s;

        // Margins are left 10, right 10, top 259, bottom 5; the large top margin leaves room for
        // the header that the page event draws on every page.
        document = new Document(PageSize.A4,10,10,259,5);
        // The writer must exist and have the page event attached before document.open, so that the
        // first page also gets its header.
        writer= PdfWriter.getInstance(document,new FileOutputStream(fichero));
        cab=new PDFdoccab();
        cab.app=mapp;
        cab.context=context;

        db = app.BaseDatos(vContext);
        // Reads only the first ConfigExt row; the table must hold at least one row, since
        // moveToFirst is not checked.
        c=db.rawQuery("select pdfsinsombra from ConfigExt",null);c.moveToFirst();
        if (c.getInt(0)==1){
            sombra=BaseColor.WHITE;
        } else {
            sombra=BaseColor.LIGHT_GRAY;
        }
        cab.sombra=sombra;
        cab.clasedoc=doc.getClasedoc();
        c.close();

        writer.setPageEvent(cab);
        // Fonts by role: 10-point for footers and totals, 8-point for body rows, 5-point for the
        // thin spacer before the totals.
        fontPie = new Font(Font.FontFamily.COURIER, 10, Font.BOLD);
        fontLinea = new Font(Font.FontFamily.COURIER, 8, Font.BOLD);
        fontSep = new Font(Font.FontFamily.COURIER, 5, Font.BOLD);

        //--abrir documento tantas veces como copias
        for (i=1;i<=cco;i++) {
            //--establecer cabecera
            c=db.rawQuery("select nombre_comercial,empresa,cif,domicilio,cod_postal,poblacion,provincia,telefono,email from Config", null);
            c.moveToFirst();
            // Postal code is bracketed in front of the town, e.g. code 12345 and town Town give
            // "(12345)Town"; the Config email goes in as the header's empOtros.
            setDatosEmp(c.getString(0),c.getString(1),c.getString(2), c.getString(3), "(" + c.getString(4) + ")" + c.getString(5),c.getString(6),c.getString(7),c.getString(8));
            c.close();
            // The Clientes cursor is never closed. The party row must exist, because moveToFirst
            // is not checked before the reads; purchases take the supplier (idori) instead.
            if (doc.getClasedoc()>5 && doc.getClasedoc()!=56 && doc.getClasedoc()!=69) {
                // Example: clasedoc 10 reads Proveedores by idori, while clasedoc 3, 56 or 69
                // reads Clientes by iddes.
                c=db.rawQuery("select nombre_comer,nombre,cif,domicilio,cp,poblacion,provincia,codpro,email from Proveedores where id_entidad="+Integer.toString(doc.getIdori()),null);
            } else {
                c=db.rawQuery("select nombre_comer,nombre,nif,domicilio,cp,poblacion,provincia,codcli,email from Clientes where idcliente="+Integer.toString(doc.getIddes()),null);
            }
            c.moveToFirst();
            // cliOtros is passed empty and the party code (column 7) becomes clicod.
            setDatosCli(c.getString(0),c.getString(1),c.getString(2), c.getString(3), "(" + c.getString(4) + ")" + c.getString(5),c.getString(6),"",c.getString(7));
            mailcli=c.getString(8);
            // The database is closed inside the copy loop, but on the second copy it is queried
            // again without being reopened here; PieFinal reopens it.
            db.close();

            // Classes below 7 print serie-numero, e.g. serie "A" and numero 15 give "A-15"; the
            // rest print numdoc as stored. This threshold is 7, not the 5 used to choose the party
            // table.
            if (doc.getClasedoc() <7) {
                s=doc.serie+"-"+Integer.toString(doc.numero);
            } else {
                s=doc.numdoc;
            }
            // Header fields are set before document.open on each copy, so the first page of every
            // copy shows them.
            setDatosDoc(dt.format(doc.fecha.getTime()),doc.clasedocNombre,s);


            document.open();

            //--calcular ancho en puntos
            ancho=document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();

            // From the second copy on, the copy starts a new page and cab.numpag is reset, so each
            // copy counts its own pages.
            if (i>1) {
                document.newPage();
                cab.numpag=0;
            }

            // --primera pagina
            InicioPagina();
            // j counts the body rows already used on the current page; it is reset to 0 after
            // every page break.
            j=0;
            //--volcado de datos
            for (n=0;n<doc.lineas.size();n++) {
                j++;
                // The row that reaches numlin gets a bottom border, closing the body box on that
                // page.
                if (j>=numlin) {
                    celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);
                } else {
                    celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
                }
                lin=doc.lineas.get(n);

                // Discount percent is derived from gross and net price: bruto 10 and neto 8 give
                // (1 - 0.8) * 100 = 20. When bruto is 0 the discount stays 0, which avoids
                // dividing by zero.
                double dto=0;
                if (lin.bruto!=0){
                    dto=(1.0d-lin.neto/lin.bruto)*100.0d;
                }
                LineaCuerpo(lin.codigo,lin.descripcion,lin.cantidad,lin.bruto,dto,lin.neto,lin.importe,lin.iva);

                // Breaks the page only if more lines follow. When the last line fills the page, j
                // stays at numlin, the padding loop adds nothing and the totals follow on the same
                // page.
                if ((j>=numlin)&&(n+1<doc.lineas.size())){
                    PieContinua();
                    j=0;
                }

                // s collects the optional second row for this line: a variety, lot or package
                // prefix and then piece or measure details.
                s="";
                if (lin.getVariedad() != null) {
                    if (lin.tipo_item == 0 && lin.tipoArti == 2) {
                        s=lin.getVariedad();
                    } else if (lin.tipo_item == 0 && lin.tipoArti == 3) {
                        s=  "Nº/Lot:"+lin.getVariedad() ;
                    } else if (lin.tipo_item == 0 && (lin.tipoArti == 4|| lin.tipoArti==7)) {
                        s= "Var:"+lin.getVariedad();
                    } else if (lin.tipo_item == 0 && lin.tipoArti == 5) {
                        // For tipoArti 5 the first 8 characters are a date, reformatted by
                        // Fecddmmaa, and the rest is the lot, so the value needs at least 8
                        // characters.
                        s="Cad:"+app.Fecddmmaa(vContext,lin.getVariedad().substring(0,8), 2) + " Lot:"+lin.getVariedad().substring(8);
                    } else if (lin.tipo_item == 0 && lin.tipoArti == 8) {
                        // The value "POZO" is printed as dashes rather than as a package number.
                        if (lin.getVariedad().contentEquals("POZO"))
                            s="PAQUETE:---";
                        else
                            s="PAQUETE:"+lin.getVariedad();
                    }
                }

                // la segunda fila se monta con las piezas y medidas
                if (lin.tipo_unidad==1) {
                    // A measure unit appends the piece count and length; the branches below add
                    // width and thickness for more dimensions.
                    s=s+"  Piezas:"+lin.num_piezas.toString()+" Med:"+lin.largo.toString();
                } else if (lin.tipo_unidad==2||lin.tipo_unidad==6||lin.tipo_unidad==4) {
                    s=s+"  Piezas:"+lin.num_piezas.toString()+" Med:"+lin.largo.toString()+" X "+lin.ancho.toString();
                } else if (lin.tipo_unidad==3||lin.tipo_unidad==7||lin.tipo_unidad==10) {
                    s=s+"  Piezas:"+lin.num_piezas.toString()+" Med:"+lin.largo.toString()+" X "+lin.ancho.toString() +" X " +lin.grueso.toString();
                } else if (lin.tipo_unidad==9) {
                    s=s+"  Cajas:"+lin.num_piezas.toString()+" Uni:"+lin.largo.toString();
                } else if (lin.tipo_unidad==12) {
                    // decimales segun el divisor del pack
                    int deci=0;
                    // The pack divisor in ancho sets the decimals: 10 gives 1, 100 gives 2, 1000
                    // gives 3, 10000 gives 4, and any other value gives 0.
                    if (lin.ancho==10) deci=1;
                    if (lin.ancho==100) deci=2;
                    if (lin.ancho==1000) deci=3;
                    if (lin.ancho==10000) deci=4;
                    // Example with ancho 100 (2 decimals): num_piezas 250 gives Can 2.50; largo
                    // 500 gives Pack 5.00; cantidad 10 divided by 500/100 gives (2.00) packs.
                    s=s+"  Can:"+String.format("%."+Integer.toString(deci)+"f", lin.num_piezas.intValue()/lin.ancho.doubleValue())+"  Pack:"+String.format("%."+Integer.toString(deci)+"f", lin.largo.doubleValue()/lin.ancho.doubleValue())+"("+String.format("%."+Integer.toString(deci)+"f",lin.cantidad.doubleValue()/(lin.largo/lin.ancho))+")";
                }

                // The second row is printed only when it has text. If the main row just filled the
                // page, the break happens first, so the detail row starts the next page.
                if (!s.isEmpty()) {
                    if (j>=numlin) {
                        PieContinua();
                        j=0;
                    }
                    j++;
                    if (j>=numlin) {
                        celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);
                    } else {
                        celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
                    }
                    LineaCuerpo("", s, 0, 0, 0, 0, 0, 0);

                    // Same rule as for the main row: break only when the page is full and more
                    // lines remain.
                    if ((j>=numlin)&&(n+1<doc.lineas.size())){
                        PieContinua();
                        j=0;
                    }
                }

            }

            // si esta incluido el iva se pone en una linea
            if (doc.ivainc==1){
                j++;
                if (j>=numlin) {
                    celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);
                } else {
                    celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
                }
                LineaCuerpo("","",0,0,0,0,0,0);
                if (j>=numlin) {
                    PieContinua();
                    j=0;
                }
                j++;
                if (j>=numlin) {
                    celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);
                } else {
                    celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
                }
                LineaCuerpo("","***  Importes iva incluido  ***",0,0,0,0,0,0);
            }

            //--continuar hasta completar pagina
            j++;
            for (k=j;k<=numlin;k++){
                if (k==numlin) {
                    celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);
                }
                LineaCuerpo("","",0,0,0,0,0,0);
            }
            // PieFinal flushes the padded body table and then adds the totals and the payment
            // blocks.
            PieFinal();
        }
        // Closing after all copies finishes writing the file opened by the writer.
        document.close();
    }


    // inicializar table para nueva pagina
    private void InicioPagina() throws IOException, DocumentException {
        //--crear table
        table=new PdfPTable(8);
        // Relative widths out of 107, in the order LineaCuerpo fills the columns: code,
        // description, quantity, price, discount, net, amount, VAT.
        table.setWidths(new int[]{12,46,10,10,6,10,10,3});
        table.setTotalWidth(ancho);
        table.setLockedWidth(true);

        // addCell copies the default cell's settings into each new cell, so changing celda later
        // affects only the cells added after the change.
        celda=table.getDefaultCell();
        // Fixed 15-point rows keep the page height predictable, so numlin rows plus the footer fit
        // on each page.
        celda.setFixedHeight(15);

        // las celdas van todas juntas menos la base
        celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
    }


    // junta bases iguales de diferente documento al pie final, documento iva 0,iva 1, iva 2,iva 3
    private void  JuntarBases(){

        // Every call starts from the document's main four slots, so repeated calls for later
        // copies do not accumulate.
        for (int i=0;i<4;i++){
            base[i]=doc.dameBase(i);
            iva[i]=doc.iva[i];
            rec[i]=doc.rec[i];
        }

        // Folds the secondary bases (basen/ivan/recn) into the four main slots. A secondary base
        // whose VAT rate equals a main rate is added to that slot. Otherwise it takes the first
        // slot whose rate is 0 and overwrites that slot's base, and the fourth slot takes whatever
        // is left. A slot counts as free only while its base is 0, so a real 0% base there is
        // kept.
        for (int i=0;i<4;i++){
            // Example: main rates 21, 10, 0, 0 with base[2] at 0. A secondary base at 21 is added
            // to slot 0, and one at 4 takes slot 2. An empty secondary slot (rate 0, base 0)
            // matches slot 2's 0 rate and adds nothing.
            if(doc.ivan[i]==iva[0]) {
                base[0]=base[0]+doc.basen[i];
            } else if(doc.ivan[i]==iva[1]) {
                base[1]=base[1]+doc.basen[i];
            } else if(doc.ivan[i]==iva[2]) {
                base[2]=base[2]+doc.basen[i];
            } else if(doc.ivan[i]==iva[3]) {
                base[3]=base[3]+doc.basen[i];
            } else if(iva[0]==0 && base[0]==0) {
                iva[0]=doc.ivan[i];
                rec[0]=doc.recn[i];
                base[0]=doc.basen[i];
            } else if(iva[1]==0 && base[1]==0) {
                iva[1]=doc.ivan[i];
                rec[1]=doc.recn[i];
                base[1]=doc.basen[i];
            } else if(iva[2]==0 && base[2]==0) {
                iva[2]=doc.ivan[i];
                rec[2]=doc.recn[i];
                base[2]=doc.basen[i];
            } else {
                iva[3]=doc.ivan[i];
                rec[3]=doc.recn[i];
                base[3]=doc.basen[i];
            }
        }
    }


    // valores intermedios:
    // bruto=cantidad * pvp
    // cantidad*pvp*dto -->descuento importe, neto=bruto-descuento importe
    // neto+iva --> importe

    public void LineaCuerpo(String codigo,String descri,double cantidad, double pvp ,double dto, double neto, double importe, double iva){
        // Adds exactly eight cells, so each call produces one full table row. The alignment is
        // reset to left first, because the previous row left it right-aligned.
        celda.setHorizontalAlignment(Element.ALIGN_LEFT);

        // codigo
        table.addCell(new Paragraph(codigo,fontLinea));

        // descripcion
        table.addCell(new Paragraph(descri,fontLinea));

        // cantidad
        celda.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // A zero quantity blanks the quantity, net, amount and VAT cells, which makes text-only
        // and padding rows.
        if (cantidad==0.0) {
            table.addCell(new Paragraph(" ",fontLinea));
        } else {
            // The decimal count comes from the app settings, e.g. 3 gives "%,.3f"; the grouping
            // and decimal marks follow the default locale.
            table.addCell(new Paragraph(String.format("%,." + app.getDeccant(false) + "f", cantidad),fontLinea));
        }

        // bruto
        if (dto==0.0) {
            table.addCell(new Paragraph(" ",fontLinea));
        } else {
            table.addCell(new Paragraph(String.format("%,." + app.getDecart(false) + "f", pvp),fontLinea));
        }

        // descuento
        if (dto==0.0) {
            table.addCell(new Paragraph(" ",fontLinea));
        } else {
            table.addCell(new Paragraph(String.format("%,." + app.getDecpor() + "f", dto),fontLinea));
        }

        // neto
        if (cantidad==0.0) {
            table.addCell(new Paragraph(" ",fontLinea));
        } else {
            table.addCell(new Paragraph(String.format("%,." + app.getDecart(false) + "f", neto),fontLinea));
        }

        // importe
        if (cantidad==0.0) {
            table.addCell(new Paragraph(" ",fontLinea));
        } else {
            table.addCell(new Paragraph(String.format("%,.2f", importe),fontLinea));
        }

        // iva
        if (cantidad==0.0) {
            table.addCell(new Paragraph(" ",fontLinea));
        } else {
            // Rounds the VAT rate to a whole number, at least two characters wide: 21.0 gives "21"
            // and 4.0 gives " 4".
            table.addCell(new Paragraph(String.format("%2.0f", iva),fontLinea));
        }

    }

    /**
     * Must be called while table holds the body rows. It writes them out, adds a borderless
     * one-column block with four blank rows and the notice, then opens a new page and a fresh body
     * table through InicioPagina.
     */
    public void PieContinua() throws IOException, DocumentException {
        //--agregar table al documento
        document.add(table);
        document.add(new Paragraph(" ",fontPie));

        //--crear table
        table=new PdfPTable(1);
        table.setWidths(new int[]{1});
        table.setTotalWidth(ancho);
        table.setLockedWidth(true);

        celda=table.getDefaultCell();
        celda.setFixedHeight(17);
        celda.setBorder(Rectangle.NO_BORDER);
        celda.setHorizontalAlignment(Element.ALIGN_CENTER);

        //--añadir celda
        table.addCell(new Paragraph(" ",fontPie));
        table.addCell(new Paragraph(" ",fontPie));
        table.addCell(new Paragraph(" ",fontPie));
        table.addCell(new Paragraph(" ",fontPie));
        table.addCell(new Paragraph("Continua en la pagina siguiente",fontPie));

        //--agregar table al documento
        document.add(table);

        //--nueva pagina
        document.newPage();
        InicioPagina();
    }

    /**
     * Flushes the last body table and builds an 8-column summary. Column 1 holds the gross header
     * and value, then the discount label and amount. Columns 2 to 6 show one tax slot per row
     * (base, %VAT, VAT, %surcharge, surcharge). Columns 7 and 8 pair a label with a total. Every
     * row adds exactly eight cells, so the blanks are needed to keep the grid aligned.
     */
    public void PieFinal() throws IOException, DocumentException {
        //--agregar table al documento
        document.add(table);
        document.add(new Paragraph(" ",fontSep));

        //--instanciar table definitiva
        table=new PdfPTable(8);
        table.setWidths(new int[]{5, 5, 2, 5, 2, 5, 3, 6});
        table.setTotalWidth(ancho);
        table.setLockedWidth(true);

        //--establecer informacion en celdas
        celda=table.getDefaultCell();
        celda.setFixedHeight(17);
        celda.setHorizontalAlignment(Element.ALIGN_CENTER);
        celda.setBorder(Rectangle.BOX);
        celda.setBackgroundColor(sombra);

        // primera fila

        // si hay descuento ponemos los totales primero
        if (doc.dameTotBruto()>doc.dameTotBase()){
            table.addCell(new Paragraph("Bruto",fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }
        table.addCell(new Paragraph("Base",fontPie));
        table.addCell(new Paragraph("%Iva",fontPie));
        table.addCell(new Paragraph("Iva",fontPie));
        table.addCell(new Paragraph("%Rec",fontPie));
        table.addCell(new Paragraph("Recargo",fontPie));
        celda.setColspan(2);
        table.addCell(new Paragraph("Totales",fontPie));
        celda.setColspan(1);

        celda.setHorizontalAlignment(Element.ALIGN_RIGHT);
        celda.setBackgroundColor(BaseColor.WHITE);

        // Runs after the header row and before the first slot row is filled from base, iva and
        // rec.
        JuntarBases(); // juntar las bases iguales

        //--generar segunda fila
        celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT);

        // si hay descuento ponemos dos lineas de importes
        if (doc.dameTotBruto()>doc.dameTotBase()){
            table.addCell(new Paragraph(String.format("%,.2f", doc.dameTotBruto()),fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }

        // A slot with zero base gets five blank cells, so the row still ends in the Base label and
        // total columns.
        if (base[0]==0){
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
        } else {
            table.addCell(new Paragraph(String.format("%,.2f", base[0]),fontPie));
            table.addCell(new Paragraph(String.format("%,.2f", iva[0]),fontPie));
            // Slot VAT is computed here from the base and rate, e.g. base 100.00 at 21 gives
            // 21.00, not read from the document totals.
            table.addCell(new Paragraph(String.format("%,.2f", base[0] * iva[0] / 100),fontPie));
            // The surcharge columns are left blank in every slot when the document's total
            // surcharge is zero.
            if (doc.dameTotRecargo()==0){
                table.addCell(new Paragraph(" ",fontPie));
                table.addCell(new Paragraph(" ",fontPie));
            } else {
                table.addCell(new Paragraph(String.format("%,.2f", rec[0]),fontPie));
                table.addCell(new Paragraph(String.format("%,.2f", base[0] * rec[0] / 100),fontPie));
            }
        }



        celda.setHorizontalAlignment(Element.ALIGN_LEFT);
        celda.setBackgroundColor(sombra);

        // segunda fila
        table.addCell(new Paragraph("Base",fontPie));
        celda.setHorizontalAlignment(Element.ALIGN_RIGHT);
        celda.setBackgroundColor(BaseColor.WHITE);
        table.addCell(new Paragraph(String.format("%,.2f", doc.dameTotBase()),fontPie));
        // First cell of the third grid row, under the gross value.
        table.addCell(new Paragraph(" ",fontPie));

        // bases segunda linea
        if (base[1]==0){
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
        } else {
            table.addCell(new Paragraph(String.format("%,.2f", base[1]),fontPie));
            table.addCell(new Paragraph(String.format("%,.2f", iva[1]),fontPie));
            table.addCell(new Paragraph(String.format("%,.2f",base[1]*iva[1]/100),fontPie));
            if (doc.dameTotRecargo()==0){
                table.addCell(new Paragraph(" ",fontPie));
                table.addCell(new Paragraph(" ",fontPie));
            } else {
                table.addCell(new Paragraph(String.format("%,.2f", rec[1]),fontPie));
                table.addCell(new Paragraph(String.format("%,.2f", base[1] * rec[1] / 100),fontPie));
            }
        }


        celda.setHorizontalAlignment(Element.ALIGN_LEFT);
        celda.setBackgroundColor(sombra);

        // tercera fila
        table.addCell(new Paragraph("Iva",fontPie));
        celda.setHorizontalAlignment(Element.ALIGN_RIGHT);
        celda.setBackgroundColor(BaseColor.WHITE);
        table.addCell(new Paragraph(String.format("%,.2f", doc.dameTotIva()),fontPie));

        // si hay descuento ponemos dos lineas de importes
        if (doc.dameTotBruto()>doc.dameTotBase()){
            celda.setBackgroundColor(sombra);
            table.addCell(new Paragraph("Descuento",fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }
        celda.setBackgroundColor(BaseColor.WHITE);

        // bases tercera linea
        if (base[2]==0){
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
        } else {
            table.addCell(new Paragraph(String.format("%,.2f", base[2]),fontPie));
            table.addCell(new Paragraph(String.format("%,.2f", iva[2]),fontPie));
            table.addCell(new Paragraph(String.format("%,.2f",base[2]*iva[2]/100),fontPie));
            if (doc.dameTotRecargo()==0){
                table.addCell(new Paragraph(" ",fontPie));
                table.addCell(new Paragraph(" ",fontPie));
            } else {
                table.addCell(new Paragraph(String.format("%,.2f", rec[2]),fontPie));
                table.addCell(new Paragraph(String.format("%,.2f", base[2] * rec[2] / 100),fontPie));
            }
        }

        celda.setHorizontalAlignment(Element.ALIGN_LEFT);
        celda.setBackgroundColor(sombra);
        if (doc.dameTotRecargo()!=0){
            table.addCell(new Paragraph("Recargo",fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }
        celda.setHorizontalAlignment(Element.ALIGN_RIGHT);
        celda.setBackgroundColor(BaseColor.WHITE);
        if (doc.dameTotRecargo()!=0){
            table.addCell(new Paragraph(String.format("%,.2f", doc.dameTotRecargo()),fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }

        // The bottom border applies to the last slot row, closing the summary box.
        celda.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);

        // cuarta linea de los descuentos si hay descuento e importe de descuentos
        if (doc.dameTotBruto()>doc.dameTotBase()){
            table.addCell(new Paragraph(String.format("%,.2f", doc.dameTotBruto()-doc.dameTotBase()),fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }

        if (base[3]==0){
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
        } else {
            table.addCell(new Paragraph(String.format("%,.2f", base[3]),fontPie));
            table.addCell(new Paragraph(String.format("%,.2f", iva[3]),fontPie));
            table.addCell(new Paragraph(String.format("%,.2f", base[3] * iva[3] / 100),fontPie));
            if (doc.dameTotRecargo()==0){
                table.addCell(new Paragraph(" ",fontPie));
                table.addCell(new Paragraph(" ",fontPie));
            } else {
                table.addCell(new Paragraph(String.format("%,.2f", rec[3]),fontPie));
                table.addCell(new Paragraph(String.format("%,.2f", base[3] * rec[3] / 100),fontPie));
            }
        }

        celda.setHorizontalAlignment(Element.ALIGN_LEFT);
        celda.setBackgroundColor(sombra);
        // linea IRPF si la hay
        if (doc.dameTotIrpf()!=0){
            table.addCell(new Paragraph("I.R.P.F",fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }
        celda.setHorizontalAlignment(Element.ALIGN_RIGHT);
        celda.setBackgroundColor(BaseColor.WHITE);
        if (doc.dameTotIrpf()!=0){
            // IRPF is printed negated as a deduction: a total of 15 shows as "-15.00".
            table.addCell(new Paragraph(String.format("%,.2f", -doc.dameTotIrpf()),fontPie));
        } else {
            table.addCell(new Paragraph(" ",fontPie));
        }

        //--generar celdas combinadas
        celda.setColspan(6);
        celda.setBorder(Rectangle.NO_BORDER);
        table.addCell(new Paragraph(" ",fontPie));

        //--generar importe
        celda.setColspan(1);
        celda.setBorder(Rectangle.BOX);
        celda.setBackgroundColor(sombra);
        table.addCell(new Paragraph("Importe",fontPie));
        table.addCell(new Paragraph(String.format("%,.2f", doc.Importe),fontPie));

        celda.setHorizontalAlignment(Element.ALIGN_LEFT);
        celda.setBackgroundColor(sombra);

        //--agregar table al documento
        document.add(table);

        // ==============================================================
        // tabla para nota o forma de pago

        //--crear table
        table=new PdfPTable(1);
        table.setWidths(new int[]{1});
        table.setTotalWidth(ancho);
        table.setLockedWidth(true);

        celda=table.getDefaultCell();
        celda.setFixedHeight(17);
        celda.setBorder(Rectangle.NO_BORDER);
        celda.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Only classes 4 and below list payments; the else branch prints three blank rows.
        if (doc.getClasedoc()<= 4){

            db = app.BaseDatos(vContext);

            // a ver si es pedido,albaran/factura y cobrado o no
            Cursor c;
            Integer idoclib=0;
            // Below class 4, payments belong to a later document whose note mentions this one.
            // GLOB is case-sensitive, so both sides are uppercased. With serie A and numero 1,
            // "*ALBARAN*A-1" matches a note ending in A-1, and the second pattern allows a
            // non-digit after it, so A-12 does not match. Only the first match is used; idoclib
            // stays 0 if none.
            if (doc.getClasedoc()<4) {
                String donde;
                if (doc.getClasedoc() == 2) {
                    donde = "PEDIDO";
                } else {
                    donde = "ALBARAN";
                }
                String patron="*"+donde+"*"+doc.serie+"-"+Integer.toString(doc.numero);
                c=db.rawQuery("select id_documento from Documentos where upper(nota) glob upper(?) or upper(nota) glob upper(?)",
                        new String[]{patron, patron+"[^0-9]*"});
                if (c.moveToFirst()) {
                    idoclib = c.getInt(0);
                }
                c.close();
                c=db.rawQuery("select id_clase_doc,importe,fecha from PagosDoc p " +
                        " left join entidades ori on (ori.id_entidad=p.id_ent_ori)" +
                        " left join entidades des on (des.id_entidad=p.id_ent_des)" +
                        " left join entidades age on (age.id_entidad=p.id_ent_age)" +
                        "where id_doc_lib="+idoclib.toString()+" order by fecha,id_doc",null);
            } else {
                // Class 4 reads the payments recorded against its own iddoc.
                c=db.rawQuery("select id_clase_doc,importe,fecha from PagosDoc where id_doc_lib="+Integer.toString(doc.iddoc),null);
            }
            if (c.getCount()>0){
                String s;
                if (doc.getClasedoc()<4){
                    s="Entrega a cta: ";
                } else {
                    s="Forma de pago: ";
                }
                Double importe=0.0;
                for(int i=0;i<c.getCount();i++){
                    c.moveToPosition(i);
                    // Payment classes 10 to 13 print as cash, card, transfer and cheque; other
                    // classes are neither printed nor added to importe.
                    if (c.getInt(0)==10){
                        s=s+app.Fecddmmaa(vContext,c.getString(2), 2)+" Metálico "+String.format("%,.2f", c.getDouble(1))+" |";
                        importe=importe+c.getDouble(1);
                    } else if (c.getInt(0)==11){
                        s=s+app.Fecddmmaa(vContext,c.getString(2), 2)+" Tarjeta "+String.format("%,.2f", c.getDouble(1))+" |";
                        importe=importe+c.getDouble(1);
                    } else if (c.getInt(0)==12){
                        s=s+app.Fecddmmaa(vContext,c.getString(2), 2)+" Transferencia "+String.format("%,.2f", c.getDouble(1))+" |";
                        importe=importe+c.getDouble(1);
                    } else if (c.getInt(0)==13){
                        s=s+app.Fecddmmaa(vContext,c.getString(2), 2)+" Talón/cheque "+String.format("%,.2f", c.getDouble(1))+" |";
                        importe=importe+c.getDouble(1);
                    }
                }
                // Amount still due is the document total minus the listed payments, e.g. 100.00
                // minus 30.00 gives 70.00.
                if (doc.getClasedoc()<4){ // falta por liquidar solamente albarán factura
                    s=s+" resta por pagar: "+String.format("%,.2f", doc.Importe-importe);
                }
                // Text longer than 94 characters is split, the first 94 on one row and the rest on
                // the next.
                if (s.length()<94) {
                    table.addCell(new Paragraph(s,fontPie));
                    table.addCell(new Paragraph(" ",fontPie));
                } else {
                    table.addCell(new Paragraph(s.substring(0,94),fontPie));
                    table.addCell(new Paragraph(s.substring(94),fontPie));
                }
                // Each path fills three rows, so the note row, when present, always lands in the
                // same place.
                table.addCell(new Paragraph(" ",fontPie));
            } else {
                table.addCell(new Paragraph(" ",fontPie));
                table.addCell(new Paragraph(" ",fontPie));
                table.addCell(new Paragraph(" ",fontPie));
            }

        }    else {
            db = app.BaseDatos(vContext);
            Cursor c=db.rawQuery("select id_doc,id_clase_doc, id_ent_ori, id_ent_des, id_ent_age, fecha,fecha_doc,importe,importe_liberado,numero_doc,nota,iban, " +
                    "(ori.codigo||' - '||ori.nombre) as entori, (des.codigo||' - '||des.nombre) as entdes, " +
                    "(age.codigo||' - '||age.nombre) as entage from PagosDoc p " +
                    " left join entidades ori on (ori.id_entidad=p.id_ent_ori)" +
                    " left join entidades des on (des.id_entidad=p.id_ent_des)" +
                    " left join entidades age on (age.id_entidad=p.id_ent_age)" +
                    "where id_doc_lib="+Integer.toString(doc.iddoc)+" order by fecha,id_doc",null);
            new MiCursor(c);
            while (c.moveToNext()){
            }
            c.close();
            // no ponemos de momento nada
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
            table.addCell(new Paragraph(" ",fontPie));
        }

        // ponemos la nota si hay
        if (doc.nota!=null){
           table.addCell(new Paragraph("Nota: "+doc.nota,fontPie));
        }

        //--agregar table al documento
        document.add(table);

    }



    /**
     * Stores header values in cab; they must be set before the next page starts for the header to
     * show them.
     */
    public void setDatosDoc(String fecha,String tipodoc,String numdoc){
        cab.fecha=fecha;
        cab.tipodoc=tipodoc;
        cab.numdoc=numdoc;
    }

    /** Esto es para la cabecera que se repite en cada página */

    public void setDatosEmp(String empNomcomer,String empNombre,
                            String empCif, String empDomi, String empPobla,
                            String empProv, String empTlf, String empOtros){
        // The constructor passes the Config phone as empTlf and the Config email as empOtros.
        cab.empNomcomer=empNomcomer;cab.empNombre=empNombre;
        cab.empCif=empCif;cab.empDomi=empDomi;
        cab.empPobla=empPobla;cab.empProv=empProv;
        cab.empTlf=empTlf;cab.empOtros=empOtros;
    }

    public void setDatosCli(String cliNomcomer,String cliNombre,
                            String cliCif, String cliDomi, String cliPobla,
                            String cliProv, String cliOtros,String clicod){
        // The constructor passes an empty cliOtros and the party's code as clicod.
        cab.cliNomcomer=cliNomcomer;cab.cliNombre=cliNombre;
        cab.cliCif=cliCif;cab.cliDomi=cliDomi;
        cab.cliPobla=cliPobla; cab.cliProv= cliProv;
        cab.cliOtros=cliOtros;cab.clicod=clicod;
    }


}
