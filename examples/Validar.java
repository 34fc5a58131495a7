/*
 * Runs ValidadorEfactura.validarContaEsquema on every command-line path, passing null as the
 * second argument, and prints each path with its boolean result.
 */
import dranovel.ValidadorEfactura;

import java.io.File;

/**
 * Ejemplo: valida importes y esquema de cada fichero Facturae indicado y escribe el resultado.
 */
public class Validar {

    /**
     * @param args Rutas de los ficheros a validar.
     */
    public static void main(String[] args) {
        ValidadorEfactura validador = new ValidadorEfactura();
        for (String ruta : args) {
            System.out.println(ruta + ": " + validador.validarContaEsquema(new File(ruta), null));
        }
    }
}
