/*
 * Stand-in for ValidatorUtil of the outside Facturae library, which no registry reached here
 * serves. It holds only the members that dranovel.ValidadorEfactura calls, and validates with the
 * JDK's javax.xml.validation against the stand-in schema Facturae.xsd beside it on the classpath.
 */
package es.mityc.facturae.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Valida ficheros Facturae contra el esquema de su versión.
 */
public final class ValidatorUtil {

    private static final Map<String, String> ESPACIOS_NOMBRES = Map.of(
            "3.0", "http://www.facturae.es/Facturae/2007/v3.0/Facturae",
            "3.1", "http://www.facturae.es/Facturae/2007/v3.1/Facturae",
            "3.2", "http://www.facturae.es/Facturae/2009/v3.2/Facturae");

    private static ValidatorUtil instancia;

    private final Map<String, Schema> esquemas = new HashMap<>();

    private ValidatorUtil() {
    }

    /**
     * Devuelve la instancia compartida.
     *
     * @return ValidatorUtil La única instancia.
     */
    public static synchronized ValidatorUtil getInstance() {
        if (instancia == null) {
            instancia = new ValidatorUtil();
        }
        return instancia;
    }

    /**
     * Descarta los esquemas cargados, de modo que la siguiente validación los carga de nuevo.
     */
    public static synchronized void reload() {
        instancia = null;
    }

    /**
     * Valida un fichero contra el esquema de una versión de Facturae.
     *
     * @param fichero Fichero a validar
     * @param version Versión de Facturae: 3.0, 3.1 o 3.2
     * @return boolean true si el fichero cumple el esquema; false si la versión no es conocida.
     * @throws SAXException Si el fichero no se puede leer como XML o no cumple el esquema, con el motivo.
     * @throws IOException Si el fichero no se puede leer.
     */
    public boolean validate(File fichero, String version) throws SAXException, IOException {
        Schema esquema = cargarEsquema(version);
        if (esquema == null) {
            return false;
        }
        Validator validador = esquema.newValidator();
        // Ningún DTD externo se carga: el esquema es el del classpath.
        validador.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validador.validate(new StreamSource(fichero));
        return true;
    }

    private synchronized Schema cargarEsquema(String version) throws SAXException, IOException {
        String espacioNombres = ESPACIOS_NOMBRES.get(version);
        if (espacioNombres == null) {
            return null;
        }
        Schema esquema = esquemas.get(version);
        if (esquema == null) {
            String texto;
            try (InputStream entrada = ValidatorUtil.class.getResourceAsStream("Facturae.xsd")) {
                texto = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
            }
            texto = texto.replace("urn:espacio-de-nombres", espacioNombres);
            SchemaFactory fabrica = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            esquema = fabrica.newSchema(new StreamSource(new StringReader(texto)));
            esquemas.put(version, esquema);
        }
        return esquema;
    }
}
