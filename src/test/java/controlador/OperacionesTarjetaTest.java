/*
 * Tests OperacionesTarjeta end to end through files in a per-test temporary folder. Each case
 * builds parameters that point the request and response files into that folder and picks a shell
 * command to run. It then checks the JSON the operation returns and which files remain afterwards.
 */
package controlador;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OperacionesTarjetaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the parameters every test shares, varying only the command. Monto 1190 is iva 190
	 * plus basedev 1000, and both paths sit inside tmp, so each test starts without a request or
	 * response file.
	 */
	private JSONObject parametros(String comando) {
		JSONObject jo = new JSONObject();
		jo.put("archivoSolicitud", new File(tmp.getRoot(), "solicitud.txt").getPath());
		jo.put("comandoRedebanc", comando);
		jo.put("archivoRespuesta", new File(tmp.getRoot(), "respuesta.txt").getPath());
		jo.put("monto", 1190);
		jo.put("iva", 190);
		jo.put("factura", 3243);
		jo.put("basedev", 1000);
		jo.put("impoconsumo", 0);
		jo.put("codcajero", 1);
		return jo;
	}

	@Test
	public void realizarPagoEscribeSolicitudYLeeRespuesta() throws Exception {
		// No response file is written beforehand here, so the "00" answer read back can only come
		// from running this copied stub through sh.
		File cajas = new File(tmp.getRoot(), "cajas.exe");
		Files.copy(Paths.get("stubs/cajas.exe"), cajas.toPath());
		JSONObject jo = new OperacionesTarjeta(parametros("sh " + cajas.getPath()), "realizarPago").registrarOperacion();

		// The request line is a leading 0, then monto, iva, factura, basedev, impoconsumo and
		// codcajero, comma-joined in that order.
		assertEquals("0,1190,190,3243,1000,0,1",
				Files.readAllLines(new File(tmp.getRoot(), "solicitud.txt").toPath()).get(0));
		assertEquals("00", jo.get("respuesta"));
		assertEquals("1190", jo.get("monto"));
		assertEquals("190", jo.get("iva"));
		assertEquals(10, jo.size());
		assertEquals(true, jo.get("resultado"));
		// The response file is deleted once read, so a later operation cannot read this answer
		// again.
		assertFalse(new File(tmp.getRoot(), "respuesta.txt").exists());
	}

	@Test
	public void realizarPagoRechazadoNoSeDaPorRealizado() throws Exception {
		File respuesta = new File(tmp.getRoot(), "respuesta.txt");
		// The response is prepared beforehand and the command is true, which does nothing, so only
		// the parsing is exercised: code 51 must give resultado false.
		Files.write(respuesta.toPath(), "51,,************1234,CR,VISA,1190,190,\n".getBytes());
		JSONObject jo = new OperacionesTarjeta(parametros("true"), "realizarPago").registrarOperacion();

		assertEquals("51", jo.get("respuesta"));
		assertEquals(false, jo.get("resultado"));
		assertEquals("Pago no realizado", jo.get("mensaje"));
		assertFalse(respuesta.exists());
	}

	/**
	 * The timeout fails the test if any of these calls blocks for more than 30 seconds.
	 */
	@Test(timeout = 30000)
	public void accionDesconocidaYComandoQueNoArranca() {
		// An unrecognised action returns null, not an empty object.
		assertNull(new OperacionesTarjeta(parametros("sh"), "anularPago").registrarOperacion());
		// A command that cannot start, and one that runs but leaves no response file, both give an
		// empty object.
		JSONObject jo = new OperacionesTarjeta(parametros(new File(tmp.getRoot(), "noexiste").getPath()), "realizarPago").registrarOperacion();
		assertTrue(jo.isEmpty());
		assertTrue(new OperacionesTarjeta(parametros("true"), "realizarPago").registrarOperacion().isEmpty());
	}
}
