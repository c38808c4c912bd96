-- Store of the stand-in web service, Clientes area (see servicioweb.Clientes): the names the
-- accounts and statements give each document and payment class, and the table prints that
-- impmesa.php records instead of printing.
create table clases_doc (clase int primary key, nombre varchar(30));
insert into clases_doc values (1, 'PRESUPUESTO'), (2, 'PEDIDO'), (3, 'ALBARAN'), (4, 'FACTURA'), (6, 'PEDIDO'),
  (7, 'ALBARAN'), (8, 'FACTURA'), (10, 'COBRO METALICO'), (11, 'COBRO TARJETA'), (12, 'COBRO TRANSFERENCIA'),
  (13, 'COBRO TALON'), (22, 'PAGO METALICO'), (23, 'PAGO TARJETA'), (24, 'PAGO TRANSFERENCIA'), (25, 'PAGO TALON'),
  (33, 'FACTURA GASTOS'), (34, 'FACTURA INVERSION'), (56, 'ANTICIPO'), (69, 'MESA');
create table impresiones_mesa (id int auto_increment primary key, mesa int, id_documento int, importe double,
  impreso timestamp default current_timestamp);
