-- Store of the stand-in web service (see servicioweb.Servidor): articles, stock and
-- digitised documents. Statements end with ";" at the end of a line.

-- Opening stock of an article in a warehouse (entidades class 1), before any inventory document
-- (class 40) moves it: INVEN_FIJ sets the count, INVEN_ADDHOY / INVEN_ADDAYER add to it.
create table stock_inicial (id_articulo int, id_almacen int, cantidad double, primary key (id_articulo, id_almacen));
insert into stock_inicial values (1, 1, 120), (1, 2, 24), (2, 1, 200), (3, 1, 30);

-- Digitised documents linked to an article (tipoenlace 0) or a client (1); the file itself is in
-- docsdigi_pdf, as the app sent it (Base64 text).
create table docsdigi_pdf (idpdf int auto_increment primary key, archivo clob, nombrefile varchar(300));
create table docsdigi (iddoc int auto_increment primary key, idpdf int, tipoenlace int, ident int, fecha date,
  ext varchar(10), nombre varchar(200));
insert into docsdigi_pdf (idpdf, archivo, nombrefile) values (1, 'RklDSEEgVEVDTklDQSBBQ0VJVEUgT0xJVkEgMUwK', 'ficha.txt');
insert into docsdigi (iddoc, idpdf, tipoenlace, ident, fecha, ext, nombre) values (1, 1, 0, 3, '2024-03-01', 'txt', 'FICHA TECNICA');
alter table docsdigi_pdf alter column idpdf restart with 100;
alter table docsdigi alter column iddoc restart with 100;
