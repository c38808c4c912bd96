/*
 * Part of the stand-in web service (see Servidor): the pages of the Clientes area.
 */
package servicioweb;

class Clientes {
    static void registrar(Servidor s) {
    }
}
