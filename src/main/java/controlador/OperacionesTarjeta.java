/*
 * Builds a card-payment request line from the parameters and writes it to a request file, runs an
 * external command, then polls for a response file and turns its comma-separated fields into a
 * JSON result. registrarOperacion picks the operation from the action string given to the
 * constructor. The request file is closed before the command starts, so the command can read the
 * finished line.
 */
package controlador;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.json.simple.JSONObject;

public class OperacionesTarjeta {
	/**
	 * Holds the file paths, the command and the payment amounts. The constructor argument replaces
	 * this value.
	 */
	JSONObject joParametros = new JSONObject();
	String accion;
	
	public OperacionesTarjeta(JSONObject joParametros, String strAccion) {
		this.joParametros = joParametros;
		this.accion = strAccion;
	}
	
	/**
	 * Returns null for any action other than "realizarPago". A null action makes the switch throw
	 * NullPointerException.
	 */
	public JSONObject registrarOperacion() {
		switch(accion) {
			case "realizarPago":
				return this.realizarPago(joParametros);
		}
		return null;
	}
	
	/**
	 * Errors are printed and swallowed, so the caller can get an empty JSON object instead of an
	 * exception.
	 */
	private JSONObject realizarPago(JSONObject joParametros) {
		JSONObject joRespuesta = new JSONObject();
		System.out.println("en realizarPago");
		FileWriter fwSolicitud = null;
		PrintWriter pwSolicitud = null;
		
		try {
			// A missing key throws NullPointerException from toString, which is caught below. In
			// that case no request line is written, but the command still runs.
			fwSolicitud = new FileWriter(joParametros.get("archivoSolicitud").toString());
			pwSolicitud = new PrintWriter(fwSolicitud);
			// With the values in main this gives "0,1190,190,3243,1000,0,1".
			String strOperacion = "0," + joParametros.get("monto").toString()
					+ "," + joParametros.get("iva").toString()
					+ "," + joParametros.get("factura").toString()
					+ "," + joParametros.get("basedev").toString()
					+ "," + joParametros.get("impoconsumo").toString()
					+ "," + joParametros.get("codcajero").toString();
			pwSolicitud.println(strOperacion);
			System.out.println("operacion: "+strOperacion);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try{                    
				if (null != fwSolicitud) {
					// Closing the FileWriter flushes the line to disk before the command runs.
					fwSolicitud.close();    
				}                 
		    } catch (Exception e2){ 
		    	e2.printStackTrace();
		    }
		}
		
		try {			
			Process prcRedebanc = Runtime.getRuntime().exec(joParametros.get("comandoRedebanc").toString());
			// Reads standard output until the process closes it, so this blocks until the command
			// is done writing. Standard error is not read.
			BufferedReader brRedebanc = new BufferedReader(new InputStreamReader(prcRedebanc.getInputStream()));
			String strRedebanc = brRedebanc.readLine();
			while(strRedebanc != null){
				System.out.println("Salida: " + strRedebanc);
				strRedebanc = brRedebanc.readLine();
			}
			System.out.println("dev - programa ejecutado: " +joParametros.get("comandoRedebanc"));
			
			File flRespuesta = null;
			FileReader frRespuesta = null;
			try {
				flRespuesta = new File (joParametros.get("archivoRespuesta").toString());
				// Keeps polling while the file exists or the process is alive. If the process has
				// ended and no file exists, the loop exits with an empty result.
				while(flRespuesta.exists() || prcRedebanc.isAlive()) {
					if(flRespuesta.exists()) {
						frRespuesta = new FileReader(flRespuesta);
		                BufferedReader brRespuesta = new BufferedReader(frRespuesta);
		                String strRespuesta = "";
		                while((strRespuesta = brRespuesta.readLine())!=null) {
		                	System.out.println("strRespuesta: "+strRespuesta);
		                	// A limit of -1 keeps trailing empty fields, so the indexes stay
		                	// aligned. A line with fewer than eight fields throws
		                	// ArrayIndexOutOfBoundsException, which the outer handler catches.
		                	String[] strArrayRespuesta = strRespuesta.split(",", -1);
		                	joRespuesta.put("respuesta", strArrayRespuesta[0]);
		                	joRespuesta.put("autorizacion", strArrayRespuesta[1]);
		                	joRespuesta.put("tarjeta", strArrayRespuesta[2]);
		                	joRespuesta.put("tipoTarjeta", strArrayRespuesta[3]);
		                	joRespuesta.put("franquicia", strArrayRespuesta[4]);
		                	joRespuesta.put("monto", strArrayRespuesta[5]);
		                	joRespuesta.put("iva", strArrayRespuesta[6]);
		                	joRespuesta.put("recibo", strArrayRespuesta[7]);
		                	// A first field of "00" sets resultado to true, as in "00,...".
		                	joRespuesta.put("resultado", "00".equals(strArrayRespuesta[0]));
							joRespuesta.put("mensaje", "00".equals(strArrayRespuesta[0]) ? "Pago realizado" : "Pago no realizado");
							
							//Se elimina el archivo de respuesta.
		                	try {
		                		// Deleting the file stops a later payment from reading this
		                		// response. If the file has several lines, the last line's values
		                		// win.
		                		flRespuesta.delete();
		                	} catch(Exception e) {
								e.printStackTrace();
							} //try-catch eliminar archivo respuesta	                	
		                }//while lectura de archivo respuesta.
		                // Only one response file is read, and the sleep is skipped.
		                break;
					} else {
						System.out.println(
								"Archivo de respuesta: "+joParametros.get("archivoRespuesta").toString()+" inexistente");
					}//if archivo de respuesta  existe.
					try {
						// Waits five seconds between checks.
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}//try-catch
				}//while buscar la respuesta
			} catch(Exception e) {
				e.printStackTrace();
			} //try-catch archivo de respuesta.
		} catch (IOException e) {
			e.printStackTrace();
		}//try-catch ejecucion del programa de redebanc.
		return joRespuesta;
	}//realizarPago.
	
	/**
	 * Runs one sample payment with fixed paths and amounts and prints the JSON result.
	 */
	public static void main(String[] args) {
		JSONObject joParametrosPago = new JSONObject();
		joParametrosPago.put("archivoSolicitud", "/home/cajero/tmp/redebanc/solicitud.txt");
		joParametrosPago.put("comandoRedebanc", "sh /home/cajero/tmp/redebanc/cajas.exe");
		joParametrosPago.put("archivoRespuesta", "/home/cajero/tmp/redebanc/respuesta.txt");
		
		joParametrosPago.put("monto", 1190);
		joParametrosPago.put("iva", 190);
		joParametrosPago.put("factura", 3243);
		joParametrosPago.put("basedev", 1000);
		joParametrosPago.put("impoconsumo", 0);
		joParametrosPago.put("codcajero", 1);
		
		OperacionesTarjeta operacionesTarjeta = new OperacionesTarjeta(joParametrosPago, "realizarPago");
		JSONObject joResultado = operacionesTarjeta.registrarOperacion();
		System.out.println("dev - resultado: "+joResultado.toString());
	}//main.
}//Operacion tarjeta
