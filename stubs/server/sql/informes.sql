-- Store of the stand-in web service, area Informes (treasury and reports): the follow-up of client
-- calls that lissegcli.php lists. Loaded after demo.sql.

-- One row per call to a client: when, how many minutes and what was said.
create table seguimiento_cli (id int auto_increment primary key, idcliente int, fecha date, tiempo int,
  detalle varchar(500));
insert into seguimiento_cli (idcliente, fecha, tiempo, detalle) values
  (101, current_date, 10, 'Pide precio del aceite'),
  (102, current_date, 25, 'Revisión de pedido semanal'),
  (101, dateadd('day', -1, current_date), 5, 'No contesta');
