-- Store of the stand-in web service, area Informes (treasury and reports): the follow-up of client
-- calls that lissegcli.php lists, and the invoice-book figures of each document (base, VAT,
-- surcharge, IRPF) that lisfaccompras.php and lisfacventas.php show. Loaded after demo.sql.

-- One row per call to a client: when, how many minutes and what was said.
create table seguimiento_cli (id int auto_increment primary key, idcliente int, fecha date, tiempo int,
  detalle varchar(500));
insert into seguimiento_cli (idcliente, fecha, tiempo, detalle) values
  (101, current_date, 10, 'Pide precio del aceite'),
  (102, current_date, 25, 'Revisión de pedido semanal'),
  (101, dateadd('day', -1, current_date), 5, 'No contesta');

-- Invoice-book figures per document, from its lines (doc_totales) and its header: surcharge at the
-- rate of iva_recargo when the document carries it, IRPF on the base less its exempt part.
create view doc_libro as select d.id_documento, round(t.base, 2) base, round(t.cuota_iva, 2) cuota_iva,
  case when d.recargo = 1 then round((select coalesce(sum(case when l.tipo_item >= 10 then l.importe / (1 + l.iva / 100)
    else l.importe end * r.recargo / 100), 0) from lineasdoc l join iva_recargo r on r.iva = l.iva
    where l.id_documento = d.id_documento), 2) else 0 end recargo,
  round((t.base - coalesce(d.base_exenta_irpf, 0)) * coalesce(d.irpf, 0) / 100, 2) irpf
  from documentos d join doc_totales t on t.id_documento = d.id_documento;
