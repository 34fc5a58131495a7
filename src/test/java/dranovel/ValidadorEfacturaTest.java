/*
 * Tests ValidadorEfactura against one sample invoice, src/test/resources/factura.xml, which each
 * test alters through plain text replacements. factura applies the replacement pairs. valida
 * parses the result with DOM and hands it to valid with the 3.2 namespace. falla expects valid to
 * throw an exception whose message starts with a given prefix. fichero writes the altered invoice
 * into a temporary folder for the file-based methods validarEsquema and validarContaEsquema,
 * including the batch overload that renames files.
 */
package dranovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ValidadorEfacturaTest {

    /**
     * Passed as valid's namespace argument; it is the same URI the ValidatorUtil stub maps to
     * version 3.2.
     */
    private static final String ESPACIO_32 = "http://www.facturae.es/Facturae/2009/v3.2/Facturae";

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files
     * written by fichero and the renames done by the batch test do not leak into other tests.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * JUnit 4 creates a new test-class instance for every test method, so each test gets its own
     * validator through this field.
     */
    private final ValidadorEfactura validador = new ValidadorEfactura();

    /** La factura de ejemplo con cada par (de, a) sustituido en su primera aparición. */
    private static String factura(String... cambios) throws Exception {
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        String texto = new String(Files.readAllBytes(Paths.get("src/test/resources/factura.xml")), StandardCharsets.UTF_8);
        // Pairs are read two at a time: cambios[i] is the text to find and cambios[i + 1] its
        // replacement. Each pair works on the text left by the earlier ones, so repeating the same
        // search text hits successive occurrences, as the three "<TotalAmount>95.40" pairs in
        // totalesDelLote do.
        for (int i = 0; i < cambios.length; i += 2) {
            int pos = texto.indexOf(cambios[i]);
            // A search text missing from the sample fails here with "no aparece", so an edited
            // factura.xml cannot quietly turn a failure test into one that checks an unchanged
            // invoice.
            assertTrue("no aparece: " + cambios[i], pos >= 0);
            // Only the first occurrence is replaced; for example "<Modality>I" becomes
            // "<Modality>L" and the rest of the text is kept.
            texto = texto.substring(0, pos) + cambios[i + 1] + texto.substring(pos + cambios[i].length());
        }
        return texto;
    }

    /**
     * The default DocumentBuilderFactory is not namespace aware, so valid receives a DOM built
     * without namespace processing.
     */
    private void valida(String... cambios) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(factura(cambios).getBytes(StandardCharsets.UTF_8)));
        validador.valid(doc, ESPACIO_32);
    }

    /**
     * fail throws AssertionError, which is an Error and not an Exception, so the catch below does
     * not swallow it and the test fails when valid accepts the invoice.
     */
    private void falla(String inicioMensaje, String... cambios) throws Exception {
        try {
            valida(cambios);
            fail("se esperaba: " + inicioMensaje);
        } catch (Exception ex) {
            // A null message fails the assertion too; the assertion message shows the actual text
            // for comparison.
            assertTrue(ex.getMessage(), ex.getMessage() != null && ex.getMessage().startsWith(inicioMensaje));
        }
    }

    /**
     * nombre may include a subfolder, as in "lote_G0_/a_G0_.xml", and mkdirs creates that folder
     * before the write.
     */
    private File fichero(String nombre, String... cambios) throws Exception {
        File f = new File(carpeta.getRoot(), nombre);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), factura(cambios).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    // Los cuatro trabajos

    @Test
    public void validAceptaFacturaCoherente() throws Exception {
        // The unchanged sample must pass every rule, so each failure test below, which changes one
        // thing, pins its message to a single rule.
        valida();
    }

    @Test
    public void validarEsquemaSegunVersionYEstructura() throws Exception {
        // The same file is expected to be true for 3.2 and false for 3.1.
        File buena = fichero("buena.xml");
        assertTrue(validador.validarEsquema(buena, "3.2"));
        assertFalse(validador.validarEsquema(buena, "3.1"));
        // Replacing "<Parties>" with "<!--" and "</Parties>" with "-->" turns the whole Parties
        // element into an XML comment. The file stays well formed but lacks Parties, and the
        // expected result is false, not an exception.
        assertFalse(validador.validarEsquema(fichero("sinPartes.xml", "<Parties>", "<!--", "</Parties>", "-->"), "3.2"));
    }

    @Test
    public void validarContaEsquemaDeUnFichero() throws Exception {
        assertTrue(validador.validarContaEsquema(fichero("buena.xml"), null));
        // InvoiceTotal raised by one cent passes the schema but breaks the amounts, and is
        // expected to give false.
        assertFalse(validador.validarContaEsquema(fichero("mala.xml", "<InvoiceTotal>95.40", "<InvoiceTotal>95.41"), null));
        // La raiz puede llevar otro prefijo.
        assertTrue(validador.validarContaEsquema(fichero("ns2.xml", "fe:Facturae xmlns:fe", "ns2:Facturae xmlns:ns2", "</fe:Facturae>", "</ns2:Facturae>"), null));
    }

    /**
     * The three files, in order without Parties, with a wrong total, and unchanged, are expected
     * to end as _G1_, _G2_ and _G3_, while the folder keeps _G0_.
     */
    @Test
    public void validarContaEsquemaDeUnLoteRenombra() throws Exception {
        // Solo cambia el nombre del fichero, no el de su carpeta.
        validador.validarContaEsquema(new File[] {
            fichero("lote_G0_/a_G0_.xml", "<Parties>", "<!--", "</Parties>", "-->"),
            fichero("lote_G0_/b_G0_.xml", "<InvoiceTotal>95.40", "<InvoiceTotal>95.41"),
            fichero("lote_G0_/c_G0_.xml")});
        // File.list gives names in no set order, hence the sort; the exact list also proves the
        // old names are gone.
        String[] nombres = new File(carpeta.getRoot(), "lote_G0_").list();
        Arrays.sort(nombres);
        assertEquals(Arrays.asList("a_G1_.xml", "b_G2_.xml", "c_G3_.xml"), Arrays.asList(nombres));
    }

    // Reglas de valid

    @Test
    public void numeroDeFacturasSegunModalidad() throws Exception {
        falla("La modalidad es I pero", "<InvoicesCount>1", "<InvoicesCount>2");
        falla("La modalidad es L pero", "<Modality>I", "<Modality>L");
        falla("El contador de facturas no coincide", "<Modality>I", "<Modality>L", "<InvoicesCount>1", "<InvoicesCount>2");
    }

    @Test
    public void emisorTerceroSinDatosDelTercero() throws Exception {
        // The sample has no third-party data, so switching the issuer type from EM to TE alone
        // must fail.
        falla("El tipo de emisor es TE pero", "<InvoiceIssuerType>EM", "<InvoiceIssuerType>TE");
    }

    @Test
    public void direccionNacionalFueraDeEspana() throws Exception {
        falla("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP", "<CountryCode>ESP", "<CountryCode>FRA");
    }

    @Test
    public void codigosDeFacturaRectificativa() throws Exception {
        // OR without a Corrective node fails; adding Corrective with method 02 passes; method 01
        // with the same description fails inside the Corrective node; OC fails on its own rule.
        falla("Para las clases de factura OR y CR", "<InvoiceClass>OO", "<InvoiceClass>OR");
        String rectificativa = "<InvoiceClass>OR</InvoiceClass><Corrective><CorrectionMethod>02</CorrectionMethod>"
                + "<CorrectionMethodDescription>Rectificaci\u00f3n por diferencias</CorrectionMethodDescription></Corrective>";
        valida("<InvoiceClass>OO</InvoiceClass>", rectificativa);
        // replace changes every "02" in the string, and the only one is the CorrectionMethod
        // value.
        falla("En el nodo Rectificativa", "<InvoiceClass>OO</InvoiceClass>", rectificativa.replace("02", "01"));
        falla("Para las clases de factura OC y CC", "<InvoiceClass>OO", "<InvoiceClass>OC");
    }

    @Test
    public void importesDeLaLinea() throws Exception {
        falla("El importe del descuento 'Cliente habitual'", "<DiscountAmount>10.00", "<DiscountAmount>9.00");
        falla("El importe bruto del detalle 'Tornillos'", "<GrossAmount>90.00", "<GrossAmount>90.02");
    }

    @Test
    public void toleranciaDeUnCentimoYBandaPorLinea() throws Exception {
        // Un centimo por debajo del esperado pasa y uno por encima no.
        valida("<TotalCost>100.00", "<TotalCost>99.99");
        // Together with GrossAmount 90.02 failing in importesDeLaLinea, this fixes the allowed gap
        // on this one-line sample at exactly one cent.
        falla("CosteTotal del detalle 'Tornillos'", "<TotalCost>100.00", "<TotalCost>100.01");
        // El importe bruto admite un centimo por linea a ambos lados.
        valida("<GrossAmount>90.00", "<GrossAmount>90.01");
    }

    @Test
    public void cuotasDeImpuestosRepercutidosYRetenidos() throws Exception {
        // The output tax quota is lowered and the withheld one raised by ten cents, so both
        // directions are covered.
        falla("La cuota de ImpuestosRepercutidos del tipo de impuesto 01", "<TotalAmount>18.90", "<TotalAmount>18.80");
        falla("La cuota de ImpuestosRetenidos del tipo de impuesto 04", "<TotalAmount>13.50", "<TotalAmount>13.60");
    }

    @Test
    public void baseImponibleEspecialEnTodasLasLineas() throws Exception {
        String especial = "<SpecialTaxableBase><TotalAmount>90.00</TotalAmount></SpecialTaxableBase>"
                + "<SpecialTaxAmount><TotalAmount>18.90</TotalAmount></SpecialTaxAmount></Tax>\n                    </TaxesOutputs>\n                </InvoiceLine>";
        // Una linea con base especial la exige en el impuesto de la factura.
        falla("La base imponible especial de ImpuestosRepercutidos es obligatoria",
                "</Tax>\n                    </TaxesOutputs>\n                </InvoiceLine>", especial);
        // Y la factura no puede traerla si ninguna linea la trae.
        String impuestoEspecial = especial.substring(0, especial.indexOf("</Tax>") + 6);
        // The +6 is the length of "</Tax>", so impuestoEspecial keeps the two special elements and
        // the closing tag but drops the line's closing tags.
        falla("La base imponible especial de ImpuestosRepercutidos es obligatoria", "</Tax>", impuestoEspecial);
        // Ni puede empezar en una linea posterior a otra que no la trae.
        String linea = factura().replaceAll("(?s).*(<InvoiceLine>.*</InvoiceLine>).*", "$1");
        // The greedy (?s) pattern takes the sample's single InvoiceLine. A copy carrying the
        // special base is inserted right after the first line, and then the first "</Tax>" of the
        // text gets the special base as above. The first line lacks it while a later line has it.
        falla("La base imponible especial de ImpuestosRepercutidos es obligatoria",
                "</InvoiceLine>", "</InvoiceLine>" + linea.replace("</Tax>", impuestoEspecial), "</Tax>", impuestoEspecial);
    }

    @Test
    public void totalesDeLaFactura() throws Exception {
        // Each invoice total is changed on its own, by one or two cents, and each change must fail
        // with that total's message.
        falla("TotalImporteBruto de la factura", "<TotalGrossAmount>90.00", "<TotalGrossAmount>90.02");
        falla("TotalImporteBrutoAntesImpuestos de la factura", "<TotalGrossAmountBeforeTaxes>90.00", "<TotalGrossAmountBeforeTaxes>90.01");
        falla("Totalfactura de la factura", "<InvoiceTotal>95.40", "<InvoiceTotal>95.41");
        falla("TotalAPagar de la factura", "<TotalOutstandingAmount>95.40", "<TotalOutstandingAmount>95.39");
        falla("TotalAEjecutar de la factura", "<TotalExecutableAmount>95.40", "<TotalExecutableAmount>95.39");
    }

    @Test
    public void totalesDelLote() throws Exception {
        // The second valida sets Modality L and count 2 and inserts a copy of this Invoice right
        // after "<Invoices>". It then doubles the first three "<TotalAmount>95.40", expected to be
        // the batch totals, to 190.80, that is 95.40 × 2.
        String invoice = factura().replaceAll("(?s).*(<Invoice>.*</Invoice>).*", "$1");
        // Un lote de dos facturas iguales suma el doble.
        valida("<Modality>I", "<Modality>L", "<InvoicesCount>1", "<InvoicesCount>2", "<Invoices>", "<Invoices>" + invoice,
                "<TotalAmount>95.40", "<TotalAmount>190.80", "<TotalAmount>95.40", "<TotalAmount>190.80", "<TotalAmount>95.40", "<TotalAmount>190.80");
        // On the single-invoice sample, each batch total raised by one cent must fail with its own
        // message.
        falla("El importe total de TotalFacturas del lote", "<TotalInvoicesAmount><TotalAmount>95.40", "<TotalInvoicesAmount><TotalAmount>95.41");
        falla("El importe total de TotalAPagar del lote", "<TotalOutstandingAmount><TotalAmount>95.40", "<TotalOutstandingAmount><TotalAmount>95.41");
        falla("El importe total de TotalAEjecutar del lote", "<TotalExecutableAmount><TotalAmount>95.40", "<TotalExecutableAmount><TotalAmount>95.41");
    }

    @Test
    public void equivalenciasEnEurosDeOtraMoneda() throws Exception {
        falla("La moneda de facturaci\ufffdn no es EURO y no se ha indicado la equivalencia en euros para TotalFacturas",
                "<InvoiceCurrencyCode>EUR", "<InvoiceCurrencyCode>USD");
        // Only an InvoiceCurrencyCode directly followed by TaxCurrencyCode matches, which is a
        // different occurrence from the case above, so the expected message names the tax base
        // instead of TotalFacturas.
        falla("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la base imponible de ImpuestosRepercutidos",
                "<InvoiceCurrencyCode>EUR</InvoiceCurrencyCode><TaxCurrencyCode>", "<InvoiceCurrencyCode>USD</InvoiceCurrencyCode><TaxCurrencyCode>");
        // TaxCurrencyCode must be EUR whatever the invoice currency is.
        falla("El nodo MonedaImpuesto debe ser obligatoriamente EUR", "<TaxCurrencyCode>EUR", "<TaxCurrencyCode>USD");
    }

    @Test
    public void ficheroSinSchemaVersionDaFalse() throws Exception {
        // With SchemaVersion removed and "3.2" passed explicitly, the expected result is still
        // false, not an exception.
        assertFalse(validador.validarContaEsquema(fichero("sinVersion.xml", "<SchemaVersion>3.2</SchemaVersion>", ""), "3.2"));
    }
}
