/*
 * Part of the stand-in web service (see Servidor): the pages of the Documentos area.
 */
package servicioweb;

class Documentos {
    static void registrar(Servidor s) {
    }
}
