/*
 * Sends HTTP requests to the server and returns the response body as a string. fazRequisicaoHTTP
 * always sends a POST with an optional JSON body and session cookie, and turns 401 and 403 into
 * ExceptionLogout; it yields the body only for 200. getJSON makes a plain request and returns null
 * on any failure. The access control code calls fazRequisicaoHTTP and parses the string it returns
 * as JSON.
 */
package br.com.evvonia.seekatvoipclient.client;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;
import br.com.evvonia.seekatvoipclient.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UtilRede {


	/**
	 * Never returns null. A 200 gives the body with its lines joined without line breaks, and any
	 * other code except 401 or 403 gives an empty string, which JSON parsing in callers then
	 * rejects. An IOException from connecting or reading reaches the caller.
	 */
	public static String fazRequisicaoHTTP(String url, JSONObject postJson, String cookie) throws ExceptionLogout, IOException
	{
		HttpURLConnection urlConnection = null;
		String resposta = "";

		URL escolhido = new URL(url);
		urlConnection = (HttpURLConnection) escolhido.openConnection();

		urlConnection.setReadTimeout(20000);
		urlConnection.setConnectTimeout(15000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoInput(true);

		urlConnection.addRequestProperty("Accept","application/json");
		urlConnection.setRequestProperty("User-agent", "Evvonia Mobile Android");


		if(cookie != null)
		{
			Trace.d("REDE", "ADICIONA AUTENTICAÇÃO");
			// The token is sent as the value of a cookie named session, so "abc" becomes "Cookie:
			// session=abc".
			urlConnection.setRequestProperty("Cookie","session="+cookie);
		}

		if(postJson != null)
		{
			Trace.d("REDE", "Escreve JSON na requisição. JSON:"+postJson.toString());
			urlConnection.setDoOutput(true);
			urlConnection.addRequestProperty("Content-Type","application/json");

			// Getting the output stream opens the connection, so the body must be written here,
			// after every header is set; the later connect() call is then ignored.
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(postJson.toString());
			writer.flush();
			writer.close();
			os.close();
		}
		Trace.d("REDE", "REALIZA CONEXAO URL:"+url);
		urlConnection.connect();

		int codigoResposta = urlConnection.getResponseCode();
		Trace.d("REDE", "Erro de requisição "+codigoResposta);

		if(codigoResposta == 401 || codigoResposta == 403){
			Trace.d("REDE", "Recebeu 401 ou 403, entende que o token foi inválidado e novo login é requirido ");
			throw new ExceptionLogout();
		}

		if(codigoResposta == 200)
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			resposta = total.toString();
			return resposta;
		}
		else{
			Trace.e("ERRO","Erro de requisição "+codigoResposta);
		}


		return resposta;
	}

	/**
	 * Uses the default request method and keeps a newline after each line read. It returns null
	 * when the URL is malformed or any IOException occurs, which includes answers with status 400
	 * or above, since getInputStream throws for them.
	 */
	public static String getJSON(String endereco) {

		HttpURLConnection urlConnection = null;
		BufferedReader br = null;
		try {
			URL url = new URL(endereco);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("User-agent", "Evvonia Mobile Android");
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			StringBuffer buffer = new StringBuffer();
			while ((line = br.readLine()) != null) {
				buffer.append(line + "\n");
				Trace.d("Response: ", "> " + line);

			}
			Trace.d("JSON", buffer.toString());
			return buffer.toString();

		} catch (MalformedURLException e) {
			Trace.e("UtilRede", "Erro", e);
		} catch (IOException e) {
			Trace.e("UtilRede", "Erro", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					Trace.e("UtilRede", "Erro", e);
				}
			}
		}
		return null;

	}



}
