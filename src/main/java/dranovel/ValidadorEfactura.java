/*
 * Checks Facturae electronic invoice XML for internal consistency and schema conformity, and
 * reports the outcome as a boolean or by renaming files. The valid method walks a parsed DOM once:
 * the file header, the parties, each invoice with its lines, taxes and totals, and finally the
 * batch totals. It throws an Exception with a Spanish message at the first rule that fails.
 * Amounts are rounded with redondeo and compared through two esIgual overloads. The
 * validarContaEsquema entry points parse the file, take the version from its SchemaVersion
 * element, run valid and then pass the file to ValidatorUtil for schema validation.
 */
package dranovel;

import es.mityc.facturae.utils.ValidatorUtil;

import java.io.File;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no fields: every value lives in local variables of a single call. One instance can
 * therefore check any number of documents in turn, and the same instance serves both the
 * single-file and the batch entry point.
 */
public class ValidadorEfactura {

    /**
     * Each construction calls ValidatorUtil.reload() before any validation method can run. The
     * schema checks later obtain the validator through ValidatorUtil.getInstance().
     */
    public ValidadorEfactura() {
        ValidatorUtil.reload();
    }

    /**
     * Runs every cross-field and arithmetic rule over an already parsed document and returns
     * normally only when all of them pass. A failing rule throws an Exception whose message names
     * the element and, for amounts, the expected value. A mandatory element that is absent or
     * empty surfaces as a NullPointerException from item(0) or getFirstChild(). A non-numeric
     * amount surfaces as a NumberFormatException. Both entry points catch Exception, so these also
     * count as failures.
     */
    public void valid(Document doc, String rootNS) throws Exception {
        // The root may be written with any prefix. All other lookups use getElementsByTagName
        // with unprefixed names, so those elements must appear without a prefix.
        Element raiz = doc.getDocumentElement();
        // getElementsByTagName searches all descendants, not only direct children, and item(0)
        // takes the first match in document order. This holds for every lookup in this method, so
        // a nested element that shares a name with an outer one is picked if it comes first.
        Element cabecera = (Element) raiz.getElementsByTagName("FileHeader").item(0);
        Element sujetos = (Element) raiz.getElementsByTagName("Parties").item(0);
        Element facturas = (Element) raiz.getElementsByTagName("Invoices").item(0);
        Element tercero = null;
        Element datosCesionFactoring = null;
        // Batch, SellerParty and BuyerParty are required. When one is missing, the cast of the
        // null item still succeeds, but the first method call on that variable throws a
        // NullPointerException.
        Element lote = (Element) cabecera.getElementsByTagName("Batch").item(0);
        Element emisor = (Element) sujetos.getElementsByTagName("SellerParty").item(0);
        Element receptor = (Element) sujetos.getElementsByTagName("BuyerParty").item(0);
        // The per-invoice loop and the batch-total loop at the end both reuse this list, so they
        // see the same invoices in the same order.
        NodeList nodosFacturas = facturas.getElementsByTagName("Invoice");
        String modalidad = ((Element) cabecera.getElementsByTagName("Modality").item(0)).getFirstChild().getNodeValue();
        String numFacturas = ((Element) cabecera.getElementsByTagName("InvoicesCount").item(0)).getFirstChild().getNodeValue();
        if (modalidad.equals("I")) {
            // In the single-invoice case only the counter is checked. The number of Invoice
            // elements is not compared with it, so the later loops run over whatever invoices are
            // present.
            if (Integer.parseInt(numFacturas) != 1) {
                throw new Exception("La modalidad es I pero el n\u00famero de total de facturas no es 1");
            }
        } else {
            if (Integer.parseInt(numFacturas) <= 1) {
                throw new Exception("La modalidad es L pero el n\u00famero de total de facturas no es mayor que 1");
            } else {
                // The declared counter must equal the number of Invoice elements found anywhere
                // under Invoices. For example, InvoicesCount 3 with two Invoice elements fails and
                // reports 2 as the right value.
                int numFacturasAux = nodosFacturas.getLength();
                if (Integer.parseInt(numFacturas) != numFacturasAux) {
                    throw new Exception("El contador de facturas no coincide con el n\ufffdmero de facturas del lote, deber\ufffda ser : " + numFacturasAux);
                }
            }
        }

        // Only the issuer type TE requires ThirdParty data. For any other value the third-party
        // block is not inspected, even when it is present.
        String tipoEmisorFactura = ((Element) cabecera.getElementsByTagName("InvoiceIssuerType").item(0)).getFirstChild().getNodeValue();
        if (tipoEmisorFactura.equals("TE")) { // Facturas Emitidas por Terceros
            NodeList nl = cabecera.getElementsByTagName("ThirdParty");
            if (nl.getLength() == 0) {
                throw new Exception("El tipo de emisor es TE pero no existen los datos del tercero");
            } else {
                tercero = (Element) nl.item(0);
                // Comprobación de los datos de cada parte
                String tipoPersona = ((Element) tercero.getElementsByTagName("PersonTypeCode").item(0)).getFirstChild().getNodeValue();
                // Any PersonTypeCode other than F is handled as a legal entity, so an unexpected
                // code is judged only by whether LegalEntity is present.
                if (tipoPersona.equals("F")) {
                    nl = tercero.getElementsByTagName("Individual");
                    if (nl.getLength() == 0) {
                        throw new Exception("Si TipoPersona de Tercero es F debe venir el nodo PersonaFisica");
                    } else {
                        Element personaFisica = (Element) nl.item(0);
                        // AddressInSpain is optional, but when it is present its CountryCode must
                        // be exactly ESP. The same rule is applied to every party, administrative
                        // centre and bank branch address checked later in this method.
                        Element direccionNacional = (Element) personaFisica.getElementsByTagName("AddressInSpain").item(0);
                        if (direccionNacional != null) {
                            String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                            if (!codigoPais.equals("ESP")) {
                                throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                            }
                        }
                    }
                } else {
                    // Reached for J and for every other code except F. A missing LegalEntity is
                    // reported with the J wording, whatever code was declared.
                    nl = tercero.getElementsByTagName("LegalEntity");
                    if (nl.getLength() == 0) {
                        throw new Exception("Si TipoPersona de Tercero es J debe venir el nodo PersonaJuridica");
                    } else {
                        Element personaJuridica = (Element) nl.item(0);
                        Element direccionNacional = (Element) personaJuridica.getElementsByTagName("AddressInSpain").item(0);
                        if (direccionNacional != null) {
                            String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                            if (!codigoPais.equals("ESP")) {
                                throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                            }
                        }
                    }
                }
            }
        }

        // The three batch totals are read here but compared only after every invoice has passed
        // its own checks. They are then matched against the sums of the per-invoice values.
        Element totalFacturas = (Element) lote.getElementsByTagName("TotalInvoicesAmount").item(0);
        Element totalAPagar = (Element) lote.getElementsByTagName("TotalOutstandingAmount").item(0);
        Element totalAEjecutar = (Element) lote.getElementsByTagName("TotalExecutableAmount").item(0);
        // This batch currency drives only the euro-equivalent checks just below. moneda is
        // reassigned inside each invoice, so the invoice-level checks use that invoice's own
        // currency.
        String moneda = ((Element) lote.getElementsByTagName("InvoiceCurrencyCode").item(0)).getFirstChild().getNodeValue();
        String importeTotalFacturas = ((Element) totalFacturas.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
        String importeTotalAPagar = ((Element) totalAPagar.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
        String importeTotalAEjecutar = ((Element) totalAEjecutar.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
        // For a non-EUR batch, each of the three batch totals must contain EquivalentInEuros. The
        // equivalent only has to exist: its value is not compared with anything.
        if (!moneda.equals("EUR")) {
            NodeList nl = totalFacturas.getElementsByTagName("EquivalentInEuros");
            if (nl.getLength() == 0) {
                throw new Exception("La moneda de facturaci\ufffdn no es EURO y no se ha indicado la equivalencia en euros para TotalFacturas");
            }
            nl = totalAPagar.getElementsByTagName("EquivalentInEuros");
            if (nl.getLength() == 0) {
                throw new Exception("La moneda de facturaci\ufffdn no es EURO y no se ha indicado la equivalencia en euros para TotalAPagar");
            }
            nl = totalAEjecutar.getElementsByTagName("EquivalentInEuros");
            if (nl.getLength() == 0) {
                throw new Exception("La moneda de facturaci\ufffdn no es EURO y no se ha indicado la equivalencia en euros para TotalAEjecutar");
            }
        }

        // DatosCesionFactoring
        NodeList nl = cabecera.getElementsByTagName("FactoringAssignmentData");
        // FactoringAssignmentData is optional. When it is present, it gets the same person-type
        // and address rules as the third party, plus checks on its own payment installments.
        if (nl.getLength() != 0) {
            datosCesionFactoring = (Element) nl.item(0);
            String tipoPersona = ((Element) datosCesionFactoring.getElementsByTagName("PersonTypeCode").item(0)).getFirstChild().getNodeValue();
            if (tipoPersona.equals("F")) {
                nl = datosCesionFactoring.getElementsByTagName("Individual");
                if (nl.getLength() == 0) {
                    throw new Exception("Si TipoPersona de DatosCesionFactoring es F debe venir el nodo PersonaFisica");
                } else {
                    Element personaFisica = (Element) nl.item(0);
                    Element direccionNacional = (Element) personaFisica.getElementsByTagName("AddressInSpain").item(0);
                    if (direccionNacional != null) {
                        String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                        if (!codigoPais.equals("ESP")) {
                            throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                        }
                    }
                }
            } else {
                nl = datosCesionFactoring.getElementsByTagName("LegalEntity");
                if (nl.getLength() == 0) {
                    throw new Exception("Si TipoPersona de DatosCesionFactoring es J debe venir el nodo PersonaJuridica");
                } else {
                    Element personaJuridica = (Element) nl.item(0);
                    Element direccionNacional = (Element) personaJuridica.getElementsByTagName("AddressInSpain").item(0);
                    if (direccionNacional != null) {
                        String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                        if (!codigoPais.equals("ESP")) {
                            throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                        }
                    }
                }
            }
            // PaymentDetails inside the factoring data is optional. When it is absent, no
            // installment rule applies to the factoring block.
            nl = datosCesionFactoring.getElementsByTagName("PaymentDetails");
            if (nl.getLength() > 0) {
                Element datosCobro = (Element) nl.item(0);
                // Each installment is judged only by its PaymentMeans code. Code 04 requires
                // AccountToBeCredited, code 02 requires AccountToBeDebited, and any other code
                // passes without an account check. The loop reassigns nl, but the installment list
                // is held in nodosVencimiento, so the iteration is unaffected.
                NodeList nodosVencimiento = datosCobro.getElementsByTagName("Installment");
                for (int j=0; j< nodosVencimiento.getLength(); j++) {
                    Element vencimiento = (Element) nodosVencimiento.item(j);
                    String formaPago = ((Element) vencimiento.getElementsByTagName("PaymentMeans").item(0)).getFirstChild().getNodeValue();
                    if (formaPago.equals("04")) {
                        nl = vencimiento.getElementsByTagName("AccountToBeCredited");
                        if (nl.getLength() == 0) {
                            throw new Exception("La forma de pago del Cesionario es 'Transferencia' pero no existe CuentaAbono");
                        } else {
                            Element cuentaAbono = (Element) nl.item(0);
                            // BranchInSpainAddress is optional on the account. When it is present,
                            // its CountryCode must be ESP, the same as for the party addresses.
                            Element direccionOficinaNacional = (Element) cuentaAbono.getElementsByTagName("BranchInSpainAddress").item(0);
                            if (direccionOficinaNacional != null) {
                                String codigoPais = ((Element) direccionOficinaNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                                if (!codigoPais.equals("ESP")) {
                                    throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                                }
                            }
                        }
                    }
                    else if (formaPago.equals("02")) {
                        nl = vencimiento.getElementsByTagName("AccountToBeDebited");
                        if (nl.getLength() == 0) {
                            throw new Exception("La forma de pago del Cesionario es 'Recibo domiciliado' pero no existe CuentaCargo");
                        } else {
                            Element cuentaCargo = (Element) nl.item(0);
                            Element direccionOficinaNacional = (Element) cuentaCargo.getElementsByTagName("BranchInSpainAddress").item(0);
                            if (direccionOficinaNacional != null) {
                                String codigoPais = ((Element) direccionOficinaNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                                if (!codigoPais.equals("ESP")) {
                                    throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                                }
                            }
                        }
                    }
                }
            }
        }

        // AdministrativeCentres is optional, and each centre's optional AddressInSpain must use
        // ESP. The buyer's centres are checked the same way further down.
        nl = emisor.getElementsByTagName("AdministrativeCentres");
        if (nl.getLength() > 0) {
            Element centros = (Element) nl.item(0);
            NodeList nodosCentros = centros.getElementsByTagName("AdministrativeCentre");
            for (int i = 0; i < nodosCentros.getLength(); i++) {
                Element centro = (Element) nodosCentros.item(i);
                Element direccionNacional = (Element) centro.getElementsByTagName("AddressInSpain").item(0);
                if (direccionNacional != null) {
                    String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                    if (!codigoPais.equals("ESP")) {
                        throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                    }
                }
            }
        }

        // Unlike the third party, the seller and buyer person types are always checked, because
        // both parties are read unconditionally above. Codes other than F again fall to the
        // LegalEntity branch.
        String tipoPersona = ((Element) emisor.getElementsByTagName("PersonTypeCode").item(0)).getFirstChild().getNodeValue();
        if (tipoPersona.equals("F")) {
            nl = emisor.getElementsByTagName("Individual");
            if (nl.getLength() == 0) {
                throw new Exception("Si TipoPersona de Emisor es F debe venir el nodo PersonaFisica");
            } else {
                Element personaFisica = (Element) nl.item(0);
                Element direccionNacional = (Element) personaFisica.getElementsByTagName("AddressInSpain").item(0);
                if (direccionNacional != null) {
                    String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                    if (!codigoPais.equals("ESP")) {
                        throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                    }
                }
            }
        } else {
            nl = emisor.getElementsByTagName("LegalEntity");
            if (nl.getLength() == 0) {
                throw new Exception("Si TipoPersona de Emisor es J debe venir el nodo PersonaJuridica");
            } else {
                Element personaJuridica = (Element) nl.item(0);
                Element direccionNacional = (Element) personaJuridica.getElementsByTagName("AddressInSpain").item(0);
                if (direccionNacional != null) {
                    String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                    if (!codigoPais.equals("ESP")) {
                        throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                    }
                }
            }
        }

        nl = receptor.getElementsByTagName("AdministrativeCentres");
        if (nl.getLength() > 0) {
            Element centros = (Element) nl.item(0);
            NodeList nodosCentros = centros.getElementsByTagName("AdministrativeCentre");
            for (int i = 0; i < nodosCentros.getLength(); i++) {
                Element centro = (Element) nodosCentros.item(i);
                Element direccionNacional = (Element) centro.getElementsByTagName("AddressInSpain").item(0);
                if (direccionNacional != null) {
                    String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                    if (!codigoPais.equals("ESP")) {
                        throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                    }
                }
            }
        }

        // tipoPersona is reused from the seller check and overwritten with the buyer's code, so
        // the two checks do not affect each other.
        tipoPersona = ((Element) receptor.getElementsByTagName("PersonTypeCode").item(0)).getFirstChild().getNodeValue();
        if (tipoPersona.equals("F")) {
            nl = receptor.getElementsByTagName("Individual");
            if (nl.getLength() == 0) {
                throw new Exception("Si TipoPersona de Receptor es F debe venir el nodo PersonaFisica");
            } else {
                Element personaFisica = (Element) nl.item(0);
                Element direccionNacional = (Element) personaFisica.getElementsByTagName("AddressInSpain").item(0);
                if (direccionNacional != null) {
                    String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                    if (!codigoPais.equals("ESP")) {
                        throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                    }
                }
            }
        } else {
            nl = receptor.getElementsByTagName("LegalEntity");
            if (nl.getLength() == 0) {
                throw new Exception("Si TipoPersona de Receptor es J debe venir el nodo PersonaJuridica");
            } else {
                Element personaJuridica = (Element) nl.item(0);
                Element direccionNacional = (Element) personaJuridica.getElementsByTagName("AddressInSpain").item(0);
                if (direccionNacional != null) {
                    String codigoPais = ((Element) direccionNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                    if (!codigoPais.equals("ESP")) {
                        throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                    }
                }
            }
        }

        // Each invoice is checked in order: class and currencies, then its lines, its taxes, its
        // totals and finally its payment details. The first failure aborts the whole document, so
        // later invoices are not examined.
        for (int i = 0; i < nodosFacturas.getLength(); i++) {
            // Reset for each invoice. Line taxes set it, and the invoice-level tax checks below
            // read it. Once any line tax carries SpecialTaxableBase, every tax in the same invoice
            // must carry one too.
            boolean existeBaseEspecial = false;
            Element factura = (Element) nodosFacturas.item(i);
            // InvoiceNumber is used only to label error messages. It is still read
            // unconditionally, so an invoice without it fails with a NullPointerException.
            String numFactura = ((Element) factura.getElementsByTagName("InvoiceNumber").item(0)).getFirstChild().getNodeValue();
            //Comprobación de campos obligatorios
            String clase = ((Element) factura.getElementsByTagName("InvoiceClass").item(0)).getFirstChild().getNodeValue();
            // Classes OR and CR require a Corrective block, and OC and CC require InvoicingPeriod.
            // Any other class gets neither check.
            if (clase.equals("OR") || clase.equals("CR")) {
                nl = factura.getElementsByTagName("Corrective");
                if (nl.getLength() == 0) {
                    throw new Exception("Para las clases de factura OR y CR es obligatorio el nodo Rectificativa");
                } else {
                    Element rectificativa = (Element) nl.item(0);
                    String criterioRectificacion = ((Element) rectificativa.getElementsByTagName("CorrectionMethod").item(0)).getFirstChild().getNodeValue();
                    String descripcionCriterioRectificacion = ((Element) rectificativa.getElementsByTagName("CorrectionMethodDescription").item(0)).getFirstChild().getNodeValue();
                    // The code and its description must form one of four exact pairs, compared
                    // with equals, so case and accents matter. For example, code 02 with the
                    // description that belongs to 01 fails every clause and throws. Code 05 fails
                    // with any description.
                    if ((!criterioRectificacion.equals("01") || !descripcionCriterioRectificacion.equals("Rectificaci\u00f3n \u00edntegra")) &&
                       (!criterioRectificacion.equals("02") || !descripcionCriterioRectificacion.equals("Rectificaci\u00f3n por diferencias")) &&
                       (!criterioRectificacion.equals("03") || !descripcionCriterioRectificacion.equals("Rectificaci\u00f3n por descuento por volumen de operaciones durante un periodo")) &&
                       (!criterioRectificacion.equals("04") || !descripcionCriterioRectificacion.equals("Autorizadas por la Agencia Tributaria"))) {
                        throw new Exception("En el nodo Rectificativa la descripci\ufffdn del criterio no se corresponde con el c\ufffddigo num\ufffdrico seleccionado");
                   }
                }
            } else if (clase.equals("OC") || clase.equals("CC")) {
                nl = factura.getElementsByTagName("InvoicingPeriod");
                if (nl.getLength() == 0) {
                    throw new Exception("Para las clases de factura OC y CC es obligatorio el nodo PeriodoFacturacion");
                }
            }

            // TaxCurrencyCode must be EUR whatever the invoice currency is. moneda is then
            // overwritten with InvoiceCurrencyCode, which governs the euro-equivalent checks for
            // this invoice's taxes.
            moneda = ((Element) factura.getElementsByTagName("TaxCurrencyCode").item(0)).getFirstChild().getNodeValue();
            if (!moneda.equals("EUR")) {
                throw new Exception("El nodo MonedaImpuesto debe ser obligatoriamente EUR");
            }

            moneda = ((Element) factura.getElementsByTagName("InvoiceCurrencyCode").item(0)).getFirstChild().getNodeValue();
            // Hay que confeccionar el sumatorio de cada componente de cada fila para verificar los totales globales.
            // Nota : Como los decimales están limitados a dos se hará una comprobación por tramos
            Element totalesFactura = null;
            // Items is required. nroLineasDetalle sets the width of the tolerance band for several
            // totals below: one cent per line on each side.
            Element detalles = (Element) factura.getElementsByTagName("Items").item(0);
            NodeList nodosDetalles = detalles.getElementsByTagName("InvoiceLine");
            int nroLineasDetalle = nodosDetalles.getLength();
            // Accumulates the declared GrossAmount of every line, unrounded. It feeds the
            // TotalGrossAmount check and serves as the percentage base for general discounts and
            // charges.
            double sumaImporteBruto = 0;
            for (int j = 0; j < nroLineasDetalle; j++) {
                Element detalle = (Element) nodosDetalles.item(j);
                String descripcion = ((Element) detalle.getElementsByTagName("ItemDescription").item(0)).getFirstChild().getNodeValue();
                String precioUnitarioSinImpuestos = ((Element) detalle.getElementsByTagName("UnitPriceWithoutTax").item(0)).getFirstChild().getNodeValue();
                String cantidad = ((Element) detalle.getElementsByTagName("Quantity").item(0)).getFirstChild().getNodeValue();
                String costeTotal = ((Element) detalle.getElementsByTagName("TotalCost").item(0)).getFirstChild().getNodeValue();
                // Cantidad * PrecioUnitarioSinImpuestos debe ser igual que CosteTotal
                double sumaCosteTotal = Double.parseDouble(precioUnitarioSinImpuestos) * Double.parseDouble(cantidad);
                if (!esIgual(redondeo(Double.parseDouble(costeTotal)), redondeo(sumaCosteTotal))) {
                    throw new Exception("CosteTotal del detalle '" + descripcion + "' de la factura n\ufffdmero " + numFactura + " no es igual a Cantidad * PrecioUnitarioSinImpuestos, deber\ufffda ser : " + redondeo(sumaCosteTotal));
                }
                // ImporteBruto de la línea debe ser igual que CosteTotal - Sumatorio de ImporteDescuento + Sumatorio de ImporteCargo
                Element descuentos = (Element) detalle.getElementsByTagName("DiscountsAndRebates").item(0);
                double lineaDescuentos = 0.0; // Muy importante que se inicialice en cada iteración !
                if (descuentos != null) {
                    NodeList nodosDescuentos = descuentos.getElementsByTagName("Discount");
                    for (int k = 0; k < nodosDescuentos.getLength(); k++) {
                        Element descuento = (Element) nodosDescuentos.item(k);
                        String razonDescuento = ((Element) descuento.getElementsByTagName("DiscountReason").item(0)).getFirstChild().getNodeValue();
                        String importeDescuento = ((Element) descuento.getElementsByTagName("DiscountAmount").item(0)).getFirstChild().getNodeValue();
                        // A discount rate is optional. When it is given, the amount is recomputed
                        // from the line's TotalCost: TotalCost 200 with DiscountRate 15 gives
                        // 30.00, so 30.00 or 29.99 passes. Every DiscountAmount is added to
                        // lineaDescuentos, whether or not a rate is present.
                        Element porcentajeDescuento = (Element) descuento.getElementsByTagName("DiscountRate").item(0);
                        String valorPorcentajeDescuento = "";
                        // Solo hay que validar si existe DescuentoPorcentaje pero el importe del descuento
                        // siempre es obligatorio
                        if (porcentajeDescuento != null) {
                            valorPorcentajeDescuento = porcentajeDescuento.getFirstChild().getNodeValue();
                            double sumaImporteDescuento = Double.parseDouble(costeTotal) * Double.parseDouble(valorPorcentajeDescuento) / 100.0;
                            if (!esIgual(redondeo(Double.parseDouble(importeDescuento)), redondeo(sumaImporteDescuento))) {
                                throw new Exception("El importe del descuento '" + razonDescuento + "' del detalle '" + descripcion + "' de la factura n\ufffdmero " + numFactura + " no coincide con el porcentaje de descuento aplicado sobre el coste total, deber\ufffda ser : " + redondeo(sumaImporteDescuento));
                            }
                        }
                        lineaDescuentos += Double.parseDouble(importeDescuento);
                    }
                }
                Element cargos = (Element) detalle.getElementsByTagName("Charges").item(0);
                double lineaRecargos = 0.0;  // Muy importante que se inicialice en cada iteración !
                if (cargos != null) {
                    NodeList nodosCargos = cargos.getElementsByTagName("Charge");
                    for (int k = 0; k < nodosCargos.getLength(); k++) {
                        Element cargo = (Element) nodosCargos.item(k);
                        String razonCargo = ((Element) cargo.getElementsByTagName("ChargeReason").item(0)).getFirstChild().getNodeValue();
                        String importeCargo = ((Element) cargo.getElementsByTagName("ChargeAmount").item(0)).getFirstChild().getNodeValue();
                        // Charges follow the same rule as discounts, using ChargeRate over the
                        // line's TotalCost. For example, TotalCost 200 with ChargeRate 2.5 gives
                        // 5.00. Every ChargeAmount is added to lineaRecargos.
                        Element porcentajeCargo = (Element) cargo.getElementsByTagName("ChargeRate").item(0);
                        String valorPorcentajeCargo = "";
                        // Solo hay que validar si existe CargoPorcentaje pero el importe del cargo
                        // siempre es obligatorio
                        if (porcentajeCargo != null) {
                            valorPorcentajeCargo = porcentajeCargo.getFirstChild().getNodeValue();
                            double sumaImporteCargo = Double.parseDouble(costeTotal) * Double.parseDouble(valorPorcentajeCargo) / 100.0;
                            if (!esIgual(redondeo(Double.parseDouble(importeCargo)), redondeo(sumaImporteCargo))) {
                                throw new Exception("El importe del recargo '" + razonCargo + "' del detalle '" + descripcion + "' de la factura n\ufffdmero " + numFactura + " no coincide con el porcentaje del cargo aplicado sobre el coste total, deber\ufffda ser : " + redondeo(sumaImporteCargo));
                            }
                        }
                        lineaRecargos += Double.parseDouble(importeCargo);
                    }
                }
                String importeBruto = ((Element) detalle.getElementsByTagName("GrossAmount").item(0)).getFirstChild().getNodeValue();
                // The expected gross amount is TotalCost minus all discounts plus all charges: 200
                // - 30 + 5 = 175.00. The tolerance is one cent per line of the whole invoice, so
                // with 4 lines any GrossAmount from 174.96 to 175.04 passes.
                double suma = Double.parseDouble(costeTotal) - lineaDescuentos + lineaRecargos;
                if (!esIgual(redondeo(Double.parseDouble(importeBruto)), redondeo(suma), nroLineasDetalle)) {
                    throw new Exception("El importe bruto del detalle '" + descripcion + "' de la factura n\ufffdmero " + numFactura + " no es igual a CosteTotal - Sumatorio de ImporteDescuento + Sumatorio de ImporteCargo, deber\ufffda ser : " + redondeo(suma));
                }
                // The declared value is added, not the recomputed one, so a small accepted
                // difference carries into the invoice sum.
                sumaImporteBruto += Double.parseDouble(importeBruto);

                // Impuestos
                Element baseImponibleDetalle = null;
                // These holders are overwritten for each tax visited on the line. After a loop
                // they refer only to the last tax, and the invoice-level checks use their own
                // variables instead.
                Element baseImponibleDetalleEspecial = null;
                Element cuotaDetalle = null;
                Element recargoEquivalenciaDetalle = null;
                Element cuotaRecargoEquivalenciaDetalle = null;
                // Withheld taxes on a line are optional. For a non-EUR invoice, only the presence
                // of EquivalentInEuros on TaxableBase and TaxAmount is checked; no line-level
                // withheld amount is recomputed.
                nl = detalle.getElementsByTagName("TaxesWithheld");
                if (nl.getLength() > 0) {
                    Element impuestosRetenidosDetalle = (Element) nl.item(0);
                    NodeList nodosImpuestosRetenidosDetalle = impuestosRetenidosDetalle.getElementsByTagName("Tax");
                    for (int k = 0; k < nodosImpuestosRetenidosDetalle.getLength(); k++) {
                        Element impuestoRetenido = (Element) nodosImpuestosRetenidosDetalle.item(k);
                        baseImponibleDetalle = (Element) impuestoRetenido.getElementsByTagName("TaxableBase").item(0);
                        cuotaDetalle = (Element) impuestoRetenido.getElementsByTagName("TaxAmount").item(0);
                        if (!moneda.equals("EUR")) {
                            if (baseImponibleDetalle != null) {
                                nl = baseImponibleDetalle.getElementsByTagName("EquivalentInEuros");
                                if (nl.getLength() == 0) {
                                    throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la base imponible de ImpuestosRetenidos");
                                }
                            }
                            if (cuotaDetalle != null) {
                                nl = cuotaDetalle.getElementsByTagName("EquivalentInEuros");
                                if (nl.getLength() == 0) {
                                    throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la cuota de ImpuestosRetenidos");
                                }
                            }
                        }
                    }
                }
                // TaxesOutputs is mandatory on every line. When it is absent, item(0) is null and
                // the next call throws a NullPointerException.
                Element impuestosRepercutidosDetalle = (Element) detalle.getElementsByTagName("TaxesOutputs").item(0);
                NodeList nodosImpuestosRepercutidosDetalle = impuestosRepercutidosDetalle.getElementsByTagName("Tax");
                for (int k = 0; k < nodosImpuestosRepercutidosDetalle.getLength(); k++) {
                    Element impuestoRepercutido = (Element) nodosImpuestosRepercutidosDetalle.item(k);
                    baseImponibleDetalle = (Element) impuestoRepercutido.getElementsByTagName("TaxableBase").item(0);
                    baseImponibleDetalleEspecial = (Element) impuestoRepercutido.getElementsByTagName("SpecialTaxableBase").item(0);
                    cuotaDetalle = (Element) impuestoRepercutido.getElementsByTagName("TaxAmount").item(0);
                    recargoEquivalenciaDetalle = (Element) impuestoRepercutido.getElementsByTagName("EquivalenceSurcharge").item(0);
                    cuotaRecargoEquivalenciaDetalle = (Element) impuestoRepercutido.getElementsByTagName("EquivalenceSurchargeAmount").item(0);
                    String tipoImpuestoDetalle = ((Element) impuestoRepercutido.getElementsByTagName("TaxTypeCode").item(0)).getFirstChild().getNodeValue();
                    if (baseImponibleDetalleEspecial == null) {
                        if (existeBaseEspecial) {
                            throw new Exception("La base imponible especial de ImpuestosRepercutidos es obligatoria en todas las l\ufffdneas en la factura n\ufffdmero " + numFactura + " al haberse encontrado al menos una");
                        }
                    }
                    else {
                        // A special base is accepted without an earlier one only when it is the
                        // first tax of the first line; that is what starts the requirement for
                        // the rest of the invoice.
                        if ((j > 0 || k > 0) && !existeBaseEspecial) {
                            throw new Exception("La base imponible especial de ImpuestosRepercutidos es obligatoria en todas las l\ufffdneas en la factura n\ufffdmero " + numFactura + " al haberse encontrado al menos una");
                        }
                        existeBaseEspecial = true;
                    }
                    // An EquivalenceSurcharge rate on a line tax requires its
                    // EquivalenceSurchargeAmount. The amount itself is checked only at invoice
                    // level.
                    if (recargoEquivalenciaDetalle != null) {
                        if (cuotaRecargoEquivalenciaDetalle == null) {
                            throw new Exception("La cuota del recargo de equivalencia de ImpuestosRepercutidos del tipo de impuesto " + tipoImpuestoDetalle + " del detalle '" + descripcion + "' de la factura n\ufffdmero " + numFactura + " es obligatoria, ya que existe un recargo de equivalencia");
                        }
                    }
                    // For a non-EUR invoice, the euro equivalent is required on the special base
                    // when there is one, otherwise on the ordinary base, and in either case on the
                    // quota when it is present.
                    if (!moneda.equals("EUR")) {
                        if (baseImponibleDetalleEspecial != null) {
                            nl = baseImponibleDetalleEspecial.getElementsByTagName("EquivalentInEuros");
                            if (nl.getLength() == 0) {
                                throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la base imponible especial de ImpuestosRepercutidos");
                            }
                        }
                        else if (baseImponibleDetalle != null) {
                            nl = baseImponibleDetalle.getElementsByTagName("EquivalentInEuros");
                            if (nl.getLength() == 0) {
                                throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la base imponible de ImpuestosRepercutidos");
                            }
                        }
                        if (cuotaDetalle != null) {
                            nl = cuotaDetalle.getElementsByTagName("EquivalentInEuros");
                            if (nl.getLength() == 0) {
                                throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la cuota de ImpuestosRepercutidos");
                            }
                        }
                    }
                }
            }

            // InvoiceTotals is required. Its fields are checked in a fixed order, and each step
            // builds on the declared values that passed the steps before it.
            totalesFactura = (Element) factura.getElementsByTagName("InvoiceTotals").item(0);
            // TotalImporteBruto debe coincidir con el sumatorio de los importes brutos de las líneas
            String totalImporteBruto = ((Element) totalesFactura.getElementsByTagName("TotalGrossAmount").item(0)).getFirstChild().getNodeValue();
            // The declared TotalGrossAmount is compared unrounded with the rounded sum of the
            // lines, within one cent per line. For example, two lines of 175.00 and 80.00 accept
            // any total from 254.98 to 255.02.
            if (!esIgual(Double.parseDouble(totalImporteBruto), redondeo(sumaImporteBruto), nroLineasDetalle)) {
                throw new Exception("TotalImporteBruto de la factura n\ufffdmero " + numFactura + " no coincide con el sumatorio de los importes brutos, el total deber\ufffda ser : " + redondeo(sumaImporteBruto));
            }

            // Takes the first TaxesOutputs in document order within the invoice. This is the
            // invoice-level block only when it comes before the lines' own TaxesOutputs.
            Element impuestosRepercutidos = (Element) factura.getElementsByTagName("TaxesOutputs").item(0);
            // Hay que comprobar la base imponible y la cuota de cada impuesto repercutido pero no es imprescindible que coincida
            // la base imponible con la cuota a pagar
            NodeList nodosImpuestosRepercutidos = impuestosRepercutidos.getElementsByTagName("Tax");
            Element baseImponible = null;
            Element baseImponibleEspecial = null;
            Element recargoEquivalencia = null;
            Element cuota = null;
            Element cuotaEspecial = null;
            Element cuotaRecargoEquivalencia = null;
            // Collects each invoice-level output quota plus its equivalence surcharge quota, to be
            // compared with TotalTaxOutputs.
            double sumaImpuestosRepercutidos = 0.0;
            for (int j = 0; j < nodosImpuestosRepercutidos.getLength(); j++) {
                Element impuestoRepercutido = (Element) nodosImpuestosRepercutidos.item(j);
                baseImponible = (Element) impuestoRepercutido.getElementsByTagName("TaxableBase").item(0);
                baseImponibleEspecial = (Element) impuestoRepercutido.getElementsByTagName("SpecialTaxableBase").item(0);
                cuota = (Element) impuestoRepercutido.getElementsByTagName("TaxAmount").item(0);
                cuotaEspecial = (Element) impuestoRepercutido.getElementsByTagName("SpecialTaxAmount").item(0);
                recargoEquivalencia = (Element) impuestoRepercutido.getElementsByTagName("EquivalenceSurcharge").item(0);
                cuotaRecargoEquivalencia = (Element) impuestoRepercutido.getElementsByTagName("EquivalenceSurchargeAmount").item(0);

                String tipoImpuesto = ((Element) impuestoRepercutido.getElementsByTagName("TaxTypeCode").item(0)).getFirstChild().getNodeValue();
                String importeBaseImponible = null;
                String importeCuota = null;
                String importeCuotaRecargoEquivalencia = null;
                String valorRecargoEquivalencia = null;
                Element porcentajeImpuesto = (Element) impuestoRepercutido.getElementsByTagName("TaxRate").item(0);
                String valorPorcentajeImpuesto=null;

                // Invoice-level taxes must agree with the lines. If any line tax used a special
                // base, every invoice-level tax needs one. If no line tax had one, a special base
                // here is rejected. The flag never goes back to false within the invoice.
                if (baseImponibleEspecial == null) {
                    if (existeBaseEspecial) {
                        throw new Exception("La base imponible especial de ImpuestosRepercutidos es obligatoria en todas las l\ufffdneas en la factura n\ufffdmero " + numFactura + " al haberse encontrado al menos una");
                    }
                }
                else {
                    if (!existeBaseEspecial) {
                        throw new Exception("La base imponible especial de ImpuestosRepercutidos es obligatoria en todas las l\ufffdneas en la factura n\ufffdmero " + numFactura + " al haberse encontrado al menos una");
                    }
                    existeBaseEspecial = true;
                }
                if (porcentajeImpuesto != null) {
                    valorPorcentajeImpuesto = porcentajeImpuesto.getFirstChild().getNodeValue();
                }
                // A special base requires SpecialTaxAmount, and a surcharge rate requires its
                // amount. These checks run before the values are read, so a missing element is
                // reported by name instead of failing inside the reads below.
                if (baseImponibleEspecial != null) {
                    if (cuotaEspecial == null) {
                        throw new Exception("La cuota especial de ImpuestosRepercutidos del tipo de impuesto " + tipoImpuesto + " de la factura n\ufffdmero " + numFactura + " es obligatoria, ya que existe una base imponible especial");
                    }
                }
                if (recargoEquivalencia != null) {
                    if (cuotaRecargoEquivalencia == null) {
                        throw new Exception("La cuota del recargo de equivalencia de ImpuestosRepercutidos del tipo de impuesto " + tipoImpuesto + " de la factura n\ufffdmero " + numFactura + " es obligatoria, ya que existe un recargo de equivalencia");
                    }
                }
                
                // When a special base is present, its TotalAmount and that of SpecialTaxAmount
                // take the place of the ordinary base and quota in all the arithmetic below.
                if (baseImponibleEspecial != null) {
                    importeBaseImponible = ((Element) baseImponibleEspecial.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
                    importeCuota = ((Element) cuotaEspecial.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
                }
                else {
                    if (baseImponible != null) {
                        importeBaseImponible = ((Element) baseImponible.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
                    }
                    if (cuota != null) {
                        importeCuota = ((Element) cuota.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
                    }
                }
                if (cuotaRecargoEquivalencia != null) {
                    importeCuotaRecargoEquivalencia = ((Element) cuotaRecargoEquivalencia.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
                }

                // cuotaEspecial is non-null whenever baseImponibleEspecial is, because of the
                // earlier check, so its euro equivalent can be looked up directly.
                if (!moneda.equals("EUR")) {
                    if (baseImponibleEspecial != null) {
                        nl = baseImponibleEspecial.getElementsByTagName("EquivalentInEuros");
                        if (nl.getLength() == 0) {
                            throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la base imponible especial de ImpuestosRepercutidos");
                        }
                        nl = cuotaEspecial.getElementsByTagName("EquivalentInEuros");
                        if (nl.getLength() == 0) {
                            throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la cuota especial de ImpuestosRepercutidos");
                        }
                    }
                    else {
                        if (baseImponible != null) {
                            nl = baseImponible.getElementsByTagName("EquivalentInEuros");
                            if (nl.getLength() == 0) {
                                throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la base imponible de ImpuestosRepercutidos");
                            }
                        }
                        if (cuota != null) {
                            nl = cuota.getElementsByTagName("EquivalentInEuros");
                            if (nl.getLength() == 0) {
                                throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la cuota de ImpuestosRepercutidos");
                            }
                        }
                    }
                    if (cuotaRecargoEquivalencia != null) {
                        nl = cuotaRecargoEquivalencia.getElementsByTagName("EquivalentInEuros");
                        if (nl.getLength() == 0) {
                            throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la cuota del recargo de equivalencia de ImpuestosRepercutidos");
                        }
                    }
                }
                // A missing surcharge rate is taken as 0, so a surcharge amount declared without a
                // rate is expected to be 0.00. The rate also appears in error messages.
                if (recargoEquivalencia != null) {
                    valorRecargoEquivalencia = recargoEquivalencia.getFirstChild().getNodeValue();
                }
                else {
                    valorRecargoEquivalencia = "0";
                }
                double resultado = 0.0;
                // The quota must equal the base times TaxRate over 100 after rounding, allowing
                // one cent below. For example, base 1000 at rate 21 gives 210.00, so 210.00 or
                // 209.99 passes. A tax with a quota must also carry TaxRate and a base amount,
                // because both are parsed here.
                if ((cuotaEspecial != null) || (cuota != null)) {
                    // La cuota debe corresponder con la base imponible por el porcentaje impositivo
                    resultado = Double.parseDouble(importeBaseImponible) * Double.parseDouble(valorPorcentajeImpuesto) / 100.0;
                    if (!esIgual(Double.parseDouble(importeCuota), redondeo(resultado))) {
                        throw new Exception("La cuota de ImpuestosRepercutidos del tipo de impuesto " + tipoImpuesto + ", porcentaje " +  valorPorcentajeImpuesto + "% y recargo de equivalencia " + valorRecargoEquivalencia + " de la factura n\ufffdmero " + numFactura + " no corresponde con la aplicaci\ufffdn del porcentaje a la base imponible, deber\ufffda ser : " + redondeo(resultado));
                    }
                }
                // For example, base 1000 with surcharge 5.2 gives 52.00, so a declared 52.00 or
                // 51.99 passes.
                if ((cuotaRecargoEquivalencia != null) && (importeBaseImponible != null) && (valorRecargoEquivalencia != null)) {
                    // La cuota del recargo de equivalencia debe corresponder con la base imponible por su porcentaje
                    resultado = Double.parseDouble(importeBaseImponible) * Double.parseDouble(valorRecargoEquivalencia) / 100.0;
                    if (!esIgual(Double.parseDouble(importeCuotaRecargoEquivalencia), redondeo(resultado))) {
                        throw new Exception("La cuota del recargo equivalente de ImpuestosRepercutidos del tipo de impuesto " + tipoImpuesto + ", porcentaje " +  valorPorcentajeImpuesto + "% y recargo de equivalencia " + valorRecargoEquivalencia + " de la factura n\ufffdmero " + numFactura + " no corresponde con la aplicaci\ufffdn del porcentaje a la base imponible, deber\ufffda ser : " + redondeo(resultado));
                    }
                }
                // For example, quota 210.00 with surcharge quota 52.00 adds 262.00 to the output
                // sum. A tax with no quota at all adds nothing.
                if ((cuotaEspecial != null) || (cuota != null)) {
                    if (cuotaRecargoEquivalencia != null) {
                        sumaImpuestosRepercutidos += Double.parseDouble(importeCuota) + Double.parseDouble(importeCuotaRecargoEquivalencia);
                    }
                    else {
                        sumaImpuestosRepercutidos += Double.parseDouble(importeCuota);
                    }
                }
            }

            // Withheld taxes at invoice level are optional. As with output taxes, the first
            // TaxesWithheld in document order within the invoice is used.
            double sumaImpuestosRetenidos = 0.0;
            nl = factura.getElementsByTagName("TaxesWithheld");
            if (nl.getLength() > 0) {
                Element impuestosRetenidos = (Element) nl.item(0);
                // Hay que comprobar la cuota de cada impuesto retenido pero no es imprescindible que coincida
                // la base imponible con la cuota a pagar
                NodeList nodosImpuestosRetenidos = impuestosRetenidos.getElementsByTagName("Tax");
                for (int j = 0; j < nodosImpuestosRetenidos.getLength(); j++) {
                    Element impuestoRetenido = (Element) nodosImpuestosRetenidos.item(j);
                    baseImponible = (Element) impuestoRetenido.getElementsByTagName("TaxableBase").item(0);
                    cuota = (Element) impuestoRetenido.getElementsByTagName("TaxAmount").item(0);
                    String importeBaseImponible = null;
                    String importeCuota = null;
                    Element porcentajeImpuesto = (Element) impuestoRetenido.getElementsByTagName("TaxRate").item(0);
                    String valorPorcentajeImpuesto = null;
                    if (porcentajeImpuesto != null) {
                        valorPorcentajeImpuesto = porcentajeImpuesto.getFirstChild().getNodeValue();
                    }
                    if (baseImponible != null) {
                        importeBaseImponible = ((Element) baseImponible.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
                    }
                    if (cuota != null) {
                        importeCuota = ((Element) cuota.getElementsByTagName("TotalAmount").item(0)).getFirstChild().getNodeValue();
                    }

                    // The euro-equivalent rule follows moneda, which at this point holds the
                    // invoice's own InvoiceCurrencyCode.
                    if (!moneda.equals("EUR")) {
                        if (baseImponible != null) {
                            nl = baseImponible.getElementsByTagName("EquivalentInEuros");
                            if (nl.getLength() == 0) {
                                throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la base imponible de ImpuestosRetenidos");
                            }
                        }
                        if (cuota != null) {
                            nl = cuota.getElementsByTagName("EquivalentInEuros");
                            if (nl.getLength() == 0) {
                                throw new Exception("La moneda de la factura no es EURO y no se ha indicado la equivalencia en euros para la cuota de ImpuestosRetenidos");
                            }
                        }
                    }
                    String tipoImpuesto = ((Element) impuestoRetenido.getElementsByTagName("TaxTypeCode").item(0)).getFirstChild().getNodeValue();
                    double resultado = 0.0;
                    // The rate check runs only when both base and rate are present, but any
                    // present quota is summed. For example, base 1000 at rate 15 gives 150.00.
                    if (cuota != null) {
                        if ((importeBaseImponible != null) && (valorPorcentajeImpuesto != null)) {
                            // La cuota debe corresponder con la base imponible por el porcentaje impositivo
                            resultado = Double.parseDouble(importeBaseImponible) * Double.parseDouble(valorPorcentajeImpuesto) / 100.0;
                            if (!esIgual(Double.parseDouble(importeCuota), redondeo(resultado))) {
                                throw new Exception("La cuota de ImpuestosRetenidos del tipo de impuesto " + tipoImpuesto + " y porcentaje " + valorPorcentajeImpuesto + "% de la factura n\ufffdmero " + numFactura + " no corresponde con la aplicaci\ufffdn del porcentaje a la base imponible, deber\ufffda ser : " + redondeo(resultado));
                            }
                        }
                        sumaImpuestosRetenidos += Double.parseDouble(importeCuota);
                    }
                }
            }

            // Comprobación de los decuentos y recargos generales
            Element descuentosGenerales = (Element) totalesFactura.getElementsByTagName("GeneralDiscounts").item(0);
            // General discounts and charges take their percentage from the rounded sum of the line
            // gross amounts, not from the declared TotalGrossAmount. For example, a sum of 1000
            // with a 5% discount gives 50.00.
            double sumaImportesDescuento = 0.0;
            if (descuentosGenerales != null) {
                NodeList nodosDescuentos = descuentosGenerales.getElementsByTagName("Discount");
                for (int k = 0; k < nodosDescuentos.getLength(); k++) {
                    Element descuento = (Element) nodosDescuentos.item(k);
                    String razonDescuento = ((Element) descuento.getElementsByTagName("DiscountReason").item(0)).getFirstChild().getNodeValue();
                    String importeDescuento = ((Element) descuento.getElementsByTagName("DiscountAmount").item(0)).getFirstChild().getNodeValue();
                    Element porcentajeDescuento = (Element) descuento.getElementsByTagName("DiscountRate").item(0);
                    String valorPorcentajeDescuento = "";
                    if (porcentajeDescuento != null) {
                        valorPorcentajeDescuento = porcentajeDescuento.getFirstChild().getNodeValue();
                        double resultado = redondeo(sumaImporteBruto) * Double.parseDouble(valorPorcentajeDescuento) / 100.0;
                        if (!esIgual(redondeo(Double.parseDouble(importeDescuento)), redondeo(resultado))) {
                            throw new Exception("El importe del descuento '" + razonDescuento + "' de la factura n\ufffdmero " + numFactura + " no coincide con el porcentaje de descuento aplicado sobre el importe bruto total, deber\ufffda ser : " + redondeo(resultado));
                        }
                    }
                    sumaImportesDescuento += Double.parseDouble(importeDescuento);
                }
            }
            Element recargosGenerales = (Element) totalesFactura.getElementsByTagName("GeneralSurcharges").item(0);
            double sumaImportesCargo = 0.0;
            if (recargosGenerales != null) {
                NodeList nodosRecargos = recargosGenerales.getElementsByTagName("Charge");
                for (int k = 0; k < nodosRecargos.getLength(); k++) {
                    Element cargo = (Element) nodosRecargos.item(k);
                    String razonCargo = ((Element) cargo.getElementsByTagName("ChargeReason").item(0)).getFirstChild().getNodeValue();
                    String importeCargo = ((Element) cargo.getElementsByTagName("ChargeAmount").item(0)).getFirstChild().getNodeValue();
                    Element porcentajeCargo = (Element) cargo.getElementsByTagName("ChargeRate").item(0);
                    String valorPorcentajeCargo = "";
                    if (porcentajeCargo != null) {
                        valorPorcentajeCargo = porcentajeCargo.getFirstChild().getNodeValue();
                        double resultado = redondeo(sumaImporteBruto) * Double.parseDouble(valorPorcentajeCargo) / 100.0;
                        if (!esIgual(redondeo(Double.parseDouble(importeCargo)), redondeo(resultado))) {
                            throw new Exception("El importe del recargo '" + razonCargo + "' de la factura n\ufffdmero " + numFactura + " no coincide con el porcentaje de recargo aplicado sobre el importe bruto total, deber\ufffda ser : " + redondeo(resultado));
                        }
                    }
                    sumaImportesCargo += Double.parseDouble(importeCargo);
                }
            }
            // TotalGeneralDiscounts and TotalGeneralSurcharges are optional. When absent they
            // count as 0 in the before-taxes formula. When present they must match the sum of
            // their items within one cent per line.
            Element totalDescuentosGenerales = (Element) totalesFactura.getElementsByTagName("TotalGeneralDiscounts").item(0);
            String valorTotalDescuentosGenerales = "0";
            if (totalDescuentosGenerales != null) {
                valorTotalDescuentosGenerales = totalDescuentosGenerales.getFirstChild().getNodeValue();
                if (!esIgual(Double.parseDouble(valorTotalDescuentosGenerales), redondeo(sumaImportesDescuento), nroLineasDetalle)) {
                    throw new Exception("TotalDescuentosGenerales de la factura n\ufffdmero " + numFactura + " no coincide con la suma de cada tipo de descuento, deber\ufffda ser :" + redondeo(sumaImportesDescuento));
                }
            }
            Element totalCargosGenerales = (Element) totalesFactura.getElementsByTagName("TotalGeneralSurcharges").item(0);
            String valorTotalCargosGenerales = "0";
            if (totalCargosGenerales != null) {
                valorTotalCargosGenerales = totalCargosGenerales.getFirstChild().getNodeValue();
                if (!esIgual(Double.parseDouble(valorTotalCargosGenerales), redondeo(sumaImportesCargo), nroLineasDetalle)) {
                    throw new Exception("TotalCargosGenerales de la factura n\ufffdmero " + numFactura + " no coincide con la suma de cada tipo de cargo, deber\ufffda ser : " + redondeo(sumaImportesCargo));
                }
            }
            String totalImporteBrutoAntesImpuestos = ((Element) totalesFactura.getElementsByTagName("TotalGrossAmountBeforeTaxes").item(0)).getFirstChild().getNodeValue();
            // Uses declared values only and compares exactly after rounding, with no tolerance.
            // For example, 1000 - 50 + 20 gives 970.00. Double.compare works on parsed numbers, so
            // the text 970 and the text 970.00 both pass.
            double sumaImporteBrutoAntesImpuestos = Double.parseDouble(totalImporteBruto) - Double.parseDouble(valorTotalDescuentosGenerales) + Double.parseDouble(valorTotalCargosGenerales);
            if (Double.compare(Double.parseDouble(totalImporteBrutoAntesImpuestos), redondeo(sumaImporteBrutoAntesImpuestos)) != 0) {
                throw new Exception("TotalImporteBrutoAntesImpuestos de la factura n\ufffdmero " + numFactura + " no es igual a TotalImporteBruto - TotalDescuentosGenerales + TotalCargosGenerales, deber\ufffda ser :" + redondeo(sumaImporteBrutoAntesImpuestos));
            }

            // TotalTaxOutputs must match the summed output quotas within one cent per line.
            // TotalTaxesWithheld is checked against the summed withheld quotas in the same way.
            String totalImpuestosRepercutidos = ((Element) totalesFactura.getElementsByTagName("TotalTaxOutputs").item(0)).getFirstChild().getNodeValue();
            if (!esIgual(Double.parseDouble(totalImpuestosRepercutidos), redondeo(sumaImpuestosRepercutidos), nroLineasDetalle)) {
                throw new Exception("TotalImpuestosRepercutidos de la factura n\ufffdmero " + numFactura + " no coincide con la suma de los importes de las cuotas de los impuestos repercutidos, deber\ufffda ser : " + redondeo(sumaImpuestosRepercutidos));
            }
            String totalImpuestosRetenidos = ((Element) totalesFactura.getElementsByTagName("TotalTaxesWithheld").item(0)).getFirstChild().getNodeValue();
            if (!esIgual(Double.parseDouble(totalImpuestosRetenidos), redondeo(sumaImpuestosRetenidos), nroLineasDetalle)) {
                throw new Exception("TotalImpuestosRetenidos de la factura n\ufffdmero " + numFactura + " no coincide con la suma de los importes de las cuotas de los impuestos retenidos, deber\ufffda ser :" + redondeo(sumaImpuestosRetenidos));
            }
            String totalfactura = ((Element) totalesFactura.getElementsByTagName("InvoiceTotal").item(0)).getFirstChild().getNodeValue();
            // Built from declared totals and compared exactly. For example, 970.00 + 262.00 -
            // 150.00 = 1082.00.
            double total = Double.parseDouble(totalImporteBrutoAntesImpuestos) + Double.parseDouble(totalImpuestosRepercutidos) - Double.parseDouble(totalImpuestosRetenidos);
            if (Double.compare(Double.parseDouble(totalfactura), redondeo(total)) != 0) {
                throw new Exception("Totalfactura de la factura n\ufffdmero " + numFactura + " no es igual a TotalImporteBrutoAntesImpuestos + TotalImpuestosRepercutidos - TotalImpuestosRetenidos, deber\ufffda ser : " + redondeo(total));
            }
            // A subsidy that has SubsidyRate is recomputed from the declared InvoiceTotal,
            // allowing one cent below. For example, a total of 1082.00 at rate 10 gives 108.20.
            // Every SubsidyAmount is summed.
            Element subvenciones = (Element) totalesFactura.getElementsByTagName("Subsidies").item(0);
            double sumaImportesSubvencion = 0.0;
            if (subvenciones != null) {
                NodeList nodosSubvenciones = subvenciones.getElementsByTagName("Subsidy");
                for (int j = 0; j < nodosSubvenciones.getLength(); j++) {
                    Element subvencion = (Element) nodosSubvenciones.item(j);
                    String razonSubvencion = ((Element) subvencion.getElementsByTagName("SubsidyDescription").item(0)).getFirstChild().getNodeValue();
                    String importeSubvencion = ((Element) subvencion.getElementsByTagName("SubsidyAmount").item(0)).getFirstChild().getNodeValue();
                    Element porcentajeSubvencion = (Element) subvencion.getElementsByTagName("SubsidyRate").item(0);
                    String valorPorcentajeSubvencion = "";
                    // Solo se valida el importe de la subvencion si existe su porcentaje
                    if (porcentajeSubvencion != null) {
                        valorPorcentajeSubvencion = porcentajeSubvencion.getFirstChild().getNodeValue();
                        double resultado = Double.parseDouble(totalfactura) * Double.parseDouble(valorPorcentajeSubvencion) / 100.0;
                        if (!esIgual(Double.parseDouble(importeSubvencion), redondeo(resultado))) {
                            throw new Exception("El importe de la subvencion '" + razonSubvencion + "' de la factura n\ufffdmero " + numFactura + " no coincide con el porcentaje de la subvencion aplicado sobre el importe total de la factura, deber\ufffda ser : " + redondeo(resultado));
                        }
                    }
                    sumaImportesSubvencion += Double.parseDouble(importeSubvencion);
                }
            }
            // The items are looked up under the same name as their container. getElementsByTagName
            // returns only descendants, so the container itself is not counted.
            Element suplidos = (Element) totalesFactura.getElementsByTagName("ReimbursableExpenses").item(0);
            double sumaImportesSuplido = 0.0;
            if (suplidos != null) {
                NodeList nodosSuplidos = suplidos.getElementsByTagName("ReimbursableExpenses");
                for (int j = 0; j < nodosSuplidos.getLength(); j++) {
                    Element suplido = (Element) nodosSuplidos.item(j);
                    String importeSuplido = ((Element) suplido.getElementsByTagName("ReimbursableExpensesAmount").item(0)).getFirstChild().getNodeValue();
                    // No se verifica el importe que corresponde con el suplido ya que no tiene porque ser un porcentaje
                    sumaImportesSuplido += Double.parseDouble(importeSuplido);
                }
            }
            // TotalReimbursableExpenses is checked only when present, but the item sum enters
            // TotalExecutableAmount either way.
            Element totalSuplidos = (Element) totalesFactura.getElementsByTagName("TotalReimbursableExpenses").item(0);
            if (totalSuplidos != null) {
                String valorTotalSuplidos = totalSuplidos.getFirstChild().getNodeValue();
                if (Double.compare(Double.parseDouble(valorTotalSuplidos), redondeo(sumaImportesSuplido)) != 0) {
                    throw new Exception("TotalSuplidos de la factura n\ufffdmero " + numFactura + " no coincide con la suma de los importes de los suplidos, deberia ser : " + redondeo(sumaImportesSuplido));
                }
            }
            Element anticipos = (Element) totalesFactura.getElementsByTagName("PaymentsOnAccount").item(0);
            double sumaImportesAnticipo = 0.0;
            if (anticipos != null) {
                NodeList nodosAnticipos = anticipos.getElementsByTagName("PaymentOnAccount");
                for (int j = 0; j < nodosAnticipos.getLength(); j++) {
                    Element anticipo = (Element) nodosAnticipos.item(j);
                    String importeAnticipo = ((Element) anticipo.getElementsByTagName("PaymentOnAccountAmount").item(0)).getFirstChild().getNodeValue();
                    sumaImportesAnticipo += Double.parseDouble(importeAnticipo);
                }
            }
            // TotalPaymentsOnAccount is optional. When present, it must equal the rounded sum of
            // the advances exactly.
            Element totalAnticipos = (Element) totalesFactura.getElementsByTagName("TotalPaymentsOnAccount").item(0);
            if (totalAnticipos != null) {
                String valorTotalAnticipos = totalAnticipos.getFirstChild().getNodeValue();
                if (Double.compare(Double.parseDouble(valorTotalAnticipos), redondeo(sumaImportesAnticipo)) != 0) {
                    throw new Exception("TotalAnticipos de la factura n\ufffdmero " + numFactura + " no coincide con la suma de los importes de los anticipos, deberia ser : " + redondeo(sumaImportesAnticipo));
                }
            }
            String totalAPagarFactura = ((Element) totalesFactura.getElementsByTagName("TotalOutstandingAmount").item(0)).getFirstChild().getNodeValue();
            // The subsidy and advance sums are rounded separately before they are subtracted, and
            // the result must match exactly. For example, 1082.00 - (108.20 + 100.00) = 873.80.
            double sumaAPagarFactura = Double.parseDouble(totalfactura) - (redondeo(sumaImportesSubvencion) + redondeo(sumaImportesAnticipo));
            if (Double.compare(Double.parseDouble(totalAPagarFactura), redondeo(sumaAPagarFactura)) != 0) {
                throw new Exception("TotalAPagar de la factura n\ufffdmero " + numFactura + " no es igual a TotalFactura - (Sumatorio de ImporteSubvencion + TotalAnticipos), deber\ufffda ser : " + redondeo(sumaAPagarFactura));
            }
            Element retencionGarantia = (Element) totalesFactura.getElementsByTagName("AmountsWithheld").item(0);
            double valorImporteRetencion = 0.0;
            if (retencionGarantia != null) {
                Element porcentajeRetencion = (Element) retencionGarantia.getElementsByTagName("WithholdingRate").item(0);
                // Within AmountsWithheld, WithholdingAmount and WithholdingReason are read
                // unconditionally, so both are required. WithholdingRate is optional.
                String importeRetencion = ((Element) retencionGarantia.getElementsByTagName("WithholdingAmount").item(0)).getFirstChild().getNodeValue();
                String razonRetencion = ((Element) retencionGarantia.getElementsByTagName("WithholdingReason").item(0)).getFirstChild().getNodeValue();
                String valorPorcentajeRetencion = "";
                if (porcentajeRetencion != null) {
                    valorPorcentajeRetencion = porcentajeRetencion.getFirstChild().getNodeValue();
                    // The retention percentage applies to the declared TotalOutstandingAmount. For
                    // example, 873.80 at 5% gives 43.69, and 43.69 or 43.68 passes.
                    double resultado = Double.parseDouble(totalAPagarFactura) * Double.parseDouble(valorPorcentajeRetencion) / 100.0;
                    if (!esIgual(Double.parseDouble(importeRetencion), redondeo(resultado))) {
                        throw new Exception("El importe de la retencion '" + razonRetencion + "' de la factura n\ufffdmero " + numFactura + " no coincide con el porcentaje de la retencion aplicado sobre el importe total a pagar, deber\ufffda ser : " + redondeo(resultado));
                    }
                }
                valorImporteRetencion = Double.parseDouble(importeRetencion);
            }
            Element totalGastosFinancieros = (Element) totalesFactura.getElementsByTagName("TotalFinancialExpenses").item(0);
            // TotalFinancialExpenses is optional, defaults to 0, and is added without any check of
            // its own.
            String valorTotalGastosFinancieros = "0";
            if (totalGastosFinancieros != null) {
                valorTotalGastosFinancieros = totalGastosFinancieros.getFirstChild().getNodeValue();
            }
            String totalAEjecutarFactura = ((Element) totalesFactura.getElementsByTagName("TotalExecutableAmount").item(0)).getFirstChild().getNodeValue();
            // For example, 873.80 - 43.69 + 0 reimbursable + 0 financial = 830.11, which must be
            // declared exactly.
            double sumaAEjecutarFactura = Double.parseDouble(totalAPagarFactura) - valorImporteRetencion + redondeo(sumaImportesSuplido) + Double.parseDouble(valorTotalGastosFinancieros);
            if (Double.compare(Double.parseDouble(totalAEjecutarFactura), redondeo(sumaAEjecutarFactura)) != 0) {
                throw new Exception("TotalAEjecutar de la factura n\ufffdmero " + numFactura + " no es igual a TotalAPagar - ImporteRetencion + TotalSuplidos + TotalGastosFinancieros, deber\ufffda ser : " + redondeo(sumaAEjecutarFactura));
            }
            // Applies the same installment rules as for the factoring data, using the first
            // PaymentDetails in document order within the invoice.
            nl = factura.getElementsByTagName("PaymentDetails");
            if (nl.getLength() > 0) {
                Element datosCobro = (Element) nl.item(0);
                NodeList nodosVencimiento = datosCobro.getElementsByTagName("Installment");
                for (int j=0; j< nodosVencimiento.getLength(); j++) {
                    Element vencimiento = (Element) nodosVencimiento.item(j);
                    String formaPago = ((Element) vencimiento.getElementsByTagName("PaymentMeans").item(0)).getFirstChild().getNodeValue();
                    if (formaPago.equals("04")) {
                        nl = vencimiento.getElementsByTagName("AccountToBeCredited");
                        if (nl.getLength() == 0) {
                            throw new Exception("La forma de pago es 'Transferencia' pero no existe CuentaAbono");
                        } else {
                            Element cuentaAbono = (Element) nl.item(0);
                            Element direccionOficinaNacional = (Element) cuentaAbono.getElementsByTagName("BranchInSpainAddress").item(0);
                            if (direccionOficinaNacional != null) {
                                String codigoPais = ((Element) direccionOficinaNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                                if (!codigoPais.equals("ESP")) {
                                    throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                                }
                            }
                        }
                    }
                    else if (formaPago.equals("02")) {
                        nl = vencimiento.getElementsByTagName("AccountToBeDebited");
                        if (nl.getLength() == 0) {
                            throw new Exception("La forma de pago es 'Recibo domiciliado' pero no existe CuentaCargo");
                        } else {
                            Element cuentaCargo = (Element) nl.item(0);
                            Element direccionOficinaNacional = (Element) cuentaCargo.getElementsByTagName("BranchInSpainAddress").item(0);
                            if (direccionOficinaNacional != null) {
                                String codigoPais = ((Element) direccionOficinaNacional.getElementsByTagName("CountryCode").item(0)).getFirstChild().getNodeValue();
                                if (!codigoPais.equals("ESP")) {
                                    throw new Exception("El c\ufffddigo del pais de una direcci\ufffdn nacional debe ser ESP");
                                }
                            }
                        }
                    }
                }
            }
        }
        // These sums use each invoice's declared totals. They run only after every invoice has
        // passed its own checks.
        double sumaTotalFacturas = 0.0;
        double sumaTotalAPagar = 0.0;
        double sumaTotalAEjecutar = 0.0;
        for (int i = 0; i < nodosFacturas.getLength(); i++) {
            Element factura = (Element) nodosFacturas.item(i);
            // Each lookup takes the first matching descendant of the invoice in document order.
            String totalFacturasInd = ((Element) factura.getElementsByTagName("InvoiceTotal").item(0)).getFirstChild().getNodeValue();
            sumaTotalFacturas += Double.parseDouble(totalFacturasInd);
            String totalAPagarInd = ((Element) factura.getElementsByTagName("TotalOutstandingAmount").item(0)).getFirstChild().getNodeValue();
            sumaTotalAPagar += Double.parseDouble(totalAPagarInd);
            String totalAEjecutarInd = ((Element) factura.getElementsByTagName("TotalExecutableAmount").item(0)).getFirstChild().getNodeValue();
            sumaTotalAEjecutar += Double.parseDouble(totalAEjecutarInd);
        }
        // Batch totals are compared exactly with the rounded sums. For example, invoices of
        // 1082.00 and 500.00 require TotalInvoicesAmount 1582.00.
        if (Double.compare(Double.parseDouble(importeTotalFacturas), redondeo(sumaTotalFacturas)) != 0) {
            throw new Exception("El importe total de TotalFacturas del lote no coincide con la suma de los importes de cada factura, deberia ser : " + redondeo(sumaTotalFacturas));
        }
        if (Double.compare(Double.parseDouble(importeTotalAPagar), redondeo(sumaTotalAPagar)) != 0) {
            throw new Exception("El importe total de TotalAPagar del lote no coincide con la suma de los importes de cada factura, deberia ser : " + redondeo(sumaTotalAPagar));
        }
        if (Double.compare(Double.parseDouble(importeTotalAEjecutar), redondeo(sumaTotalAEjecutar)) != 0) {
            throw new Exception("El importe total de TotalAEjecutar del lote no coincide con la suma de los importes de cada factura, deberia ser : " + redondeo(sumaTotalAEjecutar));
        }
    }

    /**
     * Used for single amounts recomputed from a rate or a product. minimo goes through redondeo
     * because the subtraction can leave a tiny floating remainder that would break the exact
     * comparison.
     */
    private boolean esIgual(double declarado, double esperado) {
        double minimo = redondeo(esperado - 0.01);
        // Exact comparison that accepts the expected value itself or one cent below it, and
        // nothing above it. For an expected 10.05 it accepts 10.05 and 10.04 and rejects 10.06 and
        // 10.03. Both sides must already be at two decimals: an unrounded declared value such as
        // 10.049 never matches.
        return Double.compare(declarado, esperado) == 0 || Double.compare(declarado, minimo) == 0;
    }

    /**
     * Used for totals built from many lines. The band is one cent per line on each side,
     * inclusive, and the declared value is not rounded. For example, an expected 250.00 with 3
     * lines accepts 249.97 to 250.03. With zero lines both bounds equal the expected value, so
     * only an exact match passes.
     */
    private boolean esIgual(double declarado, double esperado, int nroLineas) {
        double minimo = redondeo(esperado - 0.01 * nroLineas);
        double maximo = redondeo(esperado + 0.01 * nroLineas);
        return declarado <= maximo && declarado >= minimo;
    }

    /**
     * Método que redondea un valor double a dos decimales.
     * @param numero Número a redondear.
     * @return Número redondeado a dos decimales.
     */
    private static double redondeo(double numero) {
        // Building the BigDecimal from the shortest decimal string, rather than from the double
        // itself, keeps half-cent cases intact. 1.005 becomes 100.5, rounds to 101 and gives 1.01,
        // whereas Math.round(1.005 * 100) sees 100.49999999999999 and yields 1.00.
        BigDecimal bd = new BigDecimal(String.valueOf(numero));
        // Math.round rounds halves toward positive infinity, so -2.675 becomes -267 and gives
        // -2.67. Values past the long range saturate. A NaN or infinite input makes the BigDecimal
        // constructor throw NumberFormatException.
        long numeroFinal = Math.round(bd.movePointRight(2).doubleValue());
        return numeroFinal / 100.0;
    }

    /**
     * Valida un fichero contra el esquema.
     *
     * @param fichero Fichero a validar
     * @param version String que contiene la versión de Facturae que se desea utilizar
     * @return boolean Indica si el fichero ha cumplido la validación.
     */
    public boolean validarEsquema(File fichero, String version) {
        // Any exception from the validator is printed to standard output and reported as false,
        // the same result as a file that fails validation.
        try {
            ValidatorUtil val = ValidatorUtil.getInstance();
            return val.validate(fichero, version);
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return false;
        }

    }

    /**
     * Valida los importes del fichero y después el fichero contra el esquema.
     *
     * @param fichero Fichero a validar
     * @param version Se sustituye por la versión indicada en el propio fichero
     * @return boolean Indica si el fichero ha cumplido la validación.
     */
    public boolean validarContaEsquema(File fichero, String version) {
        try {
            // Any exception yields false: a parse error, a missing SchemaVersion or a failed rule
            // in valid. In each of those cases schema validation is not reached.
            String rootNS = "";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Sin entidades externas ni DTD externos
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            // The factory keeps its default of not being namespace-aware, so element names are
            // matched exactly as written in the file.
            Document doc = dbf.newDocumentBuilder().parse(fichero);
            // The version argument is overwritten with the text of the first SchemaVersion
            // element. If there is none, item(0) is null and the call throws, which ends in false.
            version = doc.getElementsByTagName("SchemaVersion").item(0).getTextContent();
            // Only 3.0, 3.1 and 3.2 select a namespace. Any other version leaves rootNS empty, and
            // the amount checks still run.
            if ("3.0".equals(version)) {
                rootNS = "http://www.facturae.es/Facturae/2007/v3.0/Facturae";
            } else if ("3.1".equals(version)) {
                rootNS = "http://www.facturae.es/Facturae/2007/v3.1/Facturae";
            } else if ("3.2".equals(version)) {
                rootNS = "http://www.facturae.es/Facturae/2009/v3.2/Facturae";
            }
            valid(doc, rootNS);
            // Reached only when valid returned normally. ValidatorUtil receives the File and the
            // version read from it, not the parsed Document.
            return validarEsquema(fichero, version);
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Checks each file independently and records the outcome in its name instead of returning it,
     * by replacing the marker _G0_. _G1_ means parsing or schema validation failed, _G2_ means the
     * schema passed but the amount checks threw, and _G3_ means every check passed. A failure on
     * one file does not stop the others.
     */
    public void validarContaEsquema(File[] ficheros) {
        String version="";
        Document doc = null;
        System.out.println("validar");
        for (int i=0; i<ficheros.length; i++) {
            String estado="_G1_"; // Si la validación de la estructura no ha sido correcta
            File fichero = ficheros[i];
            try {
                // A new factory is built for each file, with the same entity restrictions as the
                // single-file method.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Sin entidades externas ni DTD externos
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                doc = dbf.newDocumentBuilder().parse(fichero);

                // A missing SchemaVersion throws here while estado still holds _G1_, so such a
                // file is marked as a schema failure.
                version = doc.getElementsByTagName("SchemaVersion").item(0).getTextContent();
                // validarEsquema catches its own exceptions, so a validator error arrives here as
                // false and the file is renamed with _G1_.
                if (!validarEsquema(fichero, version)) {
                    // Only the first "_G0_" of the file's own name changes; the file stays in its
                    // folder, and a name without it is kept.
                    fichero.renameTo(new File(fichero.getParentFile(), fichero.getName().replaceFirst("_G0_", estado)));
                }
                else {
                    // From here on, any exception, including those thrown by valid, is caught
                    // below and renames the file with _G2_.
                    estado="_G2_"; // Si la validación de la estructura ha sido correcta
                    String rootNS = "";
                    if ("3.0".equals(version)) {
                        rootNS = "http://www.facturae.es/Facturae/2007/v3.0/Facturae";
                    } else if ("3.1".equals(version)) {
                        rootNS = "http://www.facturae.es/Facturae/2007/v3.1/Facturae";
                    } else if ("3.2".equals(version)) {
                        rootNS = "http://www.facturae.es/Facturae/2009/v3.2/Facturae";
                    }
                    valid(doc, rootNS);
                    // The schema is validated a second time after the amount checks. If this call
                    // returns false without throwing, the file is not renamed and keeps _G0_.
                    if (ValidatorUtil.getInstance().validate(fichero, version)) {
                        fichero.renameTo(new File(fichero.getParentFile(), fichero.getName().replaceFirst("_G0_", "_G3_")));
                    }
                }
            } catch (Exception ex) {
                // The exception text is printed, and the file is renamed with whatever estado
                // holds at the point of failure.
                System.out.println(ex.toString());
                fichero.renameTo(new File(fichero.getParentFile(), fichero.getName().replaceFirst("_G0_", estado)));
            }
        }
    }

}
