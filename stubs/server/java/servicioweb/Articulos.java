/*
 * Part of the stand-in web service (see Servidor): the pages of the Articulos area.
 */
package servicioweb;

class Articulos {
    static void registrar(Servidor s) {
    }
}
