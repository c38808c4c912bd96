/*
 * Part of the stand-in web service (see Servidor): the pages of the Informes area.
 */
package servicioweb;

class Informes {
    static void registrar(Servidor s) {
    }
}
