-- Store of the stand-in web service (see servicioweb.Servidor): the company's tables in their
-- plainest form, with a small demo company. Later files (articulos.sql, clientes.sql, ...) add
-- their own tables and rows. Statements end with ";" at the end of a line.

create table empleados (id int primary key, password varchar(40), privilegios varchar(43), idemp int, nombre varchar(60));
insert into empleados values (1, '1234', 'STTSN11 1 1 1   1  TSSNS        1  NNNNNS01', 10, 'VENDEDOR DEMO');

create table empresa (idempre int primary key, empresa varchar(80), nombre_comercial varchar(80), cif varchar(20),
  domicilio varchar(80), poblacion varchar(60), cod_postal varchar(10), provincia varchar(40), telefono varchar(20),
  mail varchar(60), decartiva int, decart int, deccant int, decpor int, redondeo int, cifra_redondeo double,
  tipo_redondeo int, sobre_redondeo int, ver_tarifa_como_dto int, ver_ofertas_como_dto int, ver_cond_esp_como_dto int,
  iva_articulos double, ventasivainc int, logotic clob);
insert into empresa values (1, 'DEMO DISTRIBUCIONES SL', 'DEMO', 'B-00000001', 'C/ Mayor 1', 'Almería', '04001',
  'Almería', '950000000', 'demo@demo.example', 2, 2, 2, 2, 0, 0.01, 0, 0, 0, 0, 0, 21, 0,
  'iVBORw0KGgoAAAANSUhEUgAAACAAAAAQCAAAAABSayKFAAAAGUlEQVR42mP4TwAwEKGAAQ8YVUBfBRTGJgDXHK9R39PMtQAAAABJRU5ErkJggg==');

-- Groups of entities (clase 4: clients) and of articles; comments and ingredients for kitchen lines.
create table grupos_ent (id_grupo int primary key, grupo varchar(60), id_padre int, clase int);
insert into grupos_ent values (1, 'HOSTELERIA', null, 4), (2, 'BARES', 1, 4), (3, 'TIENDAS', null, 4);
create table grupos_art (id_grupo int primary key, grupo varchar(60), id_padre int);
insert into grupos_art values (1, 'BEBIDAS', null), (2, 'REFRESCOS', 1), (3, 'ALIMENTACION', null);
create table comentarios (comentario varchar(60));
insert into comentarios values ('SIN HIELO'), ('POCO HECHO');
create table ingredientes (ingrediente varchar(60));
insert into ingredientes values ('TOMATE'), ('QUESO');

create table clientes (idcliente int auto_increment primary key, codcli int unique, nombre varchar(80),
  nombre_comer varchar(80), nif varchar(20), domicilio varchar(80), poblacion varchar(60), cp varchar(10),
  provincia varchar(40), telefono varchar(20), movil varchar(20), email varchar(60), contacto varchar(60), idage int,
  iban varchar(34), aviso varchar(200), fec_aviso date, bloqueado int default 0, tarifa int default 1,
  descuento double default 0, notas varchar(500), recargo int default 0, exento_iva int default 0,
  irpf double default 0, aplicarf9 int default 0, grupof9 int default 0, riesgo double default 0,
  modi timestamp default current_timestamp);
alter table clientes alter column idcliente restart with 1000;
insert into clientes (idcliente, codcli, nombre, nombre_comer, nif, domicilio, poblacion, cp, provincia, telefono,
  movil, email, contacto, idage, tarifa, descuento) values
  (100, 0, 'CLIENTE CONTADO', 'CONTADO', '', '', '', '', '', '', '', '', '', 10, 1, 0),
  (101, 1, 'BAR LA PLAZA SL', 'BAR LA PLAZA', 'B-11111111', 'Plaza Nueva 3', 'Almería', '04002', 'Almería',
   '950111111', '600111111', 'plaza@bar.example', 'Juan', 10, 1, 0),
  (102, 2, 'SUPERMERCADOS SOL SA', 'SUPER SOL', 'A-22222222', 'Av. del Mar 20', 'Roquetas', '04740', 'Almería',
   '950222222', '600222222', 'compras@sol.example', 'Ana', 10, 2, 5);
create table entidades_grupos (id_entidad int, id_grupo int, orden int, primary key (id_entidad, id_grupo));
insert into entidades_grupos values (101, 2, 1), (102, 3, 1);

create table articulos (id_articulo int auto_increment primary key, codigo varchar(20) unique, descripcion varchar(80),
  comentario varchar(200), codfab varchar(30), pvp double default 0, costo double default 0, iva double default 21,
  largo double default 0, ancho double default 0, grueso double default 0, minimo double default 0,
  desc_euro double default 0, dto1 double default 0, dto2 double default 0, comision double default 0,
  costobruto double default 0, costodto1 double default 0, costodto2 double default 0, tipo int default 0,
  tipo_unidad int default 0, multiplo_l int default 0, multiplo_a int default 0, borrado int default 0,
  notas varchar(500), foto clob, modi timestamp default current_timestamp);
alter table articulos alter column id_articulo restart with 1000;
insert into articulos (id_articulo, codigo, descripcion, codfab, pvp, costo, iva, costobruto) values
  (1, 'COLA33', 'REFRESCO COLA LATA 33CL', 'F-COLA', 1.00, 0.40, 10, 0.45),
  (2, 'AGUA50', 'AGUA MINERAL 50CL', 'F-AGUA', 0.50, 0.15, 10, 0.15),
  (3, 'ACEITE1', 'ACEITE OLIVA VIRGEN 1L', 'F-ACE', 6.00, 4.00, 10, 4.20);
create table articulos_grupos (id_articulo int, id_grupo int, primary key (id_articulo, id_grupo));
insert into articulos_grupos values (1, 2), (2, 2), (3, 3);
create table variedades (id_variedad int primary key, id_articulo int, variedad varchar(60), modi timestamp default current_timestamp);
create table iva_recargo (iva double, recargo double);
insert into iva_recargo values (21, 5.2), (10, 1.4), (4, 0.5);
create table tarifas (num_tarifa int primary key, sobre_costo int, descuento double, descripcion varchar(60),
  redondeo int, cifra_redondeo double, tipo_redondeo int, sobre_redondeo int, modi timestamp default current_timestamp);
insert into tarifas values (1, 0, 0, 'PVP', 0, 0.01, 0, 0, current_timestamp), (2, 1, 50, 'COSTO + 50%', 0, 0.01, 0, 0, current_timestamp);
create table tarifaslin (num_tarifa int, id_articulo int, id_variedad int, id_grupo_articulo int, dto_euros double,
  dto1 double, dto2 double, pvp double, sobre_costo int, cantidad_activacion double default 0,
  modi timestamp default current_timestamp);
insert into tarifaslin (num_tarifa, id_articulo, dto_euros, dto1, dto2, pvp, sobre_costo, cantidad_activacion) values
  (1, 3, 0, 10, 0, 0, 0, 0);
create table condcli (id_cliente int, id_grupo_cliente int, id_articulo int, id_variedad int, id_grupo_articulo int,
  dto_euros double, dto1 double, dto2 double, pvp double, sobre_costo int, cantidad_activacion double default 0,
  modi timestamp default current_timestamp);
insert into condcli (id_cliente, id_articulo, dto_euros, dto1, dto2, pvp, sobre_costo, cantidad_activacion) values
  (101, 2, 0, 0, 0, 0.40, 0, 0);
create table ofertas (fecha_inicio date, fecha_fin date, id_cliente int, id_grupo_cliente int, id_articulo int,
  id_variedad int, id_grupo_articulo int, dto_euros double, dto1 double, dto2 double, pvp double, sobre_costo int,
  cantidad_activacion double default 0, modi timestamp default current_timestamp);

-- Entities the documents use: 1 warehouses, 5 cash boxes, 7 current accounts.
create table entidades (id_entidad int primary key, id_clase_entidad int, codigo int, nombre varchar(60));
insert into entidades values (1, 1, 1, 'ALMACEN CENTRAL'), (2, 1, 2, 'FURGONETA'), (5, 5, 1, 'CAJA TIENDA'),
  (7, 7, 1, 'BANCO DEMO');
create table contadores (empresa int, ano int, clase int, serie varchar(5), numero int);
insert into contadores select 1, extract(year from current_date), x, '1', 1 from system_range(1, 4);

create table proveedores (idprov int auto_increment primary key, codpro int unique, nombre varchar(80),
  nombre_comer varchar(80), cif varchar(20), domicilio varchar(80), poblacion varchar(60), cp varchar(10),
  provincia varchar(40), telefono varchar(20), movil varchar(20), email varchar(60), contacto varchar(60),
  iban varchar(34), notas varchar(500), esproveedor int default 1, modi timestamp default current_timestamp);
insert into proveedores (idprov, codpro, nombre, nombre_comer, cif, domicilio, poblacion, cp, provincia, telefono,
  email, esproveedor) values
  (201, 1, 'BEBIDAS DEL SUR SL', 'BEBISUR', 'B-33333333', 'Pol. Ind. 5', 'Almería', '04009', 'Almería',
   '950333333', 'pedidos@bebisur.example', 1),
  (202, 2, 'TRANSPORTES RAPIDOS SL', 'TRANSRAP', 'B-44444444', 'C/ Puerto 8', 'Almería', '04002', 'Almería',
   '950444444', 'info@transrap.example', 0);

-- Documents, lines and payments as the app uploads them (totals are worked out from the lines).
create table documentos (id_documento int auto_increment primary key, empresa int, ano int, id_clase_documento int,
  id_entidad_origen int, id_entidad_destino int, id_agente int, serie varchar(5), numero int, fecha date,
  numero_doc varchar(30), fecha_doc varchar(20), descuento double default 0, importe_liberado double, exento_iva int default 0,
  nota varchar(500), recargo int default 0, base_exenta_irpf double default 0, irpf double default 0,
  suborden varchar(20), modi timestamp default current_timestamp);
alter table documentos alter column id_documento restart with 1000;
create table lineasdoc (id_lineasdoc int auto_increment primary key, id_documento int, id_clasedoc int, empresa int,
  orden_en_doc int, id_articulo int, tipo_item int, descripcion varchar(200), bruto double, dto_euro double, dto1 double,
  dto2 double, neto double, cantidad double, importe double, iva double, id_agente int, id_entidad_destino int,
  cantidad_liberado double, id_doc_libera int, id_lineadoc_libera int, imprimible int, deducible int,
  variedad varchar(60), ncantidad double, tipo_unidad int, num_piezas int, largo double, ancho double, grueso double,
  minimo double, multiplo_l int, multiplo_a int, stopacocina int, paquete varchar(12), mesa int);
alter table lineasdoc alter column id_lineasdoc restart with 1000;
create table pagosdoc (id int auto_increment primary key, id_doc int, id_clase_doc int, id_ent_ori int, id_ent_des int,
  id_doc_lib int, id_ent_age int, fecha varchar(20), fecha_doc varchar(20), importe double, numero_doc varchar(30));
create table paquetes_mesa (paquete varchar(12), mesa int, impreso timestamp default current_timestamp);
-- Document totals from their lines, as the app works them out: base, VAT, surcharge at the rate of iva_recargo
-- when the document carries it, IRPF on the base less its exempt part, and the total base + VAT + surcharge - IRPF
-- (TIPO_ITEM 10+ lines carry VAT in their price).
create view doc_totales as select id_documento, base, cuota_iva, recargo, irpf, base + cuota_iva + recargo - irpf importe
  from (select d.id_documento, round(coalesce(sum(l.base), 0), 2) base, round(coalesce(sum(l.cuota_iva), 0), 2) cuota_iva,
    case when d.recargo = 1 then round(coalesce(sum(l.base * r.recargo / 100), 0), 2) else 0 end recargo,
    round((coalesce(sum(l.base), 0) - coalesce(d.base_exenta_irpf, 0)) * coalesce(d.irpf, 0) / 100, 2) irpf
  from documentos d left join (select id_documento, iva,
    case when tipo_item >= 10 then importe / (1 + iva / 100) else importe end base,
    case when tipo_item >= 10 then importe - importe / (1 + iva / 100) else importe * iva / 100 end cuota_iva
    from lineasdoc) l on l.id_documento = d.id_documento left join iva_recargo r on r.iva = l.iva
  group by d.id_documento, d.recargo, d.base_exenta_irpf, d.irpf) t;
-- What each client owes: its sales invoices (class 4) less the payments made against them.
create view deuda_cli as select c.idcliente,
  (select coalesce(sum(t.importe), 0) from documentos d join doc_totales t on t.id_documento = d.id_documento
     where d.id_clase_documento = 4 and d.id_entidad_destino = c.idcliente)
  - (select coalesce(sum(g.importe), 0) from pagosdoc g join documentos d on d.id_documento = g.id_doc_lib
     where d.id_clase_documento = 4 and d.id_entidad_destino = c.idcliente) deuda
  from clientes c;
